/*
 * The camera and the preview surface become ready independently, and startPreview runs from both
 * startCamera and surfaceCreated, starting only once both are present. Frames are taken one at a
 * time through one-shot preview callbacks: a frame with no code re-arms the callback, so at most
 * one frame is being decoded. The decode uses the whole preview frame; the square drawn by
 * ViewFinderView over the preview is only a guide.
 */
package com.syvarix.framework.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Camera preview with a viewfinder frame. Each preview frame is decoded with zxing; on a hit the
 * camera is stopped and the result goes to the ResultHandler, so startCamera() scans again.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    /**
     * Null whenever no camera is held; stopCamera sets it back to null.
     */
    Camera camera;
    private ResultHandler resultHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final SurfaceView preview;
    private SurfaceHolder surface;

    public ZXingScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        addView(new ViewFinderView(context));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        // Calling again while the camera is held does nothing.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open() takes the first back-facing camera and returns null if there is none;
            // a camera in use throws, which is logged and leaves camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("ZXingScannerView", "camera unavailable", e);
        }
        if (camera != null) {
            // Asks for a single frame; onPreviewFrame asks for the next one only if nothing was
            // decoded.
            camera.setOneShotPreviewCallback(this);
            startPreview();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        // Whichever of startCamera and surfaceCreated runs second finds both set and starts the
        // preview.
        if (camera != null && surface != null) {
            try {
                camera.setPreviewDisplay(surface);
                camera.startPreview();
            } catch (Exception e) {
                Log.e("ZXingScannerView", "preview failed", e);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result rawResult = null;
        try {
            // With the default NV21 preview format, the first width×height bytes are the luminance
            // plane, read here uncropped and unrotated.
            rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every frame, hit or miss.
            reader.reset();
        }
        if (rawResult == null) {
            camera.setOneShotPreviewCallback(this);
        } else {
            // The camera is released before the handler runs, so the handler may call startCamera
            // to scan again.
            stopCamera();
            if (resultHandler != null) {
                resultHandler.handleResult(rawResult);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera keeps running; a later startPreview waits for the next surfaceCreated to
        // supply a holder.
        surface = null;
    }

    /** A square frame in the middle showing where to hold the code. */
    private static class ViewFinderView extends View {
        private final Paint paint = new Paint();

        ViewFinderView(Context context) {
            super(context);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Example: an 800×1200 view gives side 500, left 150 and top 350.
            int side = Math.min(getWidth(), getHeight()) * 5 / 8;
            int left = (getWidth() - side) / 2;
            int top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}

/*
 * Drives ZXingScannerView through Robolectric's camera shadow. A blank preview frame must yield no
 * result. A frame carrying a generated QR code must reach the result handler exactly once, after
 * which the camera is released and the view's camera field is null. qrFrame builds that frame in
 * the NV21 layout, sized to the camera's preview size.
 */
package com.syvarix.framework.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ZXingScannerViewTest {

    /** An NV21 preview frame (the camera's default format) showing a QR code of the text on white. */
    static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of its size,
        // so a 100x100 frame takes 10000 + 5000 = 15000 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma of 128 means no colour, so only the luma plane, white here, carries the picture.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Centres the matrix: a 300x300 code in a 640x480 preview gives left 170 and top 90.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // A set module becomes a black luma pixel at row top+y, column left+x.
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    public void previewFrameWithQrCodeReachesTheResultHandlerAndStopsTheCamera() throws Exception {
        ZXingScannerView view = new ZXingScannerView(RuntimeEnvironment.getApplication());
        final List<Result> results = new ArrayList<Result>();
        view.setResultHandler(new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result rawResult) {
                results.add(rawResult);
            }
        });
        view.startCamera();
        Camera.Size size = view.camera.getParameters().getPreviewSize();
        ShadowCamera camera = shadowOf(view.camera);

        // An all-zero buffer is a uniformly dark frame with nothing to decode.
        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue("a frame without a code decodes to nothing", results.isEmpty());

        camera.invokePreviewCallback(qrFrame("SKYWING-ACT-0042", size.width, size.height));
        assertEquals(1, results.size());
        assertEquals("SKYWING-ACT-0042", results.get(0).getText());
        assertTrue(camera.isReleased());
        assertNull(view.camera);
    }
}

// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): a plain view in place of the
// stereo GL view. Each time it is drawn it runs one frame of its renderer: the new frame with the
// head transform, the left and right eye, then the end of the frame.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends View {

	public interface StereoRenderer {
		void onNewFrame(HeadTransform headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}

	private final HeadTransform headTransform = new HeadTransform();
	private final Viewport viewport = new Viewport();
	private StereoRenderer renderer;

	public CardboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderer(StereoRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (renderer != null) {
			renderer.onSurfaceCreated(null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (renderer != null) {
			renderer.onSurfaceChanged(w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (renderer != null) {
			renderer.onNewFrame(headTransform);
			renderer.onDrawEye(new Eye());
			renderer.onDrawEye(new Eye());
			renderer.onFinishFrame(viewport);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (renderer != null) {
			renderer.onRendererShutdown();
		}
		super.onDetachedFromWindow();
	}
}

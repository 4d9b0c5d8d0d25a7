/*
 * Runs a Cardboard stereo view whose renderer draws nothing and only reports head pose. onCreate
 * injects the annotated views, makes this activity the renderer and hands the view to
 * CardboardActivity. Each new frame prints the head's three Euler angles to standard output, and
 * surface events are logged.
 */
package com.syvarix.skywing;

import android.os.Bundle;
import android.util.Log;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.syvarix.framework.injector.Injector;
import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.widget.MainOverlayView;

import javax.microedition.khronos.egl.EGLConfig;

public class ControllBoardActivity extends CardboardActivity implements
		CardboardView.StereoRenderer {

	@ViewInjector(id = R.id.cardboard_view)
	private CardboardView cardboardView;
	@ViewInjector(id = R.id.overlay)
	private MainOverlayView overlayView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection has to run before the next lines because cardboardView is filled only by the
		// injector; if it throws, the error is logged and creation continues.
		try {
			Injector.getInstance(this.getApplicationContext()).inject(this);
		} catch (Injector.InjectException e) {
			Log.e("ControllBoardActivity", "INIT Injector error:", e);
		}
		cardboardView.setRenderer(this);
		setCardboardView(cardboardView);
	}

	@Override
	public void onDrawEye(Eye eye) {

	}

	@Override
	public void onFinishFrame(Viewport viewport) {

	}

	@Override
	public void onNewFrame(HeadTransform headTransform) {
		// A fresh three-slot array is filled from index 0 on each frame and printed as one line of
		// the form a | b | c |, with a trailing separator.
		float eulerAngles[] = new float[3];
		headTransform.getEulerAngles(eulerAngles, 0);
		StringBuilder sb = new StringBuilder();
		for (float angle : eulerAngles) {
			sb.append(angle).append(" | ");
		}
		System.out.println(sb.toString());
	}

	@Override
	public void onRendererShutdown() {
		Log.i("ControllBoardActivity", "onRendererShutdown");

	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		Log.i("ControllBoardActivity", "onSurfaceChanged");

	}

	@Override
	public void onSurfaceCreated(EGLConfig config) {
		Log.i("ControllBoardActivity", "onSurfaceCreated");

	}

}

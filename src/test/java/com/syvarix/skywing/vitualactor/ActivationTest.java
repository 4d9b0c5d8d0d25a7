/*
 * Tests ActivationActivity, which activates a virtual actor from a typed code or from a QR code
 * handed over by its scanner fragment. submit types a code, clicks submit, and waits for the
 * expected toast, with toasts reset first so an older toast cannot satisfy the wait. One test
 * covers the refusals and the success of a typed code. Another runs the scan flow started from the
 * actor list and checks that the list reloads once the result is delivered. The last one checks
 * how the scanner's camera is handled after a failed request, after a reply that arrives while
 * paused, and after the screen is destroyed with a request still running.
 */
package com.syvarix.skywing.vitualactor;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilFinished;
import static com.syvarix.skywing.StandInRule.send;
import static com.syvarix.skywing.StandInRule.serve;
import static com.syvarix.skywing.StandInRule.signIn;
import static com.syvarix.skywing.vitualactor.ActorScreensTest.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.sun.net.httpserver.HttpServer;
import com.syvarix.framework.barcodescanner.ZXingScannerView;
import com.syvarix.framework.http.QHttpClient;
import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.BaseApi;
import com.syvarix.skywing.model.VirtualActor;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Activating an actor by a typed code and by a scanned QR code. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	@Rule
	public StandInRule standIn = new StandInRule();

	private static void submit(final ActivationActivity activity, String code, final int expected) throws Exception {
		// Resetting makes sure the wait below matches a toast raised by this submit and not one
		// left from an earlier step.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.active_code_edit)).setText(code);
		activity.findViewById(R.id.active_summit_btn).performClick();
		idleUntil(() -> activity.getString(expected).equals(latestToast()));
	}

	@Test
	public void typedCodeIsRefusedWhenEmptyUsedOrSignedOutAndOtherwiseActivates() throws Exception {
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		activity.findViewById(R.id.active_summit_btn).performClick();
		// An empty code is refused on the spot, without a request, so no wait is needed.
		assertEquals("内容为空", latestToast());

		// Signed out, the request is refused, which does not use up the code: the same code
		// activates once signed in.
		submit(activity, "AR7Q2FRESH", R.string.login_out);
		assertFalse(activity.isFinishing());

		signIn();
		submit(activity, "AR7Q2USED", R.string.qrcode_had_out);
		assertFalse(activity.isFinishing());

		submit(activity, "AR7Q2FRESH", R.string.activation_success);
		// On success the screen sets RESULT_OK and finishes itself.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void scannedCodeActivatesAndTheActorScreenReloads() throws Exception {
		signIn();
		VirtualActorActivity actors = Robolectric.buildActivity(VirtualActorActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) actors.findViewById(R.id.virtual_expandablelist);
		// Waits for the actor list's 5 groups. The LUMI group starts with its enabled value at
		// "1".
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 5);
		final VirtualActor lumi = (VirtualActor) list.getExpandableListAdapter().getGroup(ActorScreensTest.LUMI);
		assertEquals("1", lumi.getEnabled());
		list.performItemClick(null, ActorScreensTest.LUMI, ActorScreensTest.LUMI);
		// The actor list starts activation for a result, so the intent is taken from the
		// for-result record, to be answered later.
		Intent activation = shadowOf(actors).getNextStartedActivityForResult().intent;

		final ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, activation).setup().get();
		// The switch button toggles the screen to the scanner, and the tip then offers a way back
		// to typing a code.
		activity.findViewById(R.id.activation_switch_btn).performClick();
		assertEquals(activity.getString(R.string.edit_activecode),
				((android.widget.TextView) activity.findViewById(R.id.switch_tip_txt)).getText().toString());
		QRScannerFragment scanner = (QRScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.qr_scanner_fragment);
		// the decoded text as the scanner view hands it on (ZXingScannerViewTest decodes a real frame)
		scanner.handleResult(new Result("AR7Q2FRESH", null, null, BarcodeFormat.QR_CODE));
		idleUntil(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Delivering RESULT_OK to the list makes it load again, after which LUMI's enabled value
		// reads "0".
		shadowOf(actors).receiveResult(activation, Activity.RESULT_OK, null);
		idleUntil(() -> "0".equals(((VirtualActor) list.getExpandableListAdapter().getGroup(ActorScreensTest.LUMI)).getEnabled()));
	}

	/** The scanner scans again after a failed request, and a reply that comes after the screen was left changes nothing. */
	@Test
	public void scannerScansAgainAfterAFailedRequestAndALateReplyLeavesTheLeftScreenAlone() throws Exception {
		signIn();
		ActivityController<ActivationActivity> screen = Robolectric.buildActivity(ActivationActivity.class).setup();
		final ActivationActivity activity = screen.get();
		QRScannerFragment scanner = (QRScannerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.qr_scanner_fragment);
		ZXingScannerView view = (ZXingScannerView) scanner.getView();
		// The camera field is set while the screen is resumed. Checking it shows whether the
		// scanner has been restarted.
		assertNotNull(ReflectionHelpers.getField(view, "camera"));
		// a hit stops the camera before the view hands the text on; the server answers with an error
		view.stopCamera();
		HttpServer failing = serve(ex -> send(ex, 500, null));
		try {
			// Requests are pointed at a server that answers 500 for everything. The finally block
			// puts back the rule's base URL so the later steps reach it.
			BaseApi.setBaseUrl("http://127.0.0.1:" + failing.getAddress().getPort());
			ShadowToast.reset();
			scanner.handleResult(new Result("AR7Q2FRESH", null, null, BarcodeFormat.QR_CODE));
			idleUntil(() -> activity.getString(R.string.activation_failed).equals(latestToast()));
		} finally {
			failing.stop(0);
			BaseApi.setBaseUrl(standIn.base);
		}
		// After the failed request the camera has been started again, so the user can scan once
		// more.
		assertNotNull(ReflectionHelpers.getField(view, "camera"));

		// the reply of a used code comes while the screen is in the background: the camera stays off until it shows again
		view.stopCamera();
		scanner.handleResult(new Result("AR7Q2USED", null, null, BarcodeFormat.QR_CODE));
		// Pausing before the reply arrives means the used-code toast still shows, but the camera
		// must stay off until resume.
		screen.pause();
		idleUntil(() -> activity.getString(R.string.qrcode_had_out).equals(latestToast()));
		assertNull(ReflectionHelpers.getField(view, "camera"));
		screen.resume();
		assertNotNull(ReflectionHelpers.getField(view, "camera"));

		// the screen is closed while a good code's request runs: its start, its reply and the task after it find it gone
		ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(QHttpClient.class, "threadPool");
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long requested = requests.getCompletedTaskCount(), done = tasks.getCompletedTaskCount();
		view.stopCamera();
		scanner.handleResult(new Result("AR7Q2FRESH", null, null, BarcodeFormat.QR_CODE));
		screen.pause().stop().destroy();
		idleUntilFinished(requests, requested);
		idleUntilFinished(tasks, done);
		// Once both pools are done, the camera is still off, because the destroyed screen was not
		// restarted by the reply.
		assertNull(ReflectionHelpers.getField(view, "camera"));
	}
}

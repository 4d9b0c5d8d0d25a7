/*
 * Starts b$1 with a FeedbackStandInActivity, the URI of a three-byte file in the cache directory
 * and the tag "img-42". It then waits until the feedback screen's text contains that tag. Last, it
 * asserts that a file named by the tag exists in the app's umeng_fb_images directory.
 */
package com.umeng.fb.image;

import static com.syvarix.skywing.StandInRule.idleUntil;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.fb.FeedbackStandInActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackImageTaskTest {

	@Test
	public void storedImageTagReachesTheFeedbackConversation() throws Exception {
		// setup() takes the activity through to resumed, so the feedback fragment's view can
		// become the content view's first child that textOf reads.
		FeedbackStandInActivity activity = Robolectric.buildActivity(FeedbackStandInActivity.class).setup().get();
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(picked);
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		// started as the SDK starts it: its doInBackground casts the parameters to Void[]
		new b$1(activity, Uri.fromFile(picked), "img-42").execute(new Void[0]);

		idleUntil(() -> textOf(activity).contains("img-42"));
		assertTrue(new File(activity.getDir("umeng_fb_images", 0), "img-42").exists());
	}

	private static String textOf(FeedbackStandInActivity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Gives an empty string while no view has been added yet, so the wait's check reads false
		// instead of failing on getChildAt(0).
		return content.getChildCount() == 0 ? "" : String.valueOf(((TextView) content.getChildAt(0)).getText());
	}
}

/*
 * Checks that ControllBoardActivity puts two eye panels in its overlay and that one draw of its
 * board prints the head's pitch, yaw and roll.
 */
package com.syvarix.skywing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControllBoardActivityTest {

	@Test
	public void stereoBoardShowsBothEyePanelsAndPrintsTheHeadOrientationEachFrame() {
		ControllBoardActivity activity = Robolectric.buildActivity(ControllBoardActivity.class).setup().get();
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.overlay)).getChildCount());

		View board = activity.findViewById(R.id.cardboard_view);
		// System.out is swapped for a buffer during the draw and restored in finally, so later
		// output goes to the console again.
		PrintStream out = System.out;
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		System.setOut(new PrintStream(frame));
		try {
			board.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		} finally {
			System.setOut(out);
		}
		// pitch, yaw and roll of a head looking straight ahead
		assertTrue(frame.toString(), frame.toString().matches("(-?0\\.0 \\| ){3}\\s*"));
	}
}

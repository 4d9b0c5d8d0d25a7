/*
 * Exercises the custom widgets inside a bare Robolectric activity: how the pull-to-refresh list
 * handles gestures, how CircleProgress and RoundImageView read their attributes, and whether a
 * RoundImageView still draws after its type changes. Gestures go through the rule's drag helper,
 * where drag(view, 300, 100) is the upward pull that the listener sees.
 */
package com.syvarix.skywing.widget;

import static com.syvarix.skywing.StandInRule.drag;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void onlyAPullUpReachesTheListenerUntilTheRefreshCompletes() {
		// Built from an empty attribute set; the assertions show that, set up this way, only a
		// pull up reaches the listener.
		PullToRefreshListView view = new PullToRefreshListView(activity, Robolectric.buildAttributeSet()
				.build());
		final List<String> calls = new ArrayList<String>();
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> v) {
				calls.add("down");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> v) {
				calls.add("up");
			}
		});
		// Two rows give the list content to drag.
		view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		activity.setContentView(view);
		// Draining the main looper lets layout finish before the first drag.
		shadowOf(Looper.getMainLooper()).idle();

		// A drag from 100 to 300 is a pull down and reaches no callback, while 300 to 100 calls
		// onPullUpToRefresh once.
		drag(view, 100, 300);
		assertEquals("a pull down does nothing", "[]", calls.toString());
		drag(view, 300, 100);
		assertEquals("[up]", calls.toString());
		// Child 1 of the widget is the footer TextView, which shows ptr_refreshing while the
		// refresh runs.
		TextView footer = (TextView) view.getChildAt(1);
		assertEquals(View.VISIBLE, footer.getVisibility());
		assertEquals(activity.getString(R.string.ptr_refreshing), footer.getText().toString());
		// A second pull during the refresh adds no call.
		drag(view, 300, 100);
		assertEquals("a pull while refreshing is ignored", 1, calls.size());

		// onRefreshComplete hides the footer and accepts pulls again.
		view.onRefreshComplete();
		assertEquals(View.GONE, footer.getVisibility());
		// A drag of only 20, from 300 to 280, is too short to trigger a refresh.
		drag(view, 300, 280);
		assertEquals("a short pull springs back", 1, calls.size());
		drag(view, 300, 100);
		assertEquals("[up, up]", calls.toString());
	}

	@Test
	public void styleablesAreReadByTheIndexesTheWidgetsUse() {
		// cp_max 50 and cp_progress 20 with prefix "<" and suffix "/s" give the draw text "<20/s";
		// the text size reads back as 30 pixels and the color as 0xff00ff00.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.cp_max, "50")
				.addAttribute(R.attr.cp_progress, "20").addAttribute(R.attr.cp_text_size, "30px")
				.addAttribute(R.attr.cp_text_color, "#ff00ff00").addAttribute(R.attr.cp_prefix_text, "<")
				.addAttribute(R.attr.cp_suffix_text, "/s").build();
		CircleProgress progress = new CircleProgress(activity, attrs);
		assertEquals(50, progress.getMax());
		assertEquals("<20/s", progress.getDrawText());
		assertEquals(30f, progress.getTextSize(), 0.01f);
		assertEquals(0xff00ff00, progress.getTextColor());
		// Once a draw text is set, a negative progress leaves that text in place.
		progress.setDrawText("下载");
		progress.setProgress(-1);
		assertEquals("下载", progress.getDrawText());

		// The type "round" is saved as 1 and the 7px radius as 7 in the saved-state Bundle.
		RoundImageView image = new RoundImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.type, "round").addAttribute(R.attr.borderRadius, "7px").build());
		Bundle state = (Bundle) image.onSaveInstanceState();
		assertEquals(1, state.getInt("state_type"));
		assertEquals(7, state.getInt("state_border_radius"));
	}

	@Test
	public void theProgressKeepsItsColorsAndARoundImageDrawsAfterItsTypeChanges() {
		// A finished color from attributes and an unfinished color from a setter must both survive
		// setProgress(40).
		CircleProgress progress = new CircleProgress(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.cp_finished_color, "#ff112233").build());
		progress.setUnfinishedColor(0xff445566);
		progress.setProgress(40);
		assertEquals(0xff112233, progress.getFinishedColor());
		assertEquals(0xff445566, progress.getUnfinishedColor());

		RoundImageView image = new RoundImageView(activity);
		// The image is laid out at 40 by 40, and the looper is drained before and after
		// setType(1), so the final draw works on the new type's state; the test passes if draw
		// throws nothing.
		image.setImageBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		activity.setContentView(image, new ViewGroup.LayoutParams(40, 40));
		shadowOf(Looper.getMainLooper()).idle();
		image.setType(1);
		shadowOf(Looper.getMainLooper()).idle();
		image.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
	}
}

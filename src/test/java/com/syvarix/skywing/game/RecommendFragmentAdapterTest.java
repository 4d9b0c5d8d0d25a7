/*
 * Checks RecommendFragmentAdapter on a bare FragmentActivity: the games given to setFiles are
 * split into pages of three, each page a fragment whose GridView lists its games, and tapping a
 * cell opens GameDetailActivity with that game. The pager helper builds numbered games and
 * attaches the adapter to a ViewPager with a generated id. It then idles the main looper so the
 * fragments are committed before page looks them up by tag.
 */
package com.syvarix.skywing.game;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.started;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.syvarix.skywing.GameDetailActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.model.FileInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendFragmentAdapterTest {

	/**
	 * Finds a page's fragment by the tag android:switcher:<pager id>:<position>; the pager id in
	 * that tag is why pager gives the ViewPager a generated id.
	 */
	private static GridView page(FragmentActivity activity, ViewPager pager, int position) {
		return (GridView) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView()
				.findViewById(R.id.market_gridview);
	}

	/** A pager on its own screen showing count games, "Game 1" to "Game count". */
	private static ViewPager pager(FragmentActivity activity, int count) {
		List<FileInfo> games = new ArrayList<FileInfo>();
		for (int i = 1; i <= count; i++) {
			FileInfo game = new FileInfo();
			game.setName("Game " + i);
			// Game i gets versionId 100 + i and 10 * i downloads, so Game 2 has versionId 102 and
			// shows 20次.
			game.setVersionId(100 + i);
			game.setDownloadTimes(10 * i);
			games.add(game);
		}
		ViewPager pager = new ViewPager(activity);
		pager.setId(View.generateViewId());
		activity.setContentView(pager);
		RecommendFragmentAdapter adapter = new RecommendFragmentAdapter(activity.getSupportFragmentManager());
		pager.setAdapter(adapter);
		// setFiles runs after setAdapter, so the adapter itself has to refresh the pager; the idle
		// that follows lets the fragments attach.
		adapter.setFiles(games);
		shadowOf(getMainLooper()).idle();
		return pager;
	}

	@Test
	public void recommendedGamesComeThreeAPageAndACellOpensItsGame() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = pager(activity, 5);
		RecommendFragmentAdapter adapter = (RecommendFragmentAdapter) pager.getAdapter();

		// Five games at three per page make two pages, holding 3 and 2.
		assertEquals(2, adapter.getCount());
		GridView first = page(activity, pager, 0);
		assertEquals(3, first.getAdapter().getCount());
		assertEquals(2, page(activity, pager, 1).getAdapter().getCount());
		View cell = first.getAdapter().getView(1, null, first);
		assertEquals("Game 2", text(cell, R.id.video_name_txt));
		assertEquals("20次", text(cell, R.id.view_times_txt));

		cell.performClick();
		assertEquals(102, ((FileInfo) started(activity, GameDetailActivity.class).getSerializableExtra("fileInfo"))
				.getVersionId());
	}

	@Test
	public void aSeventhGameHasAThirdPage() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = pager(activity, 7);
		assertEquals(3, pager.getAdapter().getCount());
		// A ViewPager builds only the current page and its neighbours, so the pager is moved to
		// page 2 and idled before that page's fragment is looked up.
		pager.setCurrentItem(2);
		shadowOf(getMainLooper()).idle();
		GridView third = page(activity, pager, 2);
		// Seven games make pages of 3, 3 and 1, and the last page holds Game 7.
		assertEquals(1, third.getAdapter().getCount());
		assertEquals("Game 7", text(third.getAdapter().getView(0, null, third), R.id.video_name_txt));
	}
}

/*
 * Drives the actor group list, the actor list and the asset download manager through Robolectric
 * against the server that StandInRule runs, whose data the constants below index into. Each test
 * builds its screens fresh, waits with the rule's idle helpers until server replies reach the
 * adapters, then clicks rows or buttons and checks the next started activity, the latest toast, or
 * private fields read by reflection. The download test follows one asset through
 * ShadowDownloadManager and ContentResolver change notices, which the manager handles on its own
 * worker looper before results come back to the main looper.
 */
package com.syvarix.skywing.vitualactor;

import static android.os.Looper.getMainLooper;
import static com.syvarix.skywing.StandInRule.host;
import static com.syvarix.skywing.StandInRule.idleUntil;
import static com.syvarix.skywing.StandInRule.idleUntilCount;
import static com.syvarix.skywing.StandInRule.reply;
import static com.syvarix.skywing.StandInRule.signIn;
import static com.syvarix.skywing.StandInRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.StandInRule;
import com.syvarix.skywing.api.VirtualRealityApi;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.util.FileUtil;
import com.syvarix.skywing.widget.DonutProgress;
import com.syvarix.vr.UnityPlayerNativeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The actor group screens, the actor screen and the manager behind them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActorScreensTest {
	// the server's seed: Guides {Nova (built in)}, Dancers {Lumi, Rio}; the test user has Rio, and
	// code AR7Q2FRESH unlocks Lumi
	static final int NOVA = 1, LUMI = 3, RIO = 4;

	@Rule
	public StandInRule standIn = new StandInRule();

	/**
	 * Reads the latest toast twice so that no toast gives null rather than a NullPointerException
	 * from toString.
	 */
	static String latestToast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void groupScreenListsTheServersGroupsAndOpensOne() throws Exception {
		// setup() takes the activity through create, start and resume, so the group request is
		// already out; the list stays empty until the reply lands, hence the wait for two rows.
		ActorGroupActivity activity = Robolectric.buildActivity(ActorGroupActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.actor_group_lv);
		idleUntilCount(list, 2);

		// Row 1 is the second group, Dancers, which holds two actors, so its count line must equal
		// actor_num formatted with 2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Dancers", text(row, R.id.actor_group_name_tv));
		assertEquals(String.format(activity.getString(R.string.actor_num), 2),
				text(row, R.id.actor_group_count_tv));
		// The click must start VirtualActorActivity with the group's name in the GroupName extra,
		// and that same intent is then used to build the actor screen.
		list.performItemClick(row, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VirtualActorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Dancers", next.getStringExtra("GroupName"));

		// the actor screen opened for that group shows its actors only
		VirtualActorActivity actors = Robolectric.buildActivity(VirtualActorActivity.class, next).setup().get();
		ExpandableListView actorList = (ExpandableListView) actors.findViewById(R.id.virtual_expandablelist);
		// Dancers holds Lumi and Rio, so the filtered screen has two groups with Rio at index 1.
		assertEquals(2, actorList.getExpandableListAdapter().getGroupCount());
		assertEquals("Rio", ((VirtualActor) actorList.getExpandableListAdapter().getGroup(1)).getName());
	}

	/** The actors tab, hosted here by a plain FragmentActivity: its onUpdate gets the manager's reload. */
	@Test
	public void groupFragmentListsTheGroups() throws Exception {
		ActorGroupFragment fragment = new ActorGroupFragment();
		// host puts the fragment in an activity, which lets getView on the next line return its
		// layout.
		host(fragment);
		final ListView list = (ListView) fragment.getView().findViewById(R.id.actor_group_lv);
		idleUntilCount(list, 2);
		// With both groups loaded the empty view must be hidden.
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_view_rl).getVisibility());
	}

	/**
	 * Each call builds child 0 of the group anew from the adapter, so a label read after a click
	 * reflects what the adapter renders now, as the together_btn checks below rely on.
	 */
	private static TextView button(ExpandableListView list, int group, int id) {
		return (TextView) list.getExpandableListAdapter().getChildView(group, 0, false, null, list).findViewById(id);
	}

	/**
	 * Returns the DonutProgress from a freshly built group row; the tests read its private text
	 * and progress fields by reflection.
	 */
	private static DonutProgress ring(ExpandableListView list, int group) {
		return (DonutProgress) list.getExpandableListAdapter().getGroupView(group, false, null, list)
				.findViewById(R.id.donut_progress);
	}

	/** An activated actor's ring downloads its assets through Android's download service and shows the progress. */
	@Test
	public void actorDownloadReportsProgress() throws Exception {
		// Signing in and then redeeming AR7Q2FRESH activates Lumi, so Lumi's row gets a download
		// ring.
		signIn();
		reply(h -> new VirtualRealityApi().bindArUser("AR7Q2FRESH", h));
		ActivityController<VirtualActorActivity> screen = Robolectric.buildActivity(VirtualActorActivity.class).setup();
		VirtualActorActivity activity = screen.get();
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.virtual_expandablelist);
		// Once the reply lands, Lumi's ring shows the download label while the built-in Nova shows
		// no ring at all.
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 5);
		assertEquals(activity.getString(R.string.download), ReflectionHelpers.getField(ring(list, LUMI), "text"));
		assertEquals(View.GONE, ring(list, NOVA).getVisibility());

		ring(list, LUMI).performClick();
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		final ShadowDownloadManager downloads = shadowOf(dm);
		// Clicking the ring must queue two requests, so the scan below has two to find.
		idleUntil(() -> downloads.getRequestCount() == 2);
		ShadowDownloadManager.ShadowRequest asset = null;
		List<ShadowDownloadManager.ShadowRequest> both = new ArrayList<>();
		// The request ids are not known here, so ids are tried from 0 upward until two requests
		// turn up; without the wait above guaranteeing two, this loop would not end.
		for (long id = 0, found = 0; found < 2; id++) {
			DownloadManager.Request request = downloads.getRequest(id);
			if (request != null) {
				found++;
				both.add(Shadow.extract(request));
				// Android's service names a download after its file; Robolectric's leaves the title out
				request.setTitle("asset" + id);
				// The request described as "2" is the asset bundle, which its a2.unity3d URI
				// confirms below; both requests are kept in both for the finishing step.
				if ("2".equals(((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDescription().toString())) {
					asset = Shadow.extract(request);
				}
			}
		}
		assertTrue(asset.getUri().toString().endsWith("a2.unity3d"));
		// 50 of 200 bytes is 25 percent, so after the change notice the ring's progress field must
		// reach 25.
		asset.setStatus(DownloadManager.STATUS_RUNNING);
		asset.setTotalSize(200);
		asset.setBytesSoFar(50);
		activity.getContentResolver().notifyChange(AssetDownloadManager.MY_DOWNLOADS_URI, null);
		idleUntil(() -> (int) ReflectionHelpers.getField(ring(list, LUMI), "progress") == 25);

		// leaving the screen stops following the progress
		screen.pause();
		// While paused, 100 of 200 bytes would be 50 percent, so the ring must stay at 25 if the
		// screen ignores the notice.
		asset.setBytesSoFar(100);
		activity.getContentResolver().notifyChange(AssetDownloadManager.MY_DOWNLOADS_URI, null);
		shadowOf(getMainLooper()).idle();
		// what a change sets going runs on the manager's own thread, then on the main looper
		AssetDownloadManager assets = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "actorManager"),
				"assetManager");
		// Draining the worker looper and then the main one leaves no queued update that could
		// still move the ring, so reading 25 afterwards proves the paused screen dropped the
		// change.
		shadowOf(assets.workHandler.getLooper()).idle();
		shadowOf(getMainLooper()).idle();
		assertEquals(25, (int) ReflectionHelpers.getField(ring(list, LUMI), "progress"));

		// back on the screen, both downloads finish: the ring hides and the actor shows its name
		screen.resume();
		// Both requests are marked successful and each destination file is created empty;
		// createNewFile returning false, because a file was already there, fails the test.
		for (ShadowDownloadManager.ShadowRequest finished : both) {
			finished.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			assertTrue(new File(finished.getDestination().getPath()).createNewFile());
		}
		activity.getContentResolver().notifyChange(AssetDownloadManager.MY_DOWNLOADS_URI, null);
		// Once the ring is hidden, a freshly built row must show the actor's title text.
		idleUntil(() -> ring(list, LUMI).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, list.getExpandableListAdapter().getGroupView(LUMI, false, null, list)
				.findViewById(R.id.virtual_title_txt).getVisibility());
	}

	/** A download asked for, or a change reported, as soon as the manager is made reaches its worker. */
	@Test
	public void assetManagerTakesRequestsAtOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		VirtualActor actor = new VirtualActor();
		actor.setId(2);
		actor.setAndroidAssetsUrl("http://127.0.0.1:1/files/a2.unity3d");
		// The first manager takes a download request immediately after construction, and its
		// worker's looper is drained below.
		AssetDownloadManager assets = new AssetDownloadManager(app, null);
		assets.requestActorDownload(actor);
		// A second manager registers its observer at once and the change notice is sent straight
		// after.
		new AssetDownloadManager(app, null).registerObserver();
		app.getContentResolver().notifyChange(AssetDownloadManager.MY_DOWNLOADS_URI, null);
		shadowOf(getMainLooper()).idle();
		shadowOf(assets.workHandler.getLooper()).idle();
		// After both loopers are drained exactly one request has reached the download service.
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void lockedActorsNeedSignInAndActivatedOnesBecomePartnerAndEnterTheVrPlayer() throws Exception {
		VirtualActorActivity activity = Robolectric.buildActivity(VirtualActorActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.virtual_expandablelist);
		idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 5);
		// Signed out, a click on locked Lumi only gives the please_login toast.
		list.performItemClick(null, LUMI, LUMI);
		assertEquals(activity.getString(R.string.please_login), latestToast());

		signIn();
		activity = Robolectric.buildActivity(VirtualActorActivity.class).setup().get();
		final ExpandableListView list2 = (ExpandableListView) activity.findViewById(R.id.virtual_expandablelist);
		// The wait also needs Rio's getEnabled to read "0", so the signed-in user's data is in the
		// list before any click.
		idleUntil(() -> list2.getExpandableListAdapter().getGroupCount() == 5
				&& "0".equals(((VirtualActor) list2.getExpandableListAdapter().getGroup(RIO)).getEnabled()));
		// Lumi is still locked for this user, so the click starts ActivationActivity for a result.
		list2.performItemClick(null, LUMI, LUMI);
		assertEquals(ActivationActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// the activated actor expands to its buttons
		list2.performItemClick(null, RIO, RIO);
		// A click on an actor the user owns expands its group to show the child with the buttons.
		assertTrue(list2.isGroupExpanded(RIO));
		// Before the assets are downloaded, together_btn only gives the please_download toast.
		button(list2, RIO, R.id.together_btn).performClick();
		assertEquals(activity.getString(R.string.please_download), latestToast());
		((VirtualActor) list2.getExpandableListAdapter().getGroup(RIO)).setDownloadStatus(DownloadManager.STATUS_SUCCESSFUL);
		// With the download status set to successful, a freshly built child labels the button
		// watch_film_partner.
		TextView together = button(list2, RIO, R.id.together_btn);
		assertEquals(activity.getString(R.string.watch_film_partner), together.getText().toString());
		together.performClick();
		// The click stores 3 under cinema_actor, and the rebuilt button then reads cancel.
		assertEquals(3, FileUtil.getInt("cinema_actor", 0));
		assertEquals(activity.getString(R.string.cancel), button(list2, RIO, R.id.together_btn).getText().toString());

		// enter_btn starts the Unity player and sets the command string the player reads first.
		button(list2, RIO, R.id.enter_btn).performClick();
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// what Unity asks first: the AR scene, "S" for an actor whose enableDouble is 1
		assertEquals("AR|S|", UnityPlayerNativeActivity.getCommandStr());
	}
}

package com.syvarix.skywing.util;

import android.os.Handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.skywing.SkyWingApplication;
import com.syvarix.skywing.api.VirtualRealityApi;
import com.syvarix.skywing.model.ActorGroup;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.model.VirtualActor;
import com.syvarix.skywing.vitualactor.AssetDownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the actor groups from the server into AllFileList, and downloads the actors' assets
 * through AssetDownloadManager, whose message 1 on the screen's handler redraws the progress.
 */
public class VirtualActorManager {

	/**
	 * true: the lists were reloaded (read them again from AllFileList); false: only progress
	 * changed. The group screens implement it as onUpdate, the actor screen as onActorsChanged,
	 * so both are called.
	 */
	public interface UpdateListener {
		default void onUpdate(boolean isActorMsg) {
		}

		default void onActorsChanged(boolean isLoad) {
		}
	}

	private UpdateListener listener;
	private AssetDownloadManager assetManager;
	private VirtualRealityApi api = new VirtualRealityApi();

	public VirtualActorManager(UpdateListener listener, Handler uiHandler) {
		this.listener = listener;
		assetManager = new AssetDownloadManager(SkyWingApplication.getInstance2(), uiHandler);
	}

	private void notifyListener(boolean isLoad) {
		listener.onUpdate(isLoad);
		listener.onActorsChanged(isLoad);
	}

	/**
	 * Shows what AllFileList already holds, then asks the server for the current list.
	 */
	public void loadActors() {
		notifyListener(true);
		requestActorList();
	}

	public void requestActorList() {
		api.getActorGroups(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				JSONArray array = response.getJSONArray("actorGroups");
				if (array == null) {
					SkyWingLog.logError("no actor groups: " + response);
					return;
				}
				List<ActorGroup> groups = array.toJavaList(ActorGroup.class);
				AllFileList.getIns().setActorGroups(groups);
				AllFileList.getIns().setActor(listActors(groups));
				assetManager.queryDownloads();
				notifyListener(true);
			}
		});
	}

	/**
	 * All actors in one list, each group led by a separator row named after it. An activated actor
	 * gets one child row: 1 when it is the "watch with" partner, else 0.
	 */
	private static List<VirtualActor> listActors(List<ActorGroup> groups) {
		int partner = FileUtil.getInt("cinema_actor", 0);
		List<VirtualActor> actors = new ArrayList<VirtualActor>();
		for (ActorGroup group : groups) {
			VirtualActor separator = new VirtualActor();
			separator.setSeparate(true);
			separator.setName(group.getGroupName());
			actors.add(separator);
			if (group.getGroups() == null) {
				continue;
			}
			for (VirtualActor actor : group.getGroups()) {
				actor.getGroupChild().clear();
				if (VirtualActor.ACTIVITED.equals(actor.getEnabled())) {
					actor.add(actor.getId() == partner ? 1 : 0);
				}
				actors.add(actor);
			}
		}
		return actors;
	}

	public void downloadActor(VirtualActor actor) {
		assetManager.requestActorDownload(actor);
	}

	public void downloadCategory(VirtualActor actor) {
		assetManager.requestCategoryDownload(actor);
	}

	/** Stops following the downloads' progress. */
	public void pauseDownloads() {
		assetManager.unregisterObserver();
	}

	/** Follows the downloads' progress again, from their current state. */
	public void resumeDownloads() {
		assetManager.registerObserver();
		assetManager.queryDownloads();
	}
}

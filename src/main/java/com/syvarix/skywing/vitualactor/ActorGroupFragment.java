/*
 * Fragment form of the actor-group list. onCreateView inflates the layout, attaches an
 * ActorGroupAdapter and an empty view, then starts the load through the VirtualActorManager made
 * in the constructor. Updates arrive through onUpdate, which swaps in AllFileList's groups or only
 * redraws, and through handler messages with what 1. Tapping a group opens VirtualActorActivity
 * with the group's name. The host can call loadActors and stopUpdate later to drive the manager
 * again.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.ActorGroup;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.util.SkyWingLog;
import com.syvarix.skywing.util.VirtualActorManager;

import java.util.List;

public class ActorGroupFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		VirtualActorManager.UpdateListener {

	private ListView listView;
	private ActorGroupAdapter adapter;
	private View rootView;

	private VirtualActorManager actorManager;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Only what 1 is acted on; it redraws the rows from the adapter's current data.
			if (msg.what == 1) {

				refreshAdapter();
			}

		}
	};

	public ActorGroupFragment() {
		// The manager exists before any view, so the host may call loadActors or stopUpdate at any
		// time. The adapter null checks in the update paths cover calls that come before
		// onCreateView.
		actorManager = new VirtualActorManager(this, handler);
	}

	private void initEmptyView() {

		// Needs both rootView and listView, so it must run after onCreateView has assigned them.
		View emptyView = rootView.findViewById(R.id.empty_view_rl);
		TextView textView = (TextView) rootView.findViewById(R.id.empty_txt);
		textView.setText(getString(R.string.no_data));
		listView.setEmptyView(emptyView);

	}

	public void loadActors() {

		if (actorManager != null) {
			actorManager.loadActors();
		}

	}

	@Override
	public void onUpdate(boolean isActorMsg) {

		// true hands AllFileList's current groups to the adapter, which keeps that list; false
		// only redraws the rows already held.
		if (isActorMsg) {

			List<ActorGroup> actorGroups = AllFileList.getIns()
					.getActorGroups();

			if (adapter != null)
				adapter.setGroups(actorGroups);
		} else {

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}

	public void stopUpdate(){
		
		if (actorManager != null) 
			actorManager.requestActorList();
		
	}
	public void refreshAdapter() {

		if (adapter != null)
			adapter.notifyDataSetChanged();

	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			// Closes the host activity, not just this fragment.
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		SkyWingLog.logDebug("---onCreate------");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.actor_group_fragment, container,
				false);
		// The activity supplies the context, because the adapter needs one for its inflater,
		// strings and image loader.
		adapter = new ActorGroupAdapter(getActivity());
		listView = (ListView) rootView.findViewById(R.id.actor_group_lv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		initEmptyView();
		// Runs after the adapter is attached, so the first update has rows to fill.
		loadActors();
		SkyWingLog.logDebug("---onCreateView------");
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ActorGroup actorGroup = (ActorGroup) parent.getItemAtPosition(position);
		String groupName = actorGroup.getGroupName();

		Intent intent = new Intent(getActivity(), VirtualActorActivity.class);
		intent.putExtra("GroupName", groupName);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		SkyWingLog.logDebug("---onResume------");
	}

}

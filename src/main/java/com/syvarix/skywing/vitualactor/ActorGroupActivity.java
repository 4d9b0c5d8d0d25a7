/*
 * Shows the user's actor groups in a list, with header back controls that close the screen.
 * onCreate builds an ActorGroupAdapter, hands a main-thread handler to a VirtualActorManager and
 * starts the load. Updates come back through onUpdate, which either swaps in AllFileList's groups
 * or only redraws, and through handler messages with what 1. Tapping a group opens
 * VirtualActorActivity with that group's name.
 */
package com.syvarix.skywing.vitualactor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;
import com.syvarix.skywing.model.ActorGroup;
import com.syvarix.skywing.model.AllFileList;
import com.syvarix.skywing.util.VirtualActorManager;

import java.util.List;

public class ActorGroupActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		VirtualActorManager.UpdateListener {

	@ViewInjector(id = R.id.head_back, click = true)
	private View $head_back;

	@ViewInjector(id = R.id.head_back_text, click = true)
	private View mHeadBackTxt;
	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitlTxt;
	@ViewInjector(id = R.id.head_right_image)
	private Button mHeadQrcode;

	@ViewInjector(id = R.id.actor_group_lv)
	private ListView mListView;

	@ViewInjector(id = R.id.network_status_tv)
	private TextView mNetworkTextView;

	private VirtualActorManager actorManager;
	private ActorGroupAdapter adapter;

	private int updateCount = 2;

	/**
	 * Built while the activity is constructed, so it is bound to the main looper, and a message
	 * posted from any thread is handled on the UI thread. Only what 1 is acted on, and it redraws
	 * the rows.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {

				refreshAdapter();
			}

		}
	};

	private void initEmptyView() {
		View emptyView = findViewById(R.id.empty_view_text);
		mListView.setEmptyView(emptyView);
	}

	@Override
	public void onUpdate(boolean isActorMsg) {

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

	public void refreshAdapter() {

		if (adapter != null)
			adapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_back:
		case R.id.head_back_text:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The injected views are used right after super.onCreate, so they must be bound by then.
		super.onCreate(savedInstanceState);

		mHeadQrcode.setVisibility(View.GONE);
		mHeadTitlTxt.setText(getString(R.string.my_actor));
		adapter = new ActorGroupAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// The adapter is attached before loadActors, so the first update already has rows to fill.
		actorManager = new VirtualActorManager(this, handler);

		initEmptyView();
		actorManager.loadActors();
		setNetworkStatusView(mNetworkTextView);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The group's name is the only data passed on, under the "GroupName" key.
		ActorGroup actorGroup = (ActorGroup) parent.getItemAtPosition(position);
		String groupName = actorGroup.getGroupName();

		Intent intent = new Intent(this, VirtualActorActivity.class);
		intent.putExtra("GroupName", groupName);
		startActivity(intent);
	}

}

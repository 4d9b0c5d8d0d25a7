/*
 * Shows a list of download entries through a DownlistAdapter, with a "no data" view when it is
 * empty. newInstance stores the click listener in a static field, and onCreateView builds a new
 * adapter with it each time the view is created. setInfos and refresh work only after onCreateView
 * has run.
 */
package com.syvarix.skywing.downloads.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syvarix.skywing.R;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;

import java.util.List;

public class TaskFragMent extends Fragment {
	private DownlistAdapter adapter;
	private ListView listView;
	
	/**
	 * Static, so every instance uses the listener from the most recent newInstance call.
	 */
	private static DownlistAdapter.OnCompClickListener compClickListener;
	private View rootView;
	
    public static TaskFragMent newInstance(int type, DownlistAdapter.OnCompClickListener listener) {
        TaskFragMent f = new TaskFragMent();
        compClickListener = listener;
        return f;
    }
    
    private void setupEmptyView() {
    	View view = rootView.findViewById(R.id.empty_view_rl);
        TextView textView = (TextView) rootView.findViewById(R.id.empty_txt);
        textView.setText(getString(R.string.no_data));
		listView.setEmptyView(view);
    }
    
    public void refresh() {
    	// The adapter is not null-checked here, so this must only be called after onCreateView.
    	adapter.notifyDataSetChanged();
    }
    
    public void setInfos(final List<FileInfo> infos) {
    	SkyWingLog.logDebug("infos.size=" + infos.size());
		if (adapter == null) {
			SkyWingLog.logError("adapter == null");
			return;
		}
		adapter.setInfos(infos);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	SkyWingLog.logDebug("");
    	
    	// The inflated view is reused across view recreations and detached from any old parent,
    	// because a view that still has a parent cannot be added again.
    	if (rootView == null) {
			 rootView = inflater.inflate(
					 R.layout.down_task_fragement, container, false);
    	}
    	ViewGroup parent = (ViewGroup) rootView.getParent();
    	if (parent != null) {
    		parent.removeView(rootView);
		}
        
    	// A fresh adapter is built on each view creation and is not given the entries passed
    	// earlier to setInfos.
    	adapter = new DownlistAdapter(getActivity(), compClickListener);
        listView = (ListView)rootView.findViewById(R.id.down_task_listview);
		listView.setAdapter(adapter);
		setupEmptyView();

        return rootView;
    }
}

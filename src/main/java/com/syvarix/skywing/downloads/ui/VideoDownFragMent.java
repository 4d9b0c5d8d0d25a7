/*
 * Shows a list of download entries through a DownlistAdapter, with a "no data" view when it is
 * empty, and reports page start and end to MobclickAgent under "VideoDownFragMent". newInstance
 * sets the static manager, title and click listener, which every instance then shares.
 * onCreateView builds the adapter that setInfos fills and refresh redraws. A
 * VideoDownFragMentHandler calls refresh or shows a toast on request. title survives recreation
 * through the "DownloadFragment:Content" key.
 */
package com.syvarix.skywing.downloads.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.skywing.R;
import com.syvarix.skywing.downloads.DownloadManager;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.util.SkyWingLog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class VideoDownFragMent extends Fragment {
	/**
	 * Set in newInstance as "第" followed by the type, for example "第5" for type 5.
	 */
	private static String title;
	
	private DownlistAdapter adapter;
	private ListView listView;
	
	/**
	 * Static, so it holds the manager from the most recent newInstance call.
	 */
	private static DownloadManager downloadManager;
	
	/**
	 * Bound to the Looper of the thread that constructs the fragment.
	 */
	private Handler handler = new VideoDownFragMentHandler(this);
	private static DownlistAdapter.OnCompClickListener compClickListener;
	private View rootView;
	
    public static VideoDownFragMent newInstance(DownloadManager downloadManager, int type, DownlistAdapter.OnCompClickListener listener) {
    	// A null manager is only logged and is stored anyway.
    	if (downloadManager == null) {
			SkyWingLog.logError("downloadManager is null");
		}
    	VideoDownFragMent.downloadManager = downloadManager;
        VideoDownFragMent f = new VideoDownFragMent();
        title = "第" + type;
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
		// Before onCreateView has built the adapter this does nothing.
		if (adapter != null) {
			SkyWingLog.logDebug("");
			adapter.notifyDataSetChanged();
		}
    }
    
    protected void showToast(String str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
    
    public void setInfos(final List<FileInfo> infos) {
    	// infos must be non-null because its size is logged first; a call made before onCreateView
    	// is logged and dropped.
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
        // Reads the key written in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("DownloadFragment:Content")) {
            title = savedInstanceState.getString("DownloadFragment:Content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
    	// The view is reused and detached from any old parent, since a view that has a parent
    	// cannot be added again.
    	if (rootView == null) {
			 rootView = inflater.inflate(
					 R.layout.down_task_fragement, container, false);
    	}
    	ViewGroup parent = (ViewGroup) rootView.getParent();
    	if (parent != null) {
    		parent.removeView(rootView);
		}
        
    	// A new adapter is built each time, so entries from earlier setInfos calls must be
    	// supplied again.
    	adapter = new DownlistAdapter(getActivity(), compClickListener);
        listView = (ListView)rootView.findViewById(R.id.down_task_listview);
		listView.setAdapter(adapter);
		setupEmptyView();
		
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("VideoDownFragMent");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("VideoDownFragMent");
        // Redraws rows that may have changed while paused.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("DownloadFragment:Content", title);
    }
}

/*
 * Shows videos in a pull-to-refresh grid. A VideoFunc made in onCreate loads them and reports back
 * through handler messages. The root view is inflated once and reused whenever the view is
 * rebuilt; onActivityCreated makes a new adapter, wires the grid and asks for the list, and each
 * pull-up asks VideoFunc for more given how many items the adapter has. onDestroy tells VideoFunc
 * to quit.
 */
package com.syvarix.skywing.widget.viewpager;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvarix.skywing.R;
import com.syvarix.skywing.VideoAdapter;
import com.syvarix.skywing.model.FileInfo;
import com.syvarix.skywing.video.VideoFunc;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshBase;
import com.syvarix.skywing.widget.pulltorefresh.PullToRefreshGridView;

import java.util.List;

public final class VideoFragment extends Fragment {

	VideoFunc videoFunc;
	
	VideoAdapter adapter;
	
	PullToRefreshGridView refreshGridView;
	
	private GridView gridView;
	
	public static VideoFragment newInstance(int num){
		return new VideoFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cached view may still sit in its old container, and a View with a parent cannot be
		// added to another one, so it is removed from that parent first.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.video_fragment, container, false);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * Needs rootView from onCreateView. Pulling down does nothing here; only pulling up asks for
	 * data.
	 */
	private void initGridView(){
		refreshGridView  = (PullToRefreshGridView)rootView.findViewById(R.id.pull_refresh_grid);
		gridView  = refreshGridView.getRefreshableView();

		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// The adapter's current count tells VideoFunc how many videos are loaded already.
				videoFunc.checkLoadMore(adapter.getCount());
			}
		});
		initEmptyView();
	}
	
	private void setVideos(List<FileInfo> files){
		// Messages that arrive before onActivityCreated has made the adapter are dropped.
		if(adapter!=null){
			adapter.setFiles(files);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated comes after onCreateView, so rootView exists here; each time it runs,
		// a new adapter replaces the old one and the list is requested again.
		adapter  = new VideoAdapter(getActivity());
		initGridView();
		gridView.setAdapter(adapter);
		videoFunc.requestVideoList();
	}
	
	private String videoTag="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the value stored under the "VideoFragment" key if there is one; otherwise videoTag
		// stays empty.
		if(savedInstanceState!=null && savedInstanceState.containsKey("VideoFragment")){
			videoTag = savedInstanceState.getString("VideoFragment");
		}
		// VideoFunc gets handler, so its results reach handleMessage on the looper that handler
		// was created with.
		videoFunc = new VideoFunc(handler,getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the worker thread that onCreate's VideoFunc started.
		videoFunc.quit();
	}
	
	protected void showToast(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	private Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// Codes 1, 8 and 16 all stop the refresh indicator. Code 1 also shows the list of
			// FileInfo in msg.obj. Code 8 first shows the "no more data" toast, while the fragment is
			// still attached. Code 4 only redraws the grid. Any other code is ignored.
			switch (msg.what) {
			case 1:
				List<FileInfo> infos = (List<FileInfo>)msg.obj;
				refreshGridView.onRefreshComplete();
				setVideos(infos);
				break;
			case 16:
				refreshGridView.onRefreshComplete();
				break;
			case 8:
				if(isAdded()){
					showToast(getString(R.string.no_more_data));
				}
				refreshGridView.onRefreshComplete();
				break;
			case 4:
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				break;
			}
		};
	};


	/**
	 * Inflated once per fragment instance and given back by every later onCreateView.
	 */
	private View rootView;
	
	/**
	 * Puts the no-data text in the layout's empty view and hands that view to refreshGridView.
	 */
	private void initEmptyView() {

		View emptyV = rootView.findViewById(R.id.empty_view_rl);
		TextView emptyTv = (TextView) rootView.findViewById(R.id.empty_txt);
		emptyTv.setText(getString(R.string.no_data));
		refreshGridView.setEmptyView(emptyV);
	}
	
}

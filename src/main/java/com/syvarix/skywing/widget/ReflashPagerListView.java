/*
 * Wraps a ListView in a pull-to-refresh header and a paging footer, with loading and nothing-found
 * panels shown in its place. Dragging the list at its top pulls the header down by changing its
 * negative top margin. On release, one of two AsyncTasks slides the header either to zero, which
 * starts a refresh, or back out of sight. Refresh, next-page and reload requests go out through
 * ReflashPagerListener, and the caller must pass the resulting page to handlePage, which fills the
 * adapter, updates the paging counters and sets loadMode back to 0. Gestures and requests are
 * ignored unless loadMode is 0, so one request runs at a time.
 */
package com.syvarix.skywing.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.syvarix.framework.http.JsonHttpResponseHandler;
import com.syvarix.framework.widget.JSONArrayAdapter;
import com.syvarix.skywing.R;

public class ReflashPagerListView extends LinearLayout implements
		View.OnTouchListener, AbsListView.OnScrollListener {
	private Context context;
	View loadingView;
	View noFoundView;
	View headerView;
	LinearLayout bodyView;
	ListView listView;
	View noFoundTextView;

	private float touchStartY;
	int headerMinMargin;
	ViewGroup.MarginLayoutParams headerLayoutParams;
	boolean headerLaidOut;
	/**
	 * Header state: 0 pulled but not far enough, 1 pulled past full height, 2 refreshing, 3 idle
	 * with the header hidden.
	 */
	private int refreshState = 3;

	private JSONArrayAdapter adapter;

	private Activity activity;
	private int pageIndex = 1;
	private int pageSize = 15;
	private int totalItem;
	private View footerView;

	ReflashPagerListener listener;

	/**
	 * Request in flight: 0 none, 1 first or reloaded load, 2 pull refresh, 3 next page; it starts
	 * at 1 because the first page arrives without any gesture.
	 */
	public int loadMode = 1;
	int touchSlop;

	public ReflashPagerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.w_reflash_page_list_view, this, true);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		loadingView = findViewById(R.id.qilong_reflash_pager_loding);
		noFoundView = findViewById(R.id.qilong_reflash_pager_nofound);
		noFoundTextView = findViewById(R.id.qilong_reflash_pager_nofound_txt);
		noFoundTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});

		bodyView = (LinearLayout) findViewById(R.id.qilong_reflash_pager_body);

		headerView = findViewById(R.id.qilong_reflash_pager_header);
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// Runs after every layout pass and waits until the header has a nonzero
						// height, then hides it once by setting its top margin to minus that
						// height, e.g. a 120 px header gets -120.
						if (!headerLaidOut) {
							headerMinMargin = -headerView.getHeight();
							if (headerMinMargin != 0) {
								headerLayoutParams = (MarginLayoutParams) headerView
										.getLayoutParams();
								headerLayoutParams.topMargin = headerMinMargin;
								headerLaidOut = true;
								headerView.setLayoutParams(headerLayoutParams);
							}
						}

					}
				});

		listView = (ListView) findViewById(R.id.qilong_reflash_pager_list);
		listView.setOnTouchListener(this);
		listView.setOnScrollListener(this);

		footerView = LayoutInflater.from(context).inflate(
				R.layout.w_process_bottom, null);
		listView.addFooterView(footerView);
	}

	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	class RefreshingTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Steps the margin down 20 px every 10 ms until the next step would reach 0, then pins
			// it at 0; state 2 blocks new drags while the refresh runs.
			int currentHeight = headerLayoutParams.topMargin;

			// 降低到0的过程
			while (true) {
				currentHeight -= 20;// y坐标每次下降20像素值，该值越大，下降速度越快

				if (currentHeight <= 0) {
					break;
				}
				publishProgress(currentHeight);
				sleep(10);
			}

			refreshState = 2;
			publishProgress(0);

			// Still on the background thread here, which is why onRefreshStarted posts the
			// listener call through the activity.
			onRefreshStarted();

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			setHeaderMargin(values[0]);
		}

		private void setHeaderMargin(Integer... values) {
			headerLayoutParams.topMargin = values[0];
			headerView.setLayoutParams(headerLayoutParams);
		}
	}

	class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Steps toward headerMinMargin the same way; the clamped last value is applied in
			// onPostExecute, which also marks the header idle.
			int topMargin = headerLayoutParams.topMargin;

			while (true) {
				topMargin -= 20;
				if (topMargin <= headerMinMargin) {
					topMargin = headerMinMargin;
					break;
				}
				publishProgress(topMargin);
				sleep(10);
			}

			return topMargin;
		}

		@Override
		protected void onPostExecute(final Integer topMargin) {

			headerLayoutParams.topMargin = topMargin;
			headerView.setLayoutParams(headerLayoutParams);
			refreshState = 3;

		}

		private void setHeaderMargin(Integer... values) {
			headerLayoutParams.topMargin = values[0];
			headerView.setLayoutParams(headerLayoutParams);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			setHeaderMargin(values[0]);
		}
	}

	/**
	 * Acts only when idle; loadMode 1 makes the next handlePage take the first-load branch, which
	 * swaps the loading panel for the list or the nothing-found panel.
	 */
	public void reload() {
		if (loadMode == 0) {
			bodyView.setVisibility(GONE);
			noFoundView.setVisibility(GONE);
			loadingView.setVisibility(VISIBLE);
			if (listener != null) {
				listener.onReload();
			}
			this.loadMode = 1;
		}
	}

	private int visibleItemCount;
	private int lastVisibleIndex;

	/**
	 * The activity is used only to post onRefresh to the UI thread.
	 */
	public void setCallbacks(Activity activity, ReflashPagerListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * Runs on the UI thread with the answer to the request loadMode records; a null list means no
	 * data, and it leaves the counters and footer unchanged.
	 */
	public void handlePage(JsonHttpResponseHandler.Page page) {
		switch (loadMode) {
		case 1:
			loadingView.setVisibility(View.GONE);
			if (page.getList() != null) {
				adapter.clear();
				adapter.addAll(page.getList());
				adapter.notifyDataSetChanged();
				bodyView.setVisibility(View.VISIBLE);
			} else {
				noFoundView.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			if (page.getList() != null) {

				adapter.clear();
				adapter.addAll(page.getList());
				adapter.notifyDataSetChanged();
			} else {
				showToast("");
			}
			// The header is hidden after a refresh whether or not data came back.
			this.refreshState = 3;
			new HideHeaderTask().execute();
			break;
		case 3:
			if (page.getList() != null) {
				adapter.addAll(page.getList());
				adapter.notifyDataSetChanged();
				// Restores the first row that was visible before appending: with first visible row
				// 20 and 6 rows visible, lastVisibleIndex is 25 and 25 - 6 + 1 = 20.
				listView.setSelection(lastVisibleIndex - visibleItemCount + 1);
			} else {
				showToast("");
			}
			break;
		}

		if (page.getList() != null) {

			this.pageIndex = page.getPageIndex();
			this.pageSize = page.getPageSize();
			this.totalItem = page.getTotalItem();

			// Footer shows while items remain: page 2 of size 15 with 40 items gives 30 < 40,
			// visible; page 3 gives 45 >= 40, gone.
			footerView
					.setVisibility(pageIndex * pageSize >= totalItem ? View.GONE
							: View.VISIBLE);
		}

		// Every response, failed or not, returns to idle so new gestures and requests are
		// accepted.
		this.loadMode = 0;

	}

	void onRefreshStarted() {
		// The idle check stops a second refresh while any request is pending.
		if (loadMode == 0) {
			this.loadMode = 2;
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onRefresh();
					}
				});
			}
		}
	}

	void loadNextPage() {
		if (loadMode == 0) {
			this.loadMode = 3;
			if (listener != null) {
				listener.onLoadPage(pageIndex + 1);
			}
		}
	}

	public ListView getListView() {
		return this.listView;
	}

	/**
	 * 返回ListView是否已经到了最顶部
	 */
	private boolean isListAtTop(MotionEvent event) {
		// An empty list has no first child and counts as at the top.
		View firstView = listView.getChildAt(0);
		return firstView == null
				|| (listView.getFirstVisiblePosition() == 0 && firstView
						.getTop() == 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the move so the list does not scroll while the header is pulled.
		boolean result = false;
		if (loadMode == 0) {
			if (isListAtTop(event)) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					float headerY = event.getRawY();
					float deltaY = headerY - touchStartY;

					// The state comes from the margin left by the previous move; margin = deltaY /
					// 2 + headerMinMargin, so with a 120 px header a 300 px drag gives 150 - 120 =
					// 30, and the next move, seeing a positive margin, sets state 1.
					if ((deltaY > touchSlop || headerLayoutParams.topMargin > this.headerMinMargin)
							&& this.refreshState != 2) {
						this.refreshState = headerLayoutParams.topMargin > 0 ? 1
								: 0;
						int topMargin = (int) ((deltaY) / 2f + headerMinMargin);
						headerLayoutParams.topMargin = topMargin;
						headerView.setLayoutParams(headerLayoutParams);
						this.listView.setPressed(false);
						this.listView.setFocusable(false);
						this.listView.setFocusableInTouchMode(false);

						result = true;
					}
					break;
				// Up, cancel and any other action: release into a refresh if pulled past full
				// height, otherwise slide the header back out.
				default:
					if (refreshState == 1) {
						new RefreshingTask().execute();
					} else if (refreshState == 0) {
						new HideHeaderTask().execute();
					}
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.visibleItemCount = visibleItemCount;
		// Kept so handlePage can restore the position after a next page is appended.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			if (loadMode == 0) {
				// getCount includes the footer, so this holds once the footer row is on screen and
				// scrolling has stopped; a next page is requested only while items remain.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (totalItem > pageIndex * pageSize) {
						loadNextPage();
					}
				}
			}
			break;
		}
	}

	/**
	 * Must be set before the first handlePage, which fills this adapter.
	 */
	public void setAdapter(JSONArrayAdapter adapter) {
		this.adapter = adapter;
		listView.setAdapter(this.adapter);
	}

	public void setDividerHeight(int dividerHeight) {
		listView.setDividerHeight(dividerHeight);
	}

	public interface ReflashPagerListener {
		void onRefresh();

		void onLoadPage(int pageIndex);

		void onReload();
	}

}

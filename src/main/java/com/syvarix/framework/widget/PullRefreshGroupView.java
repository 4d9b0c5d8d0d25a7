/*
 * Pull-to-refresh container. A header with a progress bar and a label is inserted as the first
 * child and hidden above the top by a negative top margin equal to its height. Dragging down moves
 * that margin by half the finger distance. Releasing after the margin has passed zero animates the
 * header to margin 0 and notifies the OnRefreshListener, while releasing earlier slides it back
 * out of sight. finishRefresh hides it again, and currentStatus, shared by the touch handler and
 * both AsyncTasks, keeps drags from moving the header during a refresh.
 */
package com.syvarix.framework.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新组
 */
public class PullRefreshGroupView extends RelativeLayout implements
		View.OnTouchListener {

	/** 页面状态：下拉刷新 */
	public static final int STATUS_PULL_TO_REFRESH = 0;
	/** 页面状态：释放刷新 */
	public static final int STATUS_RELEASE_TO_REFRESH = 1;
	/** 页面状态：刷新中 */
	public static final int STATUS_REFRESHING = 2;
	/** 页面状态：刷新完毕 */
	public static final int STATUS_REFRESH_FINISHED = 3;

	/** 下拉头container */
	private LinearLayout $container;
	private ProgressBar $progress_bar;
	private TextView $textView;
	/**
	 * The pull header, added as child 0 so it sits at the top of the layout.
	 */
	View $top_loading;

	/**
	 * Holds the negative header height, which is the margin that hides the header; a 60 px header
	 * gives -60.
	 */
	int top_loading_height;
	ViewGroup.MarginLayoutParams top_loading_layout_params;
	/**
	 * Set once the hiding margin is applied, so later layout passes do not reset the margin while
	 * the header is being dragged.
	 */
	boolean is_top_layout;

	/** 当前状态 */
	private int currentStatus = STATUS_REFRESH_FINISHED;

	/** 下拉刷新控件的移动速度 */
	protected int SCROLL_SPEED = -20;

	/**
	 * A downward drag must exceed this many pixels before the header starts to follow it.
	 */
	private int touchSlop;

	public PullRefreshGroupView(Context context) {
		this(context, null);
	}

	public PullRefreshGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The override runs inside this constructor, before any subclass field initializers.
		$top_loading = getTopLoadingView();
		if ($top_loading.getVisibility() != View.VISIBLE) {
			$top_loading.setVisibility(View.VISIBLE);
		}

		addView($top_loading, 0);

		$top_loading.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (!is_top_layout) {
							top_loading_height = -$top_loading.getHeight();
							// Height is 0 before the first real layout, so the margin is only
							// applied once a measured height exists.
							if (top_loading_height != 0) {
								top_loading_layout_params = (MarginLayoutParams) $top_loading
										.getLayoutParams();
								top_loading_layout_params.topMargin = top_loading_height;
								is_top_layout = true;
								$top_loading
										.setLayoutParams(top_loading_layout_params);
							}
						}
					}
				});

		setOnTouchListener(this);
	}
	
	/**
	 * The hide animation runs asynchronously and only sets STATUS_REFRESH_FINISHED when it ends,
	 * so the hook runs while the header is still sliding away.
	 */
	public final void finishRefresh(boolean success,
			String message){
		// 显示恢复正常状态
		new HideHeaderTask().execute();
		onFinishRefresh(success, message);
	}

	private float touch_start_y;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean consumed = false;
		// When pulling is disabled, every event returns false and passes on untouched.
		if (!isAbleToPull())
			return consumed;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start_y = event.getRawY();
			consumed = true;
			onPullLaunched();
			break;
		case MotionEvent.ACTION_MOVE:
			float moving_distance_y = event.getRawY() - touch_start_y;
			// 如果手指是上滑状态,并且头部loading已经进入头部,就不进行后续的操作
			if ((moving_distance_y > touchSlop
					|| top_loading_layout_params.topMargin > top_loading_height)
					&& currentStatus != STATUS_REFRESHING) {
				// The status comes from the margin of the previous move, before this move updates
				// it.
				currentStatus = top_loading_layout_params.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH
						: STATUS_PULL_TO_REFRESH;
				consumed = true;
				// With a header height of -60, a 200 px drag gives 200/2 - 60 = 40, so the header
				// shows fully plus 40 px.
				top_loading_layout_params.topMargin = (int) (moving_distance_y / 2 + top_loading_height);
				$top_loading.setLayoutParams(top_loading_layout_params);
				onPulling();
			}
			break;
		// Any action other than down or move, such as up or cancel, ends the pull.
		default:
			if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
				// 开始刷新
				new RefreshingTask().execute();
				onPullReleased();
			} else if (currentStatus == STATUS_PULL_TO_REFRESH) {
				// 隐藏下拉头
				new HideHeaderTask().execute();
				onPullReleased();
			}
			break;
		}
		return consumed;
	}

	public static interface OnRefreshListener {
		/**
		 * listview滑动到头部后释放发起的刷新
		 */
		public void onRefreshLaunched();
	}

	private OnRefreshListener onRefreshListener;

	protected View getTopLoadingView() {
		$container = new LinearLayout(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		$container.setLayoutParams(params);
		$container.setGravity(Gravity.CENTER);
		$container.setPadding(0,4,0,4);

		LayoutParams params2 = new LayoutParams(0, 0);
		View view = new View(getContext());
		view.setLayoutParams(params2);
		$container.addView(view);

		$progress_bar = new ProgressBar(getContext());
		LayoutParams params3 = new LayoutParams(42, 42);

		$progress_bar.setLayoutParams(params3);
		$container.addView($progress_bar);

		$textView = new TextView(getContext());
		$textView.setLayoutParams(params);
		$container.addView($textView);

		View view2 = new View(getContext());
		view2.setLayoutParams(params2);
		$container.addView(view2);

		return $container;
	}

	/**
	 * 用来判断当前的view是否可以下拉
	 */
	protected boolean isAbleToPull() {
		// Subclasses return false, for example when an inner list is not scrolled to its top.
		return true;
	}

	/**
	 * 子类控制刷新之后是否改变$textView的文字,或者使背景变黑等操作
	 */
	protected void onFinishRefresh(boolean success, String message) {
		$textView.setText(message);
	}

	protected void onPulling() {
	}

	protected void onPullLaunched() {
		// Resets the label at the start of each touch, replacing any message set by
		// onFinishRefresh.
		$textView.setText("下拉刷新");
	}

	protected void onPullReleased() {
	}

	private final void launchRefresh() {
		// With no listener, nothing ends the refresh until finishRefresh is called.
		if (onRefreshListener != null) {
			onRefreshListener.onRefreshLaunched();
		}
	}

	class RefreshingTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Steps the margin by SCROLL_SPEED every 10 ms down to 0, so 45 goes 25, 5, then clamps to
		 * 0. currentStatus and the listener call then run on the main thread.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			int topMargin = top_loading_layout_params.topMargin;
			while (true) {
				topMargin = topMargin + SCROLL_SPEED;
				if (topMargin <= 0) {
					topMargin = 0;
					break;
				}
				publishProgress(topMargin);
				sleep(10);
			}
			publishProgress(0);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The status stays REFRESHING until finishRefresh's hide animation completes.
			currentStatus = STATUS_REFRESHING;
			launchRefresh();
		}

		@Override
		protected void onProgressUpdate(Integer... topMargin) {
			// Progress updates run on the main thread, so the layout params are only changed
			// there.
			top_loading_layout_params.topMargin = topMargin[0];
			$top_loading.setLayoutParams(top_loading_layout_params);
		}

	}

	class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Starting at 0 with a height of -60, the steps are -20 and -40, then the margin
			// clamps to -60 and that value is returned.
			int topMargin = top_loading_layout_params.topMargin;
			while (true) {
				topMargin = topMargin + SCROLL_SPEED;
				if (topMargin <= top_loading_height) {
					topMargin = top_loading_height;
					break;
				}
				publishProgress(topMargin);
				sleep(10);
			}
			return topMargin;
		}

		@Override
		protected void onProgressUpdate(Integer... topMargin) {
			top_loading_layout_params.topMargin = topMargin[0];
			$top_loading.setLayoutParams(top_loading_layout_params);
		}

		@Override
		protected void onPostExecute(Integer topMargin) {
			// Applies the clamped final margin, which was never published as progress.
			top_loading_layout_params.topMargin = topMargin;
			$top_loading.setLayoutParams(top_loading_layout_params);
			currentStatus = STATUS_REFRESH_FINISHED;
		}
	}

	/**
	 * Runs on the AsyncTask worker thread; if it is interrupted, the trace is printed and the
	 * animation keeps stepping.
	 */
	private void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setOnReloadListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}
}

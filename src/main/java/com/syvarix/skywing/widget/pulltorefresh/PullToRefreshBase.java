/*
 * Tracks one vertical drag through both touch callbacks: ACTION_DOWN records the start Y, an
 * upward move past the touch slop while the list's end is fully shown sets pulling, and from then
 * on moves are taken from the child and update the footer label. A lift past the threshold sets
 * refreshing, which blocks new drags until onRefreshComplete clears it; a shorter lift or a cancel
 * resets at once.
 */
package com.syvarix.skywing.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvarix.skywing.R;

/**
 * Vertical container around a scrolling view T that pages from its end: pulling up while T shows
 * its last row reveals a footer label; releasing past the threshold calls the listener's
 * onPullUpToRefresh, and the label stays until onRefreshComplete. Pulling down does nothing.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Finger travel is halved: moving up 120 px counts as a 60 px pull.
	 */
	private static final float FRICTION = 2.0f;

	private T refreshableView;
	private TextView footerView;
	private OnRefreshListener2<T> listener;

	private final int touchSlop;
	/**
	 * 48dp in pixels; both the pull distance needed to refresh and the footer's minimum height.
	 */
	private final int threshold;
	private float initialY;
	private boolean pulling;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
				.getDisplayMetrics());
		// createLabel reads threshold, so it must run after threshold is set or the footer would
		// get a minimum height of 0.
		footerView = createLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(android.R.id.list);
		// Height 0 with weight 1 gives the list all the height the footer does not use.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private TextView createLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setMinHeight(threshold);
		label.setVisibility(GONE);
		return label;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		footerView.setVisibility(GONE);
	}

	/**
	 * An empty list is ready; otherwise the last row must be fully shown.
	 */
	private boolean isReadyForPull() {
		// Only AbsListView children can be paged; any other T never starts a drag.
		if (!(refreshableView instanceof AbsListView)) {
			return false;
		}
		AbsListView list = (AbsListView) refreshableView;
		int count = list.getCount();
		// A count with no children, as before the first layout, is also treated as ready.
		if (count == 0 || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		// The last row's bottom must lie within the list's padded height; a row cut off by one
		// pixel blocks the pull.
		return list.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/**
	 * Starts a drag once the finger has moved up past the touch slop at a ready end.
	 */
	private boolean startDragIfReady(float y) {
		// initialY - y is positive for an upward move: with a slop of 16, starting at 500 and now
		// at 480 gives 20, which starts the drag.
		if (!refreshing && initialY - y > touchSlop && isReadyForPull()) {
			pulling = true;
		}
		return pulling;
	}

	private int pullDistance(float y) {
		// Starting at 500 and now at 380 gives (500 - 380) / 2 = 60.
		return (int) ((initialY - y) / FRICTION);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			pulling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			// Once this returns true the child gets ACTION_CANCEL and later moves of the gesture
			// go to onTouchEvent.
			return pulling || startDragIfReady(ev.getY());
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			pulling = false;
			// A DOWN arrives here only when no child took it; claiming it keeps the rest of the
			// gesture here, except while a refresh runs.
			return !refreshing;
		case MotionEvent.ACTION_MOVE:
			if (pulling || startDragIfReady(ev.getY())) {
				footerView.setVisibility(VISIBLE);
				// The label switches between the pull and release texts each move as the distance
				// crosses the threshold.
				footerView.setText(pullDistance(ev.getY()) >= threshold ? R.string.ptr_release
						: R.string.ptr_pull_up);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling) {
				return false;
			}
			// A cancel never refreshes, however far the pull went.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(ev.getY()) >= threshold) {
				refreshing = true;
				footerView.setText(R.string.ptr_refreshing);
				// With no listener the footer keeps showing the refreshing text until
				// onRefreshComplete is called.
				if (listener != null) {
					listener.onPullUpToRefresh(this);
				}
			} else {
				onRefreshComplete();
			}
			return true;
		default:
			return false;
		}
	}
}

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
 * Vertical container around a scrolling view T. Pulling down while T shows its first row, or up
 * while it shows its last row, reveals a header or footer label; releasing past the threshold calls
 * the listener, and the label stays until onRefreshComplete. Both directions are always on.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;

	private T refreshableView;
	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener2<T> listener;

	private final int touchSlop;
	private final int threshold;
	private float initialY;
	// 1 pulling down, -1 pulling up, 0 not dragging
	private int pullDirection;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources()
				.getDisplayMetrics());
		headerView = createLabel(context);
		footerView = createLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(android.R.id.list);
		addView(headerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
		pullDirection = 0;
		headerView.setVisibility(GONE);
		footerView.setVisibility(GONE);
	}

	/**
	 * An empty list is ready both ways; otherwise the first (or last) row must be fully shown.
	 */
	private boolean isReadyForPull(int direction) {
		if (!(refreshableView instanceof AbsListView)) {
			return false;
		}
		AbsListView list = (AbsListView) refreshableView;
		int count = list.getCount();
		if (count == 0 || list.getChildCount() == 0) {
			return true;
		}
		if (direction > 0) {
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == count - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/**
	 * Starts a drag once the finger has moved past the touch slop towards a ready end.
	 */
	private boolean startDragIfReady(float y) {
		float dy = y - initialY;
		if (!refreshing && Math.abs(dy) > touchSlop) {
			int direction = dy > 0 ? 1 : -1;
			if (isReadyForPull(direction)) {
				pullDirection = direction;
			}
		}
		return pullDirection != 0;
	}

	private TextView currentLabel() {
		return pullDirection > 0 ? headerView : footerView;
	}

	private int pullDistance(float y) {
		return (int) (Math.abs(y - initialY) / FRICTION);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			pullDirection = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			return pullDirection != 0 || startDragIfReady(ev.getY());
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			pullDirection = 0;
			return !refreshing;
		case MotionEvent.ACTION_MOVE:
			if (pullDirection != 0 || startDragIfReady(ev.getY())) {
				TextView label = currentLabel();
				label.setVisibility(VISIBLE);
				if (pullDistance(ev.getY()) >= threshold) {
					label.setText(R.string.ptr_release);
				} else {
					label.setText(pullDirection > 0 ? R.string.ptr_pull_down : R.string.ptr_pull_up);
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pullDirection == 0) {
				return false;
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(ev.getY()) >= threshold) {
				refreshing = true;
				currentLabel().setText(R.string.ptr_refreshing);
				if (listener != null) {
					if (pullDirection > 0) {
						listener.onPullDownToRefresh(this);
					} else {
						listener.onPullUpToRefresh(this);
					}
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

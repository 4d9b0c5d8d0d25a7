/*
 * A LinearLayout base that inserts a subclass-supplied loading header as its first child and hides
 * it with a negative top margin equal to its height. Two AsyncTasks animate that margin in
 * scrollStep increments every 10 ms. The background loop computes each margin and publishes it,
 * and progress updates apply it to the header. RefreshingTask settles the header at 0, sets state
 * 2 and notifies the OnRefreshListener, while HideHeaderTask returns the header to the hidden
 * margin and sets state 3. Each task reads its owner field, which must be assigned before execute.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class AbsPullRefreshGroupView extends LinearLayout implements
		View.OnTouchListener {

	private ViewGroup.MarginLayoutParams topLayoutParams;
	private int hiddenTopMargin;
	private View topLoadingView;
	private int touchSlop;
	// 3: done, 2: refreshing
	private int state = 3;
	private OnRefreshListener reloadListener;

	/**
	 * This value must stay negative; with a zero or positive step, neither task's loop can reach
	 * its exit condition.
	 */
	protected int scrollStep = -20;

	public AbsPullRefreshGroupView(Context context) {
		this(context, null);
	}

	/**
	 * getTopLoadingView is called from this constructor, so it runs before the subclass's own
	 * field initializers and must not depend on them. Once the view is added, LinearLayout gives
	 * it LayoutParams that extend MarginLayoutParams, which the cast below needs.
	 */
	public AbsPullRefreshGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		topLoadingView = getTopLoadingView();
		if (topLoadingView.getVisibility() != View.VISIBLE) {
			topLoadingView.setVisibility(View.VISIBLE);
		}
		addView(topLoadingView, 0);
		// Example: with a header height of 120, hiddenTopMargin is -120, so the header sits
		// entirely above the layout's top edge.
		hiddenTopMargin = -getTopLoadingViewHeight();
		topLayoutParams = (ViewGroup.MarginLayoutParams) topLoadingView
				.getLayoutParams();
		topLayoutParams.topMargin = hiddenTopMargin;
		topLoadingView.setLayoutParams(topLayoutParams);
		setOnTouchListener(this);
	}

	public interface OnRefreshListener {
		public abstract void onRefresh();
	}

	private final void notifyReloadListener() {
		if (reloadListener != null) {
			reloadListener.onRefresh();
		}
	}

	/**
	 * An interrupt is printed and swallowed, and the calling loop simply continues with its next
	 * step.
	 */
	private void pauseFor(int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected abstract int getTopLoadingViewHeight();

	protected abstract View getTopLoadingView();

	public void setOnReloadListener(OnRefreshListener reloadListener) {
		this.reloadListener = reloadListener;
	}

	class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {
		AbsPullRefreshGroupView owner;

		/**
		 * Example with step -20, hidden -120 and a start of 0: the values -20, -40, -60, -80 and
		 * -100 are published, then -120 meets the bound, so the loop stops and -120 is returned
		 * for onPostExecute.
		 */
		protected Integer hideInBackground(Void... params) {
			int topMargin = owner.topLayoutParams.topMargin;
			for (;;) {
				topMargin += owner.scrollStep;
				if (topMargin <= owner.hiddenTopMargin) {
					topMargin = owner.hiddenTopMargin;
					break;
				}
				publishProgress(topMargin);
				owner.pauseFor(10);
			}
			return topMargin;
		}

		protected void applyHiddenMargin(Integer result) {
			owner.topLayoutParams.topMargin = result;
			owner.topLoadingView.setLayoutParams(owner.topLayoutParams);
			owner.state = 3;
		}

		protected void applyMargin(Integer... values) {
			owner.topLayoutParams.topMargin = values[0];
			owner.topLoadingView.setLayoutParams(owner.topLayoutParams);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return hideInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			applyHiddenMargin(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			applyMargin(values);
		}
	}

	class RefreshingTask extends AsyncTask<Void, Integer, Void> {
		AbsPullRefreshGroupView owner;

		/**
		 * Example: starting at 60 with step -20, the values 40 and 20 are published, then 0 is
		 * reached. Any start at or below 20 snaps to 0 in one step, for example -120 goes to -140,
		 * which is clamped to 0. The listener and the state change both run on the task's
		 * background thread.
		 */
		protected Void refreshInBackground(Void... params) {
			int topMargin = owner.topLayoutParams.topMargin;
			for (;;) {
				topMargin += owner.scrollStep;
				if (topMargin <= 0) {
					topMargin = 0;
					owner.state = 2;
					publishProgress(topMargin);
					owner.notifyReloadListener();
					break;
				}
				publishProgress(topMargin);
				owner.pauseFor(10);
			}
			return null;
		}

		protected void applyMargin(Integer... values) {
			owner.topLayoutParams.topMargin = values[0];
			owner.topLoadingView.setLayoutParams(owner.topLayoutParams);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return refreshInBackground(params);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			applyMargin(values);
		}
	}
}

package com.syvarix.skywing;

import android.view.View;

import com.syvarix.framework.core.QActivity;

/**
 * The base of the app's screens. Besides QActivity it keeps the screen's "no network" bar: shown
 * while there is no network, hidden while there is one.
 */
public class BaseActivity extends QActivity {
	private View networkStatusView;

	/**
	 * Makes view the screen's "no network" bar and shows or hides it for the network now.
	 */
	protected void setNetworkStatusView(View view) {
		networkStatusView = view;
		if (view != null) {
			view.setVisibility(isConnected() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onConnect(int type) {
		super.onConnect(type);
		if (networkStatusView != null) {
			networkStatusView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDisConnet() {
		super.onDisConnet();
		if (networkStatusView != null) {
			networkStatusView.setVisibility(View.VISIBLE);
		}
	}
}

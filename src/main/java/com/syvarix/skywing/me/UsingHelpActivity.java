/*
 * Shows a static help screen: onCreate sets the header title to the using_help string and hides
 * the header's right view, and tapping the back icon or the back text finishes the activity.
 */
package com.syvarix.skywing.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.BaseActivity;
import com.syvarix.skywing.R;

public class UsingHelpActivity extends BaseActivity implements View.OnClickListener {

	@ViewInjector(click = true, id = R.id.head_back)
	private View $head_back;

	@ViewInjector(id = R.id.head_right_image)
	private View mRightView;

	@ViewInjector(id = R.id.head_title)
	private TextView mHeadTitle;
	@ViewInjector(click = true, id = R.id.head_back_text)
	private TextView mHeadBackTxt;

	@Override
	public void onClick(View v) {
		// Any other click falls through with no action.
		switch (v.getId()) {
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadTitle.setText(getString(R.string.using_help));
		mRightView.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
}

/*
 * An about screen that hides the header's right button, sets the title, shows the app version with
 * a leading "V", and closes itself when either back control in the header is tapped.
 */
package com.syvarix.skywing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvarix.framework.injector.ViewInjector;
import com.syvarix.skywing.util.FileUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener{

	@ViewInjector(id=R.id.head_right_image)
	private Button mHeadRightImage;
	@ViewInjector(id=R.id.head_title)
	private TextView $head_title;
	
	@ViewInjector(id=R.id.about_version_txt)
	private TextView mVersionTxt;
	
	@ViewInjector(click=true, id=R.id.head_back)
	private View $head_back;

	@ViewInjector(click=true, id=R.id.head_back_text)
	private View mHeadBackTxt;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back arrow and its text label are the two views flagged with click=true, and both
		// fall through to the same finish call.
		case R.id.head_back_text:
		case R.id.head_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHeadRightImage.setVisibility(View.GONE);
		$head_title.setText(getString(R.string.about));
		String version = FileUtil.getVersionName(getApplicationContext()); 
		mVersionTxt.setText("V" + version);
	}
	
}

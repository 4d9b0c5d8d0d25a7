// Stand-in for the Umeng feedback SDK (com.umeng.fb): a plain screen in place of Umeng's feedback
// conversation, hosting the stand-in FeedbackFragment.
package com.umeng.fb;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.fb.fragment.FeedbackFragment;

public class FeedbackStandInActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new FeedbackFragment()).commit();
		}
	}
}

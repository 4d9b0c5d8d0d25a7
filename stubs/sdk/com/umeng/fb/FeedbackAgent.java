// Stand-in for the Umeng feedback SDK (com.umeng.fb): opens the stand-in feedback screen.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	/** Opens the feedback conversation. */
	public void d() {
		Intent intent = new Intent(context, FeedbackStandInActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}

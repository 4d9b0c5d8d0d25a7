// Stand-in for the Umeng feedback SDK (com.umeng.fb.fragment): the feedback conversation. It
// says what it stands for and lists the images added to the conversation; message 4 of its
// handler (obj = the image's tag) adds one.
package com.umeng.fb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedbackFragment extends Fragment {
	private static final int MSG_IMAGE_READY = 4;
	private static Handler handler;
	private static FeedbackFragment shown;

	private final StringBuilder conversation = new StringBuilder("Feedback (stand-in for the Umeng feedback screen)");
	private TextView conversationView;

	/** The handler of the conversation on screen. */
	public static synchronized Handler c() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_IMAGE_READY && shown != null) {
						shown.addImage(String.valueOf(msg.obj));
					}
				}
			};
		}
		return handler;
	}

	void addImage(String tag) {
		conversation.append("\nimage: ").append(tag);
		if (conversationView != null) {
			conversationView.setText(conversation);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		conversationView = new TextView(getActivity());
		conversationView.setText(conversation);
		return conversationView;
	}

	@Override
	public void onResume() {
		super.onResume();
		shown = this;
	}

	@Override
	public void onPause() {
		if (shown == this) {
			shown = null;
		}
		super.onPause();
	}
}

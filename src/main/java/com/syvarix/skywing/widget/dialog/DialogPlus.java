package com.syvarix.skywing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog holding one content view across the screen at the chosen edge. Every clickable view
 * with an id in the content hands its clicks to the OnClickListener.
 */
public class DialogPlus extends Dialog {

	public enum Gravity {
		BOTTOM(android.view.Gravity.BOTTOM);

		final int value;

		Gravity(int value) {
			this.value = value;
		}
	}

	// Named in full: inside a Dialog the simple name is DialogInterface.OnClickListener.
	private final com.syvarix.skywing.widget.dialog.OnClickListener listener;

	DialogPlus(Context context, View content, Gravity gravity,
			com.syvarix.skywing.widget.dialog.OnClickListener listener) {
		super(context);
		this.listener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(content);
		getWindow().setGravity(gravity.value);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		bindClicks(content);
	}

	private void bindClicks(View view) {
		if (view.getId() != View.NO_ID && view.isClickable()) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(DialogPlus.this, v);
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				bindClicks(group.getChildAt(i));
			}
		}
	}
}

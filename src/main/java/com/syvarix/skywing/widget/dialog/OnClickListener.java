package com.syvarix.skywing.widget.dialog;

import android.view.View;

/**
 * Receives the clicks of a DialogPlus's views.
 */
public interface OnClickListener {
	void onClick(DialogPlus dialog, View view);
}

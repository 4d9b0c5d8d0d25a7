package com.syvarix.skywing;

import android.view.View;
import android.widget.AdapterView;

/**
 * Any row opens CommentActivity; the position and id are ignored.
 */
class ShareVideoDetailDialog$4 implements AdapterView.OnItemClickListener {
	ShareVideoDetailDialog dialog;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.dialog.openActivity(CommentActivity.class);
	}

}

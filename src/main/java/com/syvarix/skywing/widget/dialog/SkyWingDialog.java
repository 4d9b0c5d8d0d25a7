package com.syvarix.skywing.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvarix.skywing.R;

/**
 * The app's confirmation dialogs: type 2 asks to confirm a delete, type 4 offers to retry a
 * failed download. footer_confirm_button confirms, footer_close_button cancels.
 */
public class SkyWingDialog {

	public static DialogPlus showDialog(Context context, DialogPlus.Gravity gravity, int type,
			OnClickListener listener) {
		View content = LayoutInflater.from(context).inflate(R.layout.skywing_dialog, null);
		((TextView) content.findViewById(R.id.dialog_message_txt)).setText(
				type == 4 ? R.string.dialog_retry_download : R.string.dialog_confirm_delete);
		DialogPlus dialog = new DialogPlus(context, content, gravity, listener);
		dialog.show();
		return dialog;
	}
}

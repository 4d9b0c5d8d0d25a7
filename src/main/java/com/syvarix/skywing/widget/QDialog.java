/*
 * A two-button alert dialog on a custom layout with no title bar. OK clicks are always passed to
 * the listener. Cancel clicks are passed only while the dialog is cancelable. Neither button
 * dismisses the dialog here; the listener receives the dialog so it can do so.
 */
package com.syvarix.skywing.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syvarix.skywing.R;

public class QDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    /**
     * Mirrors the flag passed to setCancelable; it gates the Cancel button as well as back and
     * outside dismissal.
     */
    private boolean cancelable = true;

    private QDialog.OnAlertDialogListener listener;

    public interface OnAlertDialogListener {
        public void onConfirm(DialogInterface dialog);

        public void onCancel(DialogInterface dialog);
    }

    public QDialog(Context context) {
        super(context, R.style.PopProgressDialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.w_alert_dialog);
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);

        // Both buttons route to onClick, which tells them apart by view id.
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                if (listener != null) {
                    listener.onConfirm(this);
                }
                break;
            case R.id.cancel:
                // When setCancelable(false) has been called, Cancel clicks are dropped silently.
                if (cancelable && listener != null) {
                    listener.onCancel(this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        // The flag is kept locally for the Cancel button and also passed to Dialog, which controls
        // back-key cancelling.
        cancelable = flag;
        super.setCancelable(flag);
    }
}

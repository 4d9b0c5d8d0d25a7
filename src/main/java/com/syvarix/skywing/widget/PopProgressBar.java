/*
 * A centered, styled dialog showing the progress bar layout; setMessage sets its text and returns
 * the dialog for chaining.
 */
package com.syvarix.skywing.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvarix.skywing.R;

public class PopProgressBar extends Dialog {
    private TextView messageView;

    public PopProgressBar(Context context) {
        super(context, R.style.PopProgressDialog);
        setContentView(R.layout.w_pop_progress_bar);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        messageView = (TextView) findViewById(R.id.text);
    }

    public PopProgressBar setMessage(String message) {
        messageView.setText(message);
        return this;
    }
}

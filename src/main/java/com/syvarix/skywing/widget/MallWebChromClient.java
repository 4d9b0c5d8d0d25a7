/*
 * Replaces the browser's JavaScript alert, confirm and prompt boxes with native AlertDialogs built
 * on the given context. Each handler returns true, which tells the WebView the dialog is handled
 * here. Confirm and prompt resolve their result only from a button, while alert resolves its
 * result at once.
 */
package com.syvarix.skywing.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.syvarix.skywing.util.SkyWingLog;

public class MallWebChromClient extends WebChromeClient {

    private Context context;

    public MallWebChromClient(Context context) {
        this.context = context;
    }


    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The OK button has an empty handler; the builder's default dismiss closes the dialog.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
        // The result is confirmed as soon as the dialog is shown, so page script continues without
        // waiting for the button.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        SkyWingLog.logDebug("onJsConfirm:" + message);
        // Not cancelable, so the result is settled only by OK (confirm) or Cancel (cancel), never
        // left pending by the back key.
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        SkyWingLog.logDebug("onJsPrompt:" + message);
        // The input is prefilled with the page's default value, and its text at OK time becomes
        // the prompt's answer.
        final EditText input = new EditText(context);
        input.setText(defaultValue);
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("提示").setMessage(message).setView(input).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(input.getText().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .create()
                .show();
        return true;
    }
}

/*
 * Exposes a goback method to page JavaScript through @JavascriptInterface. Such calls arrive on a
 * WebView background thread, so goback posts handleBack to the view's UI thread instead of calling
 * it directly.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class BaseJSInterface {

  private boolean enabled = true;

  protected CustomWebView webView;
  private Context context;

  public BaseJSInterface(Context context, CustomWebView webView) {
    this.context = context;
    this.webView = webView;
  }

  @JavascriptInterface
  public void goback() {
    webView.post(new Runnable() {
      @Override
      public void run() {
        webView.handleBack();
      }
    });
  }
}

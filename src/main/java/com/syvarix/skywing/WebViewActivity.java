/*
 * Shows the page at the URL passed under the "url" extra in a WebView with JavaScript on and zoom
 * off, and sets the header title from each finished page's title. The system back key steps back
 * through the WebView's history first and closes the screen only when there is nothing to go back
 * to. The header back view closes the screen directly, and the refresh view reloads the current
 * page.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syvarix.framework.injector.IntentInjector;
import com.syvarix.framework.injector.ViewInjector;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    @ViewInjector(click = true, id = R.id.head_back)
    private View $head_back;
    @ViewInjector(id = R.id.wv_head_title)
    private TextView $head_title;
    @ViewInjector(id = R.id.webview)
    private WebView $webView;
    @ViewInjector(click = true, id = R.id.head_reflash)
    private TextView $head_reflash;
    /**
     * Filled from the intent by the injector; onCreate loads it without a null check.
     */
    @IntentInjector(key = "url")
    private String targetUrl;

    @Override
    public void onBackPressed() {
        if ($webView.canGoBack()) {
            $webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is set before loadUrl so the first page's title also reaches the header.
        $webView.setWebViewClient(new BaseWebViewClient(this));
        $webView.getSettings().setSupportZoom(false);
        $webView.getSettings().setLoadWithOverviewMode(true);
        $webView.getSettings().setJavaScriptEnabled(true);
        $webView.requestFocus();
        $webView.loadUrl(targetUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                this.finish();
                break;
            case R.id.head_reflash:
                $webView.reload();
                break;
        }
    }

    /**
     * Declared as an inner class so it can write to the activity's title view.
     */
    class BaseWebViewClient extends WebViewClient {
        Context context;

        public BaseWebViewClient(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including pages reached by following links, so the
            // header tracks the current page.
            $head_title.setText(view.getTitle());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}

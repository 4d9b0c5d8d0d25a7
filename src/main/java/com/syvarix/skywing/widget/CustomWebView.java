/*
 * Sets up a WebView with JavaScript, DOM storage, file access and cache-first loading. It wires
 * page events to an optional mask view and progress bar: the mask shows when a page starts, and
 * both are hidden when the page finishes, while an error hides only the mask. Both are
 * null-checked, so they may be left unset. Back handling goes to a registered callback when one is
 * set, and otherwise to the WebView history. Navigations to the portal prefix stay in this view,
 * and any other URL is handed to an external activity.
 */
package com.syvarix.skywing.widget;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvarix.skywing.util.SkyWingLog;

public class CustomWebView extends WebView {
    public interface OnItemClickCallBack {
        public void onCallBack();
    }

    /**
     * The name under which setJSInterface exposes the interface object to page scripts.
     */
    protected final String jsInterfaceName = "android";

    protected Context context;

    protected View mask;
    protected ProgressBar progressBar;

    protected BaseJSInterface jsInterface;

    /**
     * When set, this callback takes over back handling completely, and the WebView history is not
     * used.
     */
    private OnItemClickCallBack callBack;

    public CustomWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        initSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSettings() {
        setWebViewClient(new MyWebViewClient());
        // WebChromeClient here resolves to the nested class below, not the android.webkit one, so
        // quota and progress handling come from it.
        setWebChromeClient(new WebChromeClient());

        WebSettings s = getSettings();

        s.setLoadsImagesAutomatically(true);
        // 设置支持JS
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDefaultTextEncodingName("utf-8");
        s.setAllowFileAccess(true);
        // A cached copy is used whenever one exists, even if stale; the network is used only when
        // there is none.
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        s.setAppCacheEnabled(true);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    public void hideMask() {
        if (mask != null) {
            mask.setVisibility(GONE);
        }
    }

    public void showMask() {
        if (mask != null) {
            mask.setVisibility(VISIBLE);
        }
    }

    public void handleBack() {
        if (callBack != null) {
            callBack.onCallBack();
        } else if (canGoBack()) {
            goBack();
        }
    }

    public void setCallBack(OnItemClickCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Each call registers the new object under the same name, replacing the previous one for pages
     * loaded afterwards.
     */
    public void setJSInterface(BaseJSInterface jsInterface) {
        this.jsInterface = jsInterface;
        this.addJavascriptInterface(this.jsInterface, jsInterfaceName);
    }

    public void setMask(View mask) {
        this.mask = mask;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            SkyWingLog.logError("onReachedMaxAppCacheSize reached, increasing space: " + requiredStorage);
            // The quota is doubled: a requirement of 5 MB asks for 10 MB.
            long quotaNew = requiredStorage * 2;
            quotaUpdater.updateQuota(quotaNew);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is not touched; onPageFinished hides it.
            if (newProgress != 100 && progressBar != null) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(VISIBLE);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
            hideMask();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The mask reappears on every page start, including navigations through loadUrl in
            // shouldOverrideUrlLoading.
            showMask();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the mask is hidden on error; the progress bar keeps its last state until a page
            // finishes.
            hideMask();
            SkyWingLog.logDebug("description=" +description +":failingUrl=" + failingUrl  );
        }

        /** Only the portal's own pages (https, on its host) load here, where the JS bridge is; others open outside. */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://www.vrportal.example/")) {
                view.loadUrl(url);
            } else {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no app on the device opens such links: the link does nothing
                }
            }
            // Both branches return true, so the WebView never navigates on its own. Matching URLs
            // reload through loadUrl, and all others leave this view.
            return true;
        }
    }
}

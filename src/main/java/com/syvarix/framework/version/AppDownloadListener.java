/*
 * Callbacks that report how an AppDownloader download ended.
 */
package com.syvarix.framework.version;

import android.net.Uri;

public interface AppDownloadListener{
    void onSuccess(Uri uri);
    void onFail(Throwable e);
}

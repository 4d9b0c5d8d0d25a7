/*
 * Runs on the fragment's handler thread: message 1 shows the "no more data" toast, message 2
 * refreshes the download list, and any other value is ignored.
 */
package com.syvarix.skywing.downloads.ui;

import android.os.Handler;
import android.os.Message;

import com.syvarix.skywing.R;

class GameDownFragMentHandler extends Handler {
    final GameDownFragMent fragment;

    GameDownFragMentHandler(GameDownFragMent fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            fragment.showToast(fragment.getString(R.string.no_more_data));
            break;
        case 2:
            fragment.refresh();
            break;
        default:
            break;
        }
    }
}

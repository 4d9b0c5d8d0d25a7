/*
 * Sends message 1 to the activity's handler to hide its progress indicator; activity must be set
 * before run.
 */
package com.syvarix.skywing.vitualactor;

import com.syvarix.skywing.util.SkyWingLog;

class CloseActivityTask implements Runnable {
    ActivationActivity activity;

    @Override
    public void run() {
      SkyWingLog.logDebug("go to close");
      activity.handler.obtainMessage(1).sendToTarget();
    }
  }

/*
 * Keeps a static handle to the application, set in onCreate, and then starts both background
 * services.
 */
package com.syvarix.skywing;

import android.content.Intent;

import com.syvarix.framework.core.QApplication;

public class SkyWingApplication extends QApplication {
    /**
     * Null until onCreate runs.
     */
    private static SkyWingApplication instance = null;

    public static SkyWingApplication getInstance2() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(new Intent(this, SkyWingService.class));
        startService(new Intent(this, SkyWingGuardService.class));
    }

}

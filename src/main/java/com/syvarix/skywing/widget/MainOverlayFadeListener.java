/*
 * Animation end handler that sets its overlay's text alpha to zero; overlay must be set.
 */
package com.syvarix.skywing.widget;

import android.view.animation.Animation;

class MainOverlayFadeListener extends MainOverlayView.EndAnimationListener {
    MainOverlayView overlay;

    @Override
    public void onAnimationEnd(Animation animation) {
        overlay.setTextAlpha(0);
    }
}

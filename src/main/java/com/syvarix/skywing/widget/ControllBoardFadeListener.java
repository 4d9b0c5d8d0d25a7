/*
 * Animation end handler that sets the text alpha of its overlay to zero; overlay must be assigned
 * first.
 */
package com.syvarix.skywing.widget;

import android.view.animation.Animation;

class ControllBoardFadeListener extends ControllBoardOverlayView.EndAnimationListener {
    ControllBoardOverlayView overlay;

    @Override
    public void onAnimationEnd(Animation animation) {
        overlay.setTextAlpha(0);
    }
}

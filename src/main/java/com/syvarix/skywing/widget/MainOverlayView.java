/*
 * Puts two copies of an inflated control panel layout side by side in a horizontal layout, one per
 * eye, each weighted to half the width. The eye helper is not a view itself: its constructor
 * inflates the panel and adds it to this layout. The depth offset is stored with opposite signs
 * for the two eyes, and setTextAlpha is the entry point used by the fade listener.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.syvarix.skywing.R;

public class MainOverlayView extends LinearLayout {
    private final CardboardOverlayEyeView leftEye;
    private final CardboardOverlayEyeView rightEye;

    public MainOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // Two symmetric eye views.
        leftEye = new CardboardOverlayEyeView(context, this);
        // Each helper adds its view from its constructor, so leftEye, built first, sits on the
        // left.
        rightEye = new CardboardOverlayEyeView(context, this);
    }

    private void setColor(int color) {
        leftEye.setColor(color);
        rightEye.setColor(color);
    }

    /**
     * Mirrored offsets: a positive value goes to the left eye and its negation to the right eye.
     */
    private void setDepthOffset(float offset) {
        leftEye.setDepthOffset(offset);
        rightEye.setDepthOffset(-offset);
    }

    private void setText(String text) {
        leftEye.setText(text);
        rightEye.setText(text);
    }

    /**
     * Package-private so the fade listener in this package can call it with 0.
     */
    final void setTextAlpha(float alpha) {
        leftEye.setAlpha(alpha);
        rightEye.setAlpha(alpha);
    }

    /**
     * Inflates the control panel layout for one eye and adds it to the given layout.
     */
    private class CardboardOverlayEyeView implements OnLayoutChangeListener {
        private View view;
        private float depthOffset;

        public CardboardOverlayEyeView(Context context, LinearLayout layout) {
            // The view is inflated without a parent, so the root's XML layout params are not
            // applied. The params are set explicitly before adding the view.
            view = LayoutInflater.from(context).inflate(R.layout.w_head_controll_pannel, null);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            view.setLayoutParams(params);
            layout.addView(view);
        }
        public void setAlpha(float alpha) {}
        public void setColor(int color) {}
        public void setText(String string) {}
        public void setDepthOffset(float depthOffset) {
            this.depthOffset = depthOffset;
        }
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            int width = right - left;
            int height = bottom - top;
            final float horizontalOffset = 0.44f;
            final float verticalOffset = -0.07f;
            final float textVerticalOffset = 0.52f;

            // Image and text positions; nothing is laid out with them.
            float imageLeft = (int) (width * (depthOffset + horizontalOffset));
            float imageTop = (int) ((horizontalOffset + verticalOffset) * height);
            float textLeft = width * depthOffset;
            float textTop = height * textVerticalOffset;
        }
    }


    /**
     * Empty repeat and start handlers leave only onAnimationEnd to subclasses.
     */
    static abstract class EndAnimationListener implements Animation.AnimationListener {
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationStart(Animation animation) {}
    }
}

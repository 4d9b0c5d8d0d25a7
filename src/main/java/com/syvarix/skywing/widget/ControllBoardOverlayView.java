/*
 * Builds a stereo overlay: a horizontal layout holding two equal-width eye views, each with a
 * tinted image and bold centered text. Color, text and alpha are applied identically to both eyes.
 * The depth offset is applied with opposite signs, so the same content is shifted sideways in each
 * eye. Each eye positions its children by hand in onLayout, as fractions of its own size.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ControllBoardOverlayView extends LinearLayout {
    private AlphaAnimation fadeAnimation;
    private final CardboardOverlayEyeView leftEye;
    private final CardboardOverlayEyeView rightEye;

    public ControllBoardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        // Two symmetric eye views.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params.setMargins(0, 0, 0, 0);

        // Both eyes share one LayoutParams object with weight 1, so each takes half the width. The
        // left eye is added first and therefore sits on the left.
        leftEye = new CardboardOverlayEyeView(context, attrs);
        leftEye.setLayoutParams(params);
        addView(leftEye);

        rightEye = new CardboardOverlayEyeView(context, attrs);
        rightEye.setLayoutParams(params);
        addView(rightEye);

        // Defaults.
        setDepthOffset(0.016f);
        setColor(Color.rgb(150, 255, 180));
        setVisibility(View.VISIBLE);

        // Fades from fully opaque to transparent over 5000 ms.
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(5000);
    }

    private void setColor(int color) {
        leftEye.setTextColor(color);
        rightEye.setTextColor(color);
    }

    /**
     * The offsets are mirrored: with the default 0.016, the left eye's content moves right by 1.6%
     * of its width and the right eye's content moves left by the same amount.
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
     * Package-private so the fade listener in this package can set both eyes to alpha 0 when the
     * animation ends.
     */
    final void setTextAlpha(float alpha) {
        leftEye.setTextAlpha(alpha);
        rightEye.setTextAlpha(alpha);
    }

    /**
     * A simple view group containing an ImageView and TextView that draws itself into the left or
     * right eye.
     */
    private class CardboardOverlayEyeView extends ViewGroup {
        private final ImageView image;
        private final TextView text;
        /**
         * A fraction of the eye's width, added to both the image and text left edges in onLayout.
         */
        private float depthOffset;

        public CardboardOverlayEyeView(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Both children are built with the parent's attributes.
            image = new ImageView(context, attrs);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setAdjustViewBounds(true);
            addView(image);

            text = new TextView(context, attrs);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setGravity(Gravity.CENTER);
            text.setShadowLayer(3, 0, 0, Color.DKGRAY);
            addView(text);
        }

        public void setTextAlpha(float alpha) {
            text.setAlpha(alpha);
        }

        public void setTextColor(int color) {
            // The image is tinted with the same color as the text through a color filter.
            image.setColorFilter(color);
            text.setTextColor(color);
        }

        public void setText(String string) {
            text.setText(string);
        }

        public void setDepthOffset(float depthOffset) {
            this.depthOffset = depthOffset;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // With width 1000, height 800 and depth 0.016, the image spans left 456 to right 576
            // and top 296 to bottom 392. The right eye, at -0.016, puts the image left edge at
            // 424.
            int width = right - left;
            int height = bottom - top;
            // Width and height of the image, relative to the view.
            final float imageSize = 0.12f;
            final float horizontalOffset = 0.44f;
            final float verticalOffset = -0.07f;
            final float textVerticalOffset = 0.52f;

            // Layout ImageView
            float imageLeft = (int) (width * (depthOffset + horizontalOffset));
            // The top is 0.44 - 0.07 = 0.37 of the height.
            float imageTop = (int) ((horizontalOffset + verticalOffset) * height);
            image.layout((int) imageLeft, (int) imageTop,
                    (int) (imageLeft + width * imageSize), (int) (imageTop + height * imageSize));

            // Layout TextView; the text fills the complete width.
            float textLeft = depthOffset * width;
            // The text runs from 0.52 of the height to the bottom. With height 800 that is 416 to
            // 800, and with depth 0.016 on width 1000 it runs from left 16 to right 1016.
            float textTop = height * textVerticalOffset;
            text.layout((int) textLeft, (int) textTop,
                    (int) (width + textLeft), (int) (height * (1 - textVerticalOffset) + textTop));
        }
    }


    /**
     * Empty repeat and start handlers, so subclasses implement only onAnimationEnd.
     */
    static abstract class EndAnimationListener implements Animation.AnimationListener {
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationStart(Animation animation) {}
    }
}

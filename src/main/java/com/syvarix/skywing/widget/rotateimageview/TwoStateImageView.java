/*
 * An ImageView that, while its filter flag is on, dims itself when disabled: setEnabled passes the
 * state to the base view, then sets alpha to 255 when enabled or 102 of 255, about 40 percent
 * opacity, when disabled.
 */
package com.syvarix.skywing.widget.rotateimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view which any one has two states.
 */
public class TwoStateImageView extends ImageView {
    private static final int ENABLED_ALPHA= 255;
    private static final int DISABLED_ALPHA = 102;
    private boolean mFilterEnabled = true;

    public TwoStateImageView(Context context) {
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base call runs first, so the enabled state is set even when the filter flag is off
        // and alpha stays untouched.
        super.setEnabled(enabled);
        if (mFilterEnabled) {
            if (enabled) {
                setAlpha(ENABLED_ALPHA);
            } else {
                setAlpha(DISABLED_ALPHA);
            }
        }
    }
}

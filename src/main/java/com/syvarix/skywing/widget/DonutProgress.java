/*
 * Draws a grey full ring with a blue arc over it that grows clockwise from the top in proportion
 * to progress out of 100, plus a centred label. setProgress and setText only store their value and
 * invalidate, so onDraw, which reads just these fields and the view's current size, repaints with
 * the new state.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring whose finished arc follows the progress (0..100), with a label in the middle: the text
 * when one is set, else the progress in percent.
 */
public class DonutProgress extends View {
    private static final int finishedColor = Color.rgb(66, 145, 241);
    private static final int unfinishedColor = Color.rgb(204, 204, 204);
    private static final int textColor = Color.rgb(66, 145, 241);
    private static final int max = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final float strokeWidth;

    private int progress = 0;
    private String text;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp converted to pixels, used both as the ring's stroke and as the inset of the oval it
        // is drawn on.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setProgress(int progress) {
        // Clamped into 0..max: -5 becomes 0 and 150 becomes 100, so the arc never sweeps past a
        // full circle.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    /**
     * null shows the progress in percent.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = strokeWidth / 2;
        // A stroke is centred on its path, so the oval is inset by half the stroke on each side;
        // without it the outer half of the ring would be cut off at the view's edges.
        ringRect.set(half, half, getWidth() - half, getHeight() - half);
        ringPaint.setColor(unfinishedColor);
        canvas.drawOval(ringRect, ringPaint);
        ringPaint.setColor(finishedColor);
        // -90 degrees is twelve o'clock; the sweep is 360 * progress / 100, so progress 25 draws
        // 90 degrees, a quarter ring.
        canvas.drawArc(ringRect, -90, 360f * progress / max, false, ringPaint);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyphs' middle sits on the vertical centre.
        float y = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text != null ? text : progress + "%", getWidth() / 2, y, textPaint);
    }
}

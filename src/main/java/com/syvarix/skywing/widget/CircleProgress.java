/*
 * Draws a horizontal progress bar as two rounded rectangles: a full-size background, and a bar
 * whose width is progress divided by max times the view width. Centered text (prefix + progress +
 * suffix) is drawn over them. Colors, text, max and progress are read from XML attributes at
 * construction and kept across state save and restore. Every setter calls invalidate, which
 * rebuilds the text paint from the current fields and then redraws, so a new text color or size
 * takes effect on the next draw.
 */
package com.syvarix.skywing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.syvarix.skywing.R;
import com.syvarix.skywing.util.CommonUtil;

public class CircleProgress extends View {
    /**
     * Sentinel for "no progress value": when progress equals it, getDrawText returns drawText. It
     * is also the default text color, and as an ARGB int -1 is opaque white.
     */
    private final int noValue = -1;

    private static final int defaultFinishedColor = Color.rgb(48,155,243);
    private static final int defaultUnfinishedColor = Color.rgb(230, 230, 230);

    private final float defaultTextSize;
    private final int defaultMax = 100;
    /**
     * 100 dp converted to pixels in the constructor; returned as both the suggested minimum width
     * and the suggested minimum height.
     */
    private final int suggestedMinSize;

    private Paint progressPaint;
    private Paint textPaint;
    /**
     * Set in onMeasure to the full width and height from the measure specs, and filled as the
     * background in onDraw.
     */
    private RectF measuredRect = new RectF();
    /**
     * Reused on every draw to hold the bar bounds, so onDraw allocates no rectangle.
     */
    private RectF progressRect = new RectF();

    private int textColor;
    private float textSize;

    /**
     * May be negative; setProgress wraps any value above max, so only values from max downward are
     * stored.
     */
    private int progress = 0;


    private int max;
    private int finishedColor;
    private int unfinishedColor;

    private String prefixText = "";
    private String suffixText = "%";
    /**
     * Shown only while progress equals noValue; otherwise the text is built from prefix, progress
     * and suffix.
     */
    private String drawText = "";

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must exist before loadAttributes runs, because setMax and setProgress call invalidate,
        // which reaches initPaints and calls progressPaint.setAntiAlias.
        progressPaint = new Paint();
        // Computed before the attributes are loaded, because loadAttributes uses defaultTextSize
        // as its fallback.
        defaultTextSize = CommonUtil.spToPx(getResources(), 18);
        suggestedMinSize = (int)CommonUtil.dpToPx(getResources(), 100);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyleAttr, 0);
        loadAttributes(attributes);
        attributes.recycle();

        initPaints();
    }

    /**
     * Runs on every invalidate. A new TextPaint is built each time from the current textColor and
     * textSize. progressPaint is kept, and onDraw sets its color before each use.
     */
    protected void initPaints() {
        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        progressPaint.setAntiAlias(true);
    }

    protected void loadAttributes(TypedArray attributes) {
        // Indices into R.styleable.CircleProgress
        finishedColor = attributes.getColor(R.styleable.CircleProgress_cp_finished_color, defaultFinishedColor);
        unfinishedColor = attributes.getColor(R.styleable.CircleProgress_cp_unfinished_color, defaultUnfinishedColor);

        textColor = attributes.getColor(R.styleable.CircleProgress_cp_text_color, noValue);
        textSize = attributes.getDimension(R.styleable.CircleProgress_cp_text_size, defaultTextSize);

        // setMax comes before setProgress so the wrap in setProgress uses the loaded max. setMax
        // ignores a cp_max of zero or less.
        setMax(attributes.getInt(R.styleable.CircleProgress_cp_max, defaultMax));
        setProgress(attributes.getInt(R.styleable.CircleProgress_cp_progress, 0));

        // The prefix and suffix are replaced only when the attribute is present, so the defaults
        // "" and "%" otherwise remain.
        if (attributes.getString(R.styleable.CircleProgress_cp_prefix_text) != null) {
            setPrefixText(attributes.getString(R.styleable.CircleProgress_cp_prefix_text));
        }
        if (attributes.getString(R.styleable.CircleProgress_cp_suffix_text) != null) {
            setSuffixText(attributes.getString(R.styleable.CircleProgress_cp_suffix_text));
        }
    }

    /**
     * With the default prefix and suffix, progress 42 gives "42%". Progress -1 returns drawText as
     * is.
     */
    public String getDrawText() {
        int progress = getProgress();
        return progress == noValue ? drawText : getPrefixText() + progress + getSuffixText();
    }

    public int getFinishedColor()    { return finishedColor;           }
    public int getMax()              { return max;                     }
    public String getPrefixText()    { return prefixText;              }
    public int getProgress()         { return progress;                }
    /**
     * Float division: progress 25 with max 100 gives 0.25.
     */
    public float getProgressPercentage() { return ((float) getProgress() / getMax()); }
    public String getSuffixText()    { return suffixText;              }
    @Override
    protected int getSuggestedMinimumHeight() { return suggestedMinSize; }
    @Override
    protected int getSuggestedMinimumWidth() { return suggestedMinSize; }
    public int getTextColor()        { return textColor;               }
    public float getTextSize()       { return textSize;                }
    public int getUnfinishedColor()  { return unfinishedColor;         }

    @Override
    public void invalidate() {
        initPaints();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();       // 总高度
        float progressLength = (float)getProgress() / getMax() * height;  // 进度线总长度
        float radius = getWidth()/2f;      // 半径

        float theta = (float) (Math.acos((radius - progressLength) / radius) * 180 / Math.PI);

        float   startAngle = 90 + theta;
        float   sweepAngle = 360 - theta * 2;

        // Outside 0..99 (no progress to show) the two colors change places.
        boolean running = getProgress() >= 0 && getProgress() < 100;
        //  画灌装部分
        progressPaint.setColor(running ? getUnfinishedColor() : getFinishedColor());
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);
        // The background fills measuredRect with corner radii 30 by 35, in the color chosen by the
        // running test.
        canvas.drawRoundRect(measuredRect, 30, 35, progressPaint);

        canvas.save();

        // The bar always takes the color the background did not: while running, the finished color
        // lies over the unfinished one.
        progressPaint.setColor(running ? getFinishedColor() : getUnfinishedColor());
        int progress = this.getProgress();
        int bottom = this.getHeight();
        int top = 0;

        // A small raw progress value insets the bar from the top and bottom. For example, progress
        // 3 gives top 15 and bottom height-15, progress 7 gives 10, progress 12 gives 5, and from
        // 15 up the bar spans the full height.
        if (progress < 5) {
            bottom -= 15;
            top = 15;
        } else if (progress < 10) {
            bottom -= 10;
            top = 10;
        } else if (progress < 15) {
            bottom -= 5;
            top = 5;
        }
        // Bar right edge = progress/max × width. For example, width 300 with progress 40 of 100
        // gives 120; progress equal to max fills the width.
        progressRect.set(0, top, ((float)this.getProgress() / getMax()) * this.getWidth(), bottom);
        canvas.drawRoundRect(progressRect, 30, 25, progressPaint);
        canvas.restore();

        String text = getDrawText();
        Log.d("CirclProgress", "text=" + text);
        if (!TextUtils.isEmpty(text)) {
            // ascent is negative, so the y of (height - (descent + ascent)) / 2 centers the glyphs
            // vertically. For example, ascent -40 and descent 10 on height 200 give a baseline at
            // 115.
            float textHeight = textPaint.descent() + textPaint.ascent();
            canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2.0f, (getHeight() - textHeight) / 2.0f, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size part of each spec is kept for the background rectangle.
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);
        measuredRect.set(0,0, width, height);

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            // The colors and size are set before initPaints so that the rebuilt text paint uses
            // the restored values.
            textColor = bundle.getInt("text_color");
            textSize = bundle.getFloat("text_size");
            finishedColor = bundle.getInt("finished_stroke_color");
            unfinishedColor = bundle.getInt("unfinished_stroke_color");
            initPaints();
            // Max is restored before progress so the wrap in setProgress works against the
            // restored max.
            setMax(bundle.getInt("max"));
            setProgress(bundle.getInt("progress"));
            // Assigned directly, without invalidate. The redraw already scheduled by setProgress
            // reads them.
            prefixText = bundle.getString("prefix");
            suffixText = bundle.getString("suffix");
            // The superclass state is stored nested under "saved_instance" and handed back
            // unwrapped.
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // These keys must match the ones read in onRestoreInstanceState.
        Bundle bundle = new Bundle();

        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putInt("text_color", getTextColor());
        bundle.putFloat("text_size", getTextSize());
        bundle.putInt("finished_stroke_color", getFinishedColor());
        bundle.putInt("unfinished_stroke_color", getUnfinishedColor());
        bundle.putInt("max", getMax());
        bundle.putInt("progress", getProgress());
        bundle.putString("suffix", getSuffixText());
        bundle.putString("prefix", getPrefixText());
        return bundle;
    }

    /**
     * No invalidate here, so the new text appears only at the next redraw.
     */
    public void setDrawText(String text) {this.drawText = text;}
    public void setFinishedColor(int finishedColor) {
        this.finishedColor = finishedColor;
        invalidate();
    }
    public void setMax(int max) {
        // A max of zero or less is ignored and the previous max is kept.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }
    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText;
        invalidate();
    }
    public void setProgress(int progress) {
        this.progress = progress;
        // Values above max wrap: with max 100, 250 becomes 50 and 200 becomes 0, while exactly 100
        // stays 100.
        if(this.progress > getMax()) {
            this.progress %= getMax();
        }
        invalidate();
    }
    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText;
        invalidate();
    }
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }
    public void setUnfinishedColor(int unfinishedColor) {
        this.unfinishedColor = unfinishedColor;
        invalidate();
    }
}

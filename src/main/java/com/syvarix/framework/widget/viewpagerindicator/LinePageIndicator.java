/*
 * Draws one short horizontal line per page of a ViewPager, centred in the view, with the current
 * page's line marked. setViewPager registers the view as the pager's page listener and the page
 * count comes from its adapter; onMeasure sizes the view from that count, onDraw lays the lines
 * out, and onPageSelected moves the mark and redraws.
 */
package com.syvarix.framework.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A short line per page of the ViewPager, centred; the current page's line is drawn in the accent
 * colour, the others in grey.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintUnselected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mLineWidth;
    private final float mGapWidth;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Line length, gap and stroke are given in dp and turned into pixels here; with density 2
        // a line is 24 px, a gap 8 px and the stroke 6 px.
        float density = getResources().getDisplayMetrics().density;
        mLineWidth = 12 * density;
        mGapWidth = 4 * density;
        mPaintUnselected.setStrokeWidth(3 * density);
        mPaintUnselected.setColor(0xFFBDBDBD);
        mPaintSelected.setStrokeWidth(3 * density);
        mPaintSelected.setColor(0xFF1E88E5);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        // The new pager may have a different page count, so the width is measured again, not only
        // redrawn.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Count lines and one gap fewer: with 24 px lines, 8 px gaps and 3 pages that is 3*32-8 =
        // 88 px plus padding; with no pages max keeps it at 0 rather than -8.
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.max(0, getCount() * (mLineWidth + mGapWidth) - mGapWidth);
        int height = getPaddingTop() + getPaddingBottom() + (int) (3 * mPaintSelected.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float step = mLineWidth + mGapWidth;
        // The x where the row of lines is centred: in a 100 px view, 3 pages of step 32 give
        // (100-96+8)/2 = 6, so the lines span 6-30, 38-62 and 70-94.
        float x = (getWidth() - count * step + mGapWidth) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            canvas.drawLine(x, y, x + mLineWidth, y, i == mCurrentPage ? mPaintSelected : mPaintUnselected);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

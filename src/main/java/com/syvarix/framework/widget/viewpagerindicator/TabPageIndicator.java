/*
 * Shows a row of text tabs, one for each page of a ViewPager's adapter, and keeps the tab of the
 * shown page selected. setViewPager rebuilds the tabs and registers the view as the pager's page
 * listener. The pager's onPageSelected then drives selectTab, which marks the tab and scrolls to
 * it, while a tab click goes back to the pager through setCurrentItem. Every page event is also
 * passed on to the optional listener set with setOnPageChangeListener.
 */
package com.syvarix.framework.widget.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of the ViewPager, titled by the adapter's getPageTitle. A tab click shows its
 * page; a click on the tab already shown goes to the OnTabReselectedListener. The selected tab is
 * drawn bold in the accent colour.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    /**
     * A ColorStateList takes the first entry whose states match, so the selected state comes
     * first; the empty set after it matches any tab.
     */
    private static final ColorStateList TAB_TEXT = new ColorStateList(
            new int[][] { { android.R.attr.state_selected }, {} }, new int[] { 0xFF1E88E5, 0xFF616161 });

    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private OnTabReselectedListener mTabReselectedListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTabReselectedListener(OnTabReselectedListener listener) {
        mTabReselectedListener = listener;
    }

    /**
     * Gets every page change the indicator gets from the ViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager view) {
        // Unhooks the previous pager so its page changes stop moving these tabs.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        // The tabs are rebuilt from scratch; a pager without an adapter leaves the row empty.
        mTabLayout.removeAllViews();
        PagerAdapter adapter = view.getAdapter();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(TAB_TEXT);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 has the LinearLayout share its width among the tabs by equal
            // weight.
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        selectTab(view.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            if (i == position) {
                // Scrolls so the tab is centred: in a 300 px view, a 100 px tab at left 400 gives
                // 400-(300-100)/2 = 300, which puts it at 100-200 on screen; the scroll view
                // clamps the value at either end.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        }
    }

    @Override
    public void onClick(View tab) {
        int position = mTabLayout.indexOfChild(tab);
        // Read before setCurrentItem, which changes the current item, so a click on the tab
        // already shown can be told apart and sent to the reselect listener.
        int old = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(position);
        if (old == position && mTabReselectedListener != null) {
            mTabReselectedListener.onTabReselected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

package com.syvarix.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Passes every constructor argument through to GridView; the two-argument one serves layout inflation.
 */
public class GridListView extends GridView {

    public GridListView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public GridListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
}

package com.syvarix.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Exposes only the three-argument GridView constructor, passing every argument through.
 */
public class GridListView extends GridView {

    public GridListView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }
}

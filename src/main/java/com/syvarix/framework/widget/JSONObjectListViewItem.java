/*
 * Row holder that JSONArrayAdapter fills by passing the JSONObject at each position.
 */
package com.syvarix.framework.widget;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.injector.AutoInjectViewHolder;

public abstract class JSONObjectListViewItem extends AutoInjectViewHolder {
    
    public abstract void setViews(JSONObject data);
}

/*
 * Generic row holder whose setViews fills its views from one typed item.
 */
package com.syvarix.framework.widget;

import com.syvarix.framework.injector.AutoInjectViewHolder;

public abstract class ListCellView<T> extends AutoInjectViewHolder {
    
    public abstract void setViews(T data);
}

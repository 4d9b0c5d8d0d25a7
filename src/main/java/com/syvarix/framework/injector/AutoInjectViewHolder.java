/*
 * Builds a standalone view from a layout resource and fills the subclass's annotated fields with
 * its child views, for layouts that are not an activity's content view. create runs the steps in a
 * fixed order: store the context, inflate the layout named by the class's LayoutInjector, look up
 * each ViewInjector field inside that view, then tag the view with the holder. getConvertView
 * returns null until create has run.
 */
package com.syvarix.framework.injector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;

/**
 * <大量的view需要注入场景,能映射引用非整个activity的布局文件>
 * 
 */
public abstract class AutoInjectViewHolder {

    private View convertView;
    protected Context context;

    private void injectLayout(Context context) throws Injector.InjectException {
        LayoutInjector layoutinjector = this.getClass().getAnnotation(
                LayoutInjector.class);
        if (layoutinjector != null && layoutinjector.id() != -1) {
            convertView = LayoutInflater.from(context).inflate(layoutinjector.id(), null);
        } else {
            throw new Injector.InjectException("注入布局文件时,布局资源不存在");
        }
    }

    private void injectView() throws Injector.InjectException {
        // Only fields declared on the concrete subclass are scanned, so annotated fields in a
        // superclass stay unset.
        Field[] fields = this.getClass().getDeclaredFields();
        View v = null;
        try {
            for (Field field : fields) {
                if (field.isAnnotationPresent(ViewInjector.class)) {
                    ViewInjector annotation = field
                            .getAnnotation(ViewInjector.class);
                    field.setAccessible(true);
                    v = convertView.findViewById(annotation.id());
                    field.set(this, v);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new Injector.InjectException(e);
        } catch (IllegalAccessException e) {
            throw new Injector.InjectException(e);
        }
    }

    public void create(Context context) throws Injector.InjectException {
        this.context = context;
        injectLayout(context);
        injectView();
        // Tagging lets code that holds only the view get the holder back with getTag.
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }
}

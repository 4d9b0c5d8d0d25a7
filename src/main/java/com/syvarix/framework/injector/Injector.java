/*
 * Sets up an activity from annotations and naming conventions: it picks and sets the content
 * layout, binds annotated fields to views, and copies Intent extras into annotated fields. inject
 * runs these steps in that order because view lookup needs the content view to be set first. One
 * shared instance keeps the Context from the first getInstance call. It also caches the reflected
 * R.layout class and its fields, which are used only when an activity has no usable LayoutInjector
 * id. Failures surface as InjectException.
 */
package com.syvarix.framework.injector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;

/**
 * <注入>
 * 
 */
public class Injector {
    /**
     * Activity的后缀
     */
    private static final String ACTIVITY_SUFFIX = "Activity";
    private Context ctx;
    /**
     * Created once, so later getInstance calls ignore their Context argument.
     */
    private static Injector instance;
    /**
     * Both caches are filled on the first name lookup and reused for every later one.
     */
    private Class<?> r_layout_class;
    private Field[] r_layout_fields;

    private Injector(Context ctx) {
        this.ctx = ctx;
    }

    public static Injector getInstance(Context ctx) {
        if (instance == null) {
            instance = new Injector(ctx);
        }
        return instance;
    }

    /**
     * 通过名称查找布局文件的资源ID
     * 
     * @param name
     *            布局文件名称 不带（.xml后缀）
     * @return 布局文件的ID
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    private int getLayoutIDByName(String name) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        // Builds "<package>.R" and "<package>.R$layout" from the stored Context's package name and
        // finds the nested class by comparing binary names.
        if (r_layout_class == null) {
            // 获取R文件的所有类
            String R_class_name = ctx.getPackageName() + ".R";
            String R_layout_class_name = R_class_name + "$layout";
            Class<?> r_class = Class.forName(R_class_name);

            Class<?>[] classArr = r_class.getDeclaredClasses();
            for (Class<?> c : classArr) {
                if (c.getName().equalsIgnoreCase(R_layout_class_name)) {
                    r_layout_class = c;// 获取并缓存layout布局文件的信息
                    break;
                }
            }
        }
        if (r_layout_fields == null) {
            r_layout_fields = r_layout_class.getDeclaredFields();
        }
        for (Field f : r_layout_fields) {
            if (f.getName().equalsIgnoreCase(name)) {
                // R.layout fields are static, so the object argument is ignored; the match ignores
                // case, so "Main" finds a field named "main".
                return f.getInt(r_layout_class);
            }
        }
        Log.d("Injector", "name=" + name + ":r_layout_class="
                + r_layout_class);
        // Reached when no field name matches; the caller wraps this into InjectException.
        throw new NoSuchFieldException();
    }

    /**
     * 注入<br>
     * <br>
     * 依次注入布局文件、控件和Intent参数，注入布局文件一定要在注入控件之前<br>
     * 布局文件注入约定：<br>
     * 未标注LayoutInjector时，布局文件的名字为Activity类名（如：MyActivity）去除掉Activity后缀（My），
     * 查找时忽略大小写<br>
     * 如果名字不在约定布局范围之内则需要标注<br>
     * 如：<br>
     * &#64;LayoutInjector(id=R.layout.xxx)<br>
     * class MainActivity extends Activity{ }<br>
     * 
     * @param activity
     *            要注入的activity
     * @throws InjectException
     */
    public void inject(Activity activity) throws InjectException {
        injectLayout(activity);
        injectView(activity);
        injectIntent(activity);
    }

    /**
     * 注入Intent参数
     * 
     * @param activity
     * @throws InjectException
     */
    public void injectIntent(Activity activity) throws InjectException {
        Intent intent = activity.getIntent();
        Bundle b = intent.getExtras();
        // No extras means nothing to copy, so the fields keep their current values.
        if (b == null) {
            return;
        }
        // Only fields declared on the activity's own class are scanned, not those of its
        // superclasses.
        Field[] fields = activity.getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                if (field.isAnnotationPresent(IntentInjector.class)) {
                    IntentInjector annotation = field
                            .getAnnotation(IntentInjector.class);
                    String key = annotation.key();
                    // Keys absent from the extras leave the field untouched; a value whose type
                    // does not fit the field throws IllegalArgumentException, which is rethrown as
                    // InjectException.
                    if (b.containsKey(key)) {
                        Object value = b.get(key);
                        field.setAccessible(true);
                        field.set(activity, value);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new InjectException(e);
        } catch (IllegalAccessException e) {
            throw new InjectException(e);
        }
    }

    public void injectLayout(Activity activity) throws InjectException {
        LayoutInjector layoutinjector = activity.getClass().getAnnotation(
                LayoutInjector.class);
        // An explicit id wins; the default -1 means no id was given and falls through to the name
        // convention.
        if (layoutinjector != null && layoutinjector.id() != -1) {
            activity.setContentView(layoutinjector.id());
        } else {
            String acName = activity.getClass().getSimpleName();
            try {
                // 去除掉名称后缀 《Activity》
                if (acName.indexOf(ACTIVITY_SUFFIX) != -1) {
                    // replace removes every occurrence, so "MainActivity" becomes "Main" and
                    // "ActivityListActivity" becomes "List".
                    acName = acName.replace(ACTIVITY_SUFFIX, "");
                }
                // 获取其对应在R文件的ID
                int id = this.getLayoutIDByName(acName);
                if (id != -1) {
                    activity.setContentView(id);
                } else {
                    throw new InjectException("注入布局文件时id=-1,查找布局文件失败");
                }
            } catch (Exception e) {
                // Every failure in the lookup, including the id check above, ends up wrapped here
                // with the same message.
                throw new InjectException("注入布局文件时,查找布局文件失败", e);
            }
        }
    }

    public void injectView(Activity activity) throws InjectException {
        Field[] fields = activity.getClass().getDeclaredFields();
        // Click listeners are attached only when the activity itself implements
        // View.OnClickListener.
        boolean canClick = View.OnClickListener.class.isAssignableFrom(activity
                .getClass());
        try {
            for (Field field : fields) {
                if (field.isAnnotationPresent(ViewInjector.class)) {
                    ViewInjector annotation = field
                            .getAnnotation(ViewInjector.class);
                    field.setAccessible(true);
                    View v = activity.findViewById(annotation.id());
                    // The field is assigned even when no view matches, which leaves it null and
                    // logs the field.
                    field.set(activity, v);
                    if (v == null) {
                        Log.e("Injector", "field=" + field);
                    }
                    if (v != null && canClick && annotation.click()) {
                        v.setOnClickListener((View.OnClickListener) activity);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw new InjectException(e);
        } catch (IllegalAccessException e) {
            throw new InjectException(e);
        }
    }

    /**
     * <Injetor Exception>
     * 
     */
    public static class InjectException extends Exception {
        private static final long serialVersionUID = 1L;

        public InjectException(String message) {
            super(message);
        }

        public InjectException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InjectException(Throwable throwable) {
            super(throwable);
        }

    }
}

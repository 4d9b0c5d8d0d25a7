package com.syvarix.framework.injector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 指定布局文件的ID <类上注解>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface LayoutInjector {
    /**
     * 
     * @return layout file id
     */
    int id() default -1;
}

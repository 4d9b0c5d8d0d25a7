package com.syvarix.framework.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定view的id <字段上注解>
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInjector {
    /**
     * 
     * @return the id value
     */
    int id() default -1;

    /**
     * 是否监听点击事件，如果表示事件，指定该参数为true
     * 
     * @return boolean
     */
    boolean click() default false;
}

package com.syvarix.framework.injector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 获取Activity传递过来的Intent值 <字段上注解>
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntentInjector {
    /**
     * 
     * @return the string value
     */
    String key() default "";
}

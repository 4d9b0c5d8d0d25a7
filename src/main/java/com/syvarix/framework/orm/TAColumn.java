package com.syvarix.framework.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * <数据表列标注>字段的标注，标明数据库
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TAColumn {

    /**
     * 字段映射名称
     */
    String name() default "";

    /**
     * 字段默认值
     */
    String defaultValue() default "";

}

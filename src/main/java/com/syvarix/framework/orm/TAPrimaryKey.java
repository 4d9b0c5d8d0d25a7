package com.syvarix.framework.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <主键标注> Without it a field named _id or id is the key.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TAPrimaryKey {

	/**
	 * The database supplies the value on insert.
	 */
	boolean autoIncrement() default false;
}

package com.syvarix.framework.orm;

import java.util.HashMap;

/**
 * <一行查询结果> column name to value.
 */
public class TAHashMap<T> extends HashMap<String, T> {
	private static final long serialVersionUID = 1L;
}

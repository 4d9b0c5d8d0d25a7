/*
 * Checked exception for database operation failures, with an optional message.
 */
package com.syvarix.framework.orm;

/**
 * <数据库操作异常>
 * 
 */
public class TADBException extends Exception {
	private static final long serialVersionUID = 1L;

	public TADBException() {
	}

	public TADBException(String detailMessage) {
		super(detailMessage);
	}

}

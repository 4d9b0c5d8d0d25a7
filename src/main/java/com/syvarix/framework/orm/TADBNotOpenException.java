/*
 * Checked exception with an optional detail message; like the other database exceptions here, it
 * extends Exception directly.
 */
package com.syvarix.framework.orm;

/**
 * <数据库未处于可写或可读状态>
 * 
 */
public class TADBNotOpenException extends Exception {
    private static final long serialVersionUID = 1L;

    public TADBNotOpenException() {
    }

    public TADBNotOpenException(String detailMessage) {
        super(detailMessage);
    }
}

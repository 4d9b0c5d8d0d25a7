/*
 * Checked exception about a database field, with an optional message; it extends Exception, not
 * TADBException.
 */
package com.syvarix.framework.orm;

/**
 * <数据库字段非空值存在>
 * 
 */
public class TADBFieldException extends Exception {
    private static final long serialVersionUID = -6328047121656335941L;

    public TADBFieldException() {
    }

    public TADBFieldException(String detailMessage) {
        super(detailMessage);
    }

}

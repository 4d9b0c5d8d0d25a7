/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.syvarix.framework.http;

public class FileAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileAlreadyExistException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception that carries a message and the cause it wraps.
 */
package com.garvalio.framework.exception;

public class BusinessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}

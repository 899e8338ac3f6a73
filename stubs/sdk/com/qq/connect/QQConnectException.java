package com.qq.connect;

/**
 * Stand-in for the QQ Connect SDK (not served by Maven Central in the version this code calls):
 * a failure to reach QQ Connect or an answer it did not expect.
 */
public class QQConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public QQConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}

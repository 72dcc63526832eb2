package com.eg.monitoragent;

/**
 * HTTP status codes that mark a transaction as an error: client and server errors (4xx, 5xx).
 */
public final class ErrorStatusChecker {

	private ErrorStatusChecker() {
	}

	/**
	 * 400 through 599 count; 399 and 600 do not.
	 */
	public static boolean isErrorStatus(int statusCode) {
		return statusCode >= 400 && statusCode < 600;
	}
}

/*
 * Unchecked exception type with only the default constructor and no state.
 */
package com.eg.jvmmonitor;

public class CollectorException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

/*
 * Unchecked exception type with only the default constructor and no state.
 */
package com.eg.jvmmonitor;

public class MetricInitException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

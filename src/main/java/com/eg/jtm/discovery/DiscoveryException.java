/*
 * Unchecked exception type with only the default constructor and no state.
 */
package com.eg.jtm.discovery;

public class DiscoveryException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

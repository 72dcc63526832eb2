/*
 * Unchecked exception with only the implicit no-argument constructor, so no message or cause.
 */
package com.eg.agent.adapter;

public class HttpServletAdapterException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

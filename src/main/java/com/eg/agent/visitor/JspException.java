/*
 * Unchecked exception type with only the default constructor and no state.
 */
package com.eg.agent.visitor;

public class JspException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

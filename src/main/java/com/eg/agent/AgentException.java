/*
 * Unchecked exception carrying nothing beyond its serialVersionUID.
 */
package com.eg.agent;

public class AgentException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

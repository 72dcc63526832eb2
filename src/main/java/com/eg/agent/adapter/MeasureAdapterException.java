package com.eg.agent.adapter;

/**
 * Unchecked and without state: a handler can tell it apart only by its type.
 */
public class MeasureAdapterException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

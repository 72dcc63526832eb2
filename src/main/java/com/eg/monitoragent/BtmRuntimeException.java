/*
 * Unchecked exception carrying no message or cause, only a default constructor.
 */
package com.eg.monitoragent;

public class BtmRuntimeException extends RuntimeException {
}

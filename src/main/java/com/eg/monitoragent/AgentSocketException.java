/*
 * Unchecked exception type that has only the default constructor.
 */
package com.eg.monitoragent;

public class AgentSocketException extends RuntimeException {
}

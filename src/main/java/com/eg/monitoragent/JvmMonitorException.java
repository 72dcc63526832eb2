/*
 * Unchecked exception with no members of its own; throwers need not declare it.
 */
package com.eg.monitoragent;

public class JvmMonitorException extends RuntimeException {
}

/*
 * Unchecked exception with only the implicit constructor; methods need not declare it.
 */
package com.eg.monitoragent;

public class PoolException extends RuntimeException {
}

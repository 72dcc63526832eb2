/*
 * Unchecked exception; only the implicit no-argument constructor exists, so no message is set.
 */
package com.eg.monitoragent;

public class SlowStallException extends RuntimeException {
}

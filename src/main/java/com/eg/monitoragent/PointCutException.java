/*
 * Unchecked exception with no fields or constructors of its own beyond the default.
 */
package com.eg.monitoragent;

public class PointCutException extends RuntimeException {
}

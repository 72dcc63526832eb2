/*
 * Unchecked exception whose only constructor is the implicit one, so it has no message.
 */
package com.eg.monitoragent;

public class LogConfigException extends RuntimeException {
}

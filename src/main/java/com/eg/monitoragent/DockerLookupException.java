/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.eg.monitoragent;

public class DockerLookupException extends RuntimeException {
}

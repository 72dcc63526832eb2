/*
 * Unchecked exception with no added members; OffloadWorker catches it around configuration steps.
 */
package com.eg.monitoragent;

public class ConfigException extends RuntimeException {
}

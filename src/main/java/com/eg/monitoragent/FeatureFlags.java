package com.eg.monitoragent;

/**
 * STATUS_CODE_CHECK=true records the HTTP status of each transaction even when CAPTURE_ENABLED
 * is false.
 */
public final class FeatureFlags {

	private FeatureFlags() {
	}

	public static boolean isFeatureEnabled() {
		// Any value but "true", in any case, or no value, means off.
		return "true".equalsIgnoreCase(BtmConfig.getConfigProperty("STATUS_CODE_CHECK"));
	}
}

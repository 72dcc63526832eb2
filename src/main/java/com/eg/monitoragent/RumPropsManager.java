package com.eg.monitoragent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The <code>RumPropsManager</code> class holds the RUM related properties
 * Contains the logic to parse the '|' separated URLs list
 *
 */
public final class RumPropsManager {

	private static final String rumFlagKey = "RUMFLAG";
	private static boolean rumEnabled = false;

	private static final String rumScriptKey = "RUM_SCRIPT";
	/**
	 * Two leading spaces are kept before any configured script; "none" keeps just the spaces.
	 */
	private static String rumScript = "  ";

	private static final String excludeUrlKey = "Rum_Exclude_Url_Pattern";
	private static final String includeUrlKey = "Rum_Include_Url_Pattern";

	private static ArrayList<String> excludeUrlPatterns = new ArrayList<String>();
	private static ArrayList<String> includeUrlPatterns = new ArrayList<String>();

	private static final String btmFlagKey = "RUM_BTM_FLAG";
	private static boolean btmFlagEnabled = false;

	private RumPropsManager() {
		// private
	}

	/**
	 * loads the RUM properties from props file.
	 */
	static void load() {
		String rumFlag = BtmConfig.getConfigProperty(rumFlagKey);
		try {
			// RUM is enabled only for "true" and a server level of 2 or less; anything else, or an
			// error, disables it.
			if (rumFlag != null && rumFlag.length() > 0
					&& rumFlag.equalsIgnoreCase("true")
					&& (AgentSettings.getServerInfo().getLevel() <= 2 )) {
				rumEnabled = true;
				AgentLogger.logger.info("Assigned {} Value as {}", rumFlagKey,
						rumEnabled);
			} else {
				rumEnabled = false;
			}
		} catch (Exception e) {
			AgentLogger.logger
					.warn("Problem while getting value for {}, Assigning default value of \"false\" ", rumFlagKey);
			rumEnabled = false;
		}

		String btmFlag = BtmConfig.getConfigProperty(btmFlagKey);
		try {
			// A missing or empty value keeps the previous btmFlagEnabled rather than resetting it.
			if (btmFlag != null && btmFlag.length() > 0) {
				btmFlagEnabled = Boolean.parseBoolean(btmFlag);
				AgentLogger.logger.info("Assigned {} Value as {}", btmFlagKey,
						btmFlagEnabled);
			} 
		} catch (Exception e) {
			AgentLogger.logger
					.warn("Problem while getting value for {}, Assigning default value of \"false\" ", btmFlagKey);
		}

		String rumScriptValue = BtmConfig.getConfigProperty(rumScriptKey);
		// A null value or "none" leaves the previous script in place rather than resetting it.
		if (rumScriptValue != null
				&& !rumScriptValue.trim().equalsIgnoreCase("none")) {
			rumScript = "  " + rumScriptValue;
		}

		// Lists are replaced whole on each load, so removed patterns disappear on reload.
		excludeUrlPatterns = parseUrlPatterns(
				BtmConfig.getConfigProperty(excludeUrlKey),
				excludeUrlKey);

		includeUrlPatterns = parseUrlPatterns(
				BtmConfig.getConfigProperty(includeUrlKey), includeUrlKey);
	}

	/**
	 * helps to parse RUM URL String into a list of patterns
	 * 
	 * @param urlString
	 *            URL String from the props file
	 * @param propName property name for the URL List
	 * @return List of unique URL patterns
	 */
	private static ArrayList<String> parseUrlPatterns(String urlString, String propName) {
		AgentLogger.logger
				.debug("[RumPropsManager] UrlString for {} from props file : {}",
						propName, urlString);
		ArrayList<String> urlPatterns = new ArrayList<String>();
		try {
			// Null, empty or "none" yields an empty list, so nothing matches.
			if (urlString != null && urlString.length() > 0 
					&& !urlString.equalsIgnoreCase("none")) {
				Set<String> urlSet = new HashSet<String>();
				StringTokenizer st = new StringTokenizer(urlString, "|");
				String s;
				while (st.hasMoreTokens()) {
					s = st.nextToken();
					// StringTokenizer never returns empty tokens, but whitespace-only tokens
					// survive and become "".
					if (s != null && s.length() > 0) {
						urlSet.add(s.trim());
					}
				}
				urlPatterns = new ArrayList<String>(urlSet);
			}
			AgentLogger.logger.debug("[RumPropsManager] {} of URL's   : {} ",propName,
					urlPatterns);
		} catch (Exception e) {
			AgentLogger.logger.warn("Exception occured while parsing {} {} ", propName, e);
		}
		return urlPatterns;
	}

	/**
	 * checks whether the given URL matches the include URL List or not
	 * 
	 * @param url
	 *            URL to be validated
	 * @return true if the given URL matches any one of the include URL patterns.false otherwise
	 */
	public static boolean isIncludedUrl(String url) {
		try {
		return matchesAnyPattern(url, includeUrlPatterns);
		} catch (RumInitException rie) {
		}
		return false;
	}

	/**
	 * checks whether the given URL matches the exclude URL List or not
	 * 
	 * @param url
	 *            URL to be validated
	 * @return true if the given URL matches any one of the exclude URL patterns.false otherwise 
	 */
	public static boolean isExcludedUrl(String url) {
		try {
		return matchesAnyPattern(url, excludeUrlPatterns);
		} catch (RumInitException rie) {
		}
		return false;
	}

	/**
	 * checks whether the given URL matches the given URL List or not
	 * 
	 * @param url
	 *            URL to be validated
	 * @param urlPatterns
	 *            List of URL patterns that needs to be validated
	 * @return true if the given URL matches any one of the URL patterns.false otherwise 
	 */
	public static boolean matchesAnyPattern(String url,
			ArrayList<String> urlPatterns) {
		boolean matched = false;
		try {
			int len = urlPatterns.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					matched = UrlPatternMatcher.matches(url, urlPatterns.get(i));
					if (matched) {
						return matched;
					}
				}
			}
		} catch (Exception e) {
			AgentLogger.logger
					.warn("Exception occured while checking URL List : {} ", e);

		}
		return matched;
	}

	/**
	 * gives the RUM activation flag value from the props file
	 * 
	 * @return true to enable the RUM. false if it disabled.
	 */
	public static boolean isRumEnabled() {
		return rumEnabled;
	}

	/**
	 * gives the RUM script from the props file
	 * 
	 * @return RUM script
	 */
	public static String getRumScript() {
		return rumScript;
	}
	
	public static boolean isBtmFlagEnabled() {
		return btmFlagEnabled;
	}


}

/*
 * Checks three start-up rules: a props file must exist and be non-empty, validatePort returns a
 * message for a bad or busy port and null for a usable one, and URL patterns match with *
 * wildcards.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up checks of the props files and BTM_Port, and URL pattern matching. */
class StartupChecksTest {
	/**
	 * Fresh directory per test.
	 */
	@TempDir
	Path dir;

	@Test
	void connectionPropsFileMustExistAndHoldSomething() throws Exception {
		Path file = dir.resolve("btmOther.props");
		// Missing file, then empty file, fail; any content passes.
		assertFalse(AgentSettings.isValidPropsFile(file.toString()));
		Files.write(file, new byte[0]);
		assertFalse(AgentSettings.isValidPropsFile(file.toString()));
		Files.write(file, "BTM_Port=1".getBytes());
		assertTrue(AgentSettings.isValidPropsFile(file.toString()));
	}

	@Test
	void btmPortMustBeANumberThisJvmCanListenOn() throws Exception {
		assertTrue(UrlPatternMatcher.validatePort("x1").contains("not a valid port number"));
		assertTrue(UrlPatternMatcher.validatePort("0").contains("not a valid port number"));
		assertTrue(UrlPatternMatcher.validatePort("65536").contains("not a valid port number"));
		try (ServerSocket busy = new ServerSocket(0)) {
			// A leading space is still read as a port number: the answer is busy, not invalid.
			assertTrue(UrlPatternMatcher.validatePort(" " + busy.getLocalPort()).contains("cannot be used"));
		}
		int free;
		// Port 0 asks the OS for a free port, released when the socket closes, so validatePort
		// should accept it.
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}
		assertNull(UrlPatternMatcher.validatePort(String.valueOf(free)));
	}

	@Test
	void urlPatternsMatchWithWildcards() {
		assertTrue(UrlPatternMatcher.matches("/app/pay/7", "/app/pay/*"));
		// * can span several segments, here a/b.
		assertTrue(UrlPatternMatcher.matches("/app/a/b/list.do", "/app/*/list.do"));
		assertTrue(UrlPatternMatcher.matches("/app", "/app"));
		assertFalse(UrlPatternMatcher.matches("/app/pay", "/app/pay/*"));
		assertFalse(UrlPatternMatcher.matches("/app/x.dox", "*.do"));
		assertFalse(UrlPatternMatcher.matches("/ab", "/a*b*b"));
		// A null URI matches nothing, even *.
		assertFalse(UrlPatternMatcher.matches(null, "*"));
	}
}

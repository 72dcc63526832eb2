/*
 * Starts ShopApp with the agent's BtmServer on a chosen port, then runs StubPullClient once per
 * poll against that port. Polls first register URL patterns for two entities, then four requests
 * are made, and the next poll of each entity returns only the statistics gathered since its last
 * poll.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12: the stand-in collector polls the agent's BtmServer for the statistics per URL pattern. */
class PullIT {
	@TempDir
	Path dir;
	/**
	 * Set at the start of the test; poll reads it.
	 */
	private int btmPort;

	/**
	 * Each call starts a fresh StubPullClient process, waits for it to end and returns what it
	 * printed.
	 */
	private String poll(String... args) throws Exception {
		Path root = Paths.get(System.getProperty("config.dir", "../config")).toAbsolutePath().getParent();
		List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", root.resolve("stubs/target/eg-btm-stub-collector.jar").toString(), "com.eg.stubs.StubPullClient",
				"-port", "" + btmPort));
		cmd.addAll(Arrays.asList(args));
		return AgentRun.run(cmd.toArray(new String[0]));
	}

	private static void get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.getResponseCode();
		// Error responses such as /app/fail have an error stream; reading whichever exists lets
		// the request finish.
		InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
		in.readAllBytes();
		in.close();
	}

	@Test
	void pollReturnsCountsPerPatternSinceTheLastPoll() throws Exception {
		AgentRun run = new AgentRun(dir);
		btmPort = AgentStartIT.freePort();
		int appPort = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", "" + btmPort);
		run.set("btmOther.props", "BACKWARD_COMPATIBILITY_CHECK", "false");
		Process app = run.start(Arrays.asList(run.agentArg()), ShopApp.class.getName(), "" + appPort, "120");
		try {
			assertTrue(AgentRun.waitFor(60, () -> {
				try {
					return run.output().contains("APP READY");
				} catch (Exception e) {
					return false;
				}
			}), run.output());
			// The first poll of an entity asks for its initial config; after a -config poll the
			// flag turns false.
			String first = poll("-entity", "BusinessTransTest");
			assertTrue(first.contains("initialConfigRequired=true"), first);
			// An unknown tag is refused with the "Invalid Agent" reply.
			String refused = poll("-tag", "XYZ");
			assertTrue(refused.contains("REPLY Invalid Agent !!!!"), refused);
			assertTrue(poll("-entity", "BusinessTransTest", "-config", "/app/orders*").contains("initialConfigRequired=false"));
			// /app/pay* is registered under KBusinessTransTest, so /app/pay/7 is counted there,
			// not under BusinessTransTest.
			poll("-entity", "KBusinessTransTest", "-config", "/app/pay*");

			get(appPort, "/app/orders");
			get(appPort, "/app/orders?x=1");
			get(appPort, "/app/fail");
			get(appPort, "/app/pay/7");
			// Expected here: /app/orders with and without a query counted twice under
			// /app/orders*, /app/fail with one error, and no /app/pay; the field order inside a
			// record is not fixed, so both orders are accepted.
			String stats = poll("-entity", "BusinessTransTest", "-threshold", "DEFAULT=100,200");
			assertTrue(stats.matches("(?s).*\\{[^{]*urlPattern=/app/orders\\*[^}]*}.*"), stats);
			assertTrue(stats.matches("(?s).*count=2[^}]*urlPattern=/app/orders\\*.*")
					|| stats.matches("(?s).*urlPattern=/app/orders\\*[^}]*count=2.*"), stats);
			assertTrue(stats.matches("(?s).*errors=1[^}]*urlPattern=/app/fail.*")
					|| stats.matches("(?s).*urlPattern=/app/fail[^}]*errors=1.*"), stats);
			assertFalse(stats.contains("/app/pay"), stats);
			// Statistics cover only the time since the last poll, so a second poll right away is
			// empty.
			assertTrue(poll("-entity", "BusinessTransTest").contains("urlStats=[]"));
			String key = poll("-entity", "KBusinessTransTest");
			assertTrue(key.contains("urlPattern=/app/pay*"), key);
			// The -threshold sent along with the statistics poll is expected to show in the log.
			assertTrue(AgentRun.btmLog(run.logs).contains("Thresholds of BusinessTransTest are now {DEFAULT="));
		} finally {
			app.destroyForcibly();
		}
	}
}

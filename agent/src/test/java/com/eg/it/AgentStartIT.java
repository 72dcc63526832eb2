/*
 * Runs the sample application in a separate JVM through AgentRun, each test with its own copy of
 * the config folder under the temporary directory, and judges the agent by the console output file
 * and BTMLog.log. pullOnly prepares that copy; each test then edits props files before the start
 * or while the application runs. The cases are a -javaagent start with a live props change, a
 * missing custom.props, an out-of-range BTM_Port, and loading the agent into a running JVM with
 * the jar's attach command.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2-J5: the attach tool, the start with -javaagent, the props checks and the props reload. */
class AgentStartIT {
	@TempDir
	Path dir;

	/**
	 * Binding port 0 makes the system pick an unused port, which is read back and released when
	 * the socket closes.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * A successful loopback connect means something listens on the port; any IOException counts as
	 * not listening yet.
	 */
	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Turns the compatibility check off and gives BTM_Port a free port, so each test starts from a
	 * setup that lets the agent start.
	 */
	AgentRun pullOnly() throws IOException {
		AgentRun run = new AgentRun(dir);
		run.set("btmOther.props", "BACKWARD_COMPATIBILITY_CHECK", "false");
		run.set("btmOther.props", "BTM_Port", String.valueOf(freePort()));
		return run;
	}

	@Test
	void startsWithJavaagentAndAppliesAChangedProp() throws Exception {
		AgentRun run = pullOnly();
		int port = freePort();
		// pullOnly does not return its port, so a known one is set here; set replaces the earlier
		// BTM_Port line.
		run.set("btmOther.props", "BTM_Port", String.valueOf(port));
		run.set("btmLogging.props", "LOG_LEVEL", "DEBUG");
		Process app = run.startApp("120");
		try {
			assertTrue(AgentRun.waitFor(30, () -> listening(port)), "BTM_Port listens");
			assertTrue(run.output().contains("OK to start BTM"), run.output());
			// The first log check looks under btmlogs; the later one walks the whole logs folder.
			assertTrue(AgentRun.btmLog(run.logs.resolve("btmlogs")).contains("(BTM) Begins"));
			// Changed while the application runs; the new name is expected in the log within 90
			// seconds.
			run.set("config.props", "APPLICATION_NAME", "ShopReloaded");
			assertTrue(AgentRun.waitFor(90, () -> {
				try {
					return AgentRun.btmLog(run.logs).contains("assigned as : ShopReloaded");
				} catch (IOException e) {
					return false;
				}
			}), "config.props change applied");
		} finally {
			// Forced destroy in finally so a failed assertion does not leave the 120-second
			// application running.
			app.destroyForcibly();
		}
	}

	@Test
	void missingPropsFileKeepsTheAgentOut() throws Exception {
		AgentRun run = pullOnly();
		// With custom.props gone the agent prints the existence checks and never "OK to start
		// BTM"; the 3-second run is awaited before out.txt is read.
		Files.delete(run.props.resolve("custom.props"));
		Process app = run.startApp("3");
		app.waitFor();
		String out = run.output();
		assertTrue(out.contains("custom.props exists ? false") && out.contains("config.props exists ? true"), out);
		assertFalse(out.contains("OK to start BTM"));
	}

	@Test
	void invalidBtmPortStopsTheStart() throws Exception {
		AgentRun run = pullOnly();
		// 70000 is above the highest TCP port, 65535; with the check on, the start stops and the
		// log names the value.
		run.set("btmOther.props", "BTM_Port", "70000");
		run.set("btmOther.props", "BACKWARD_COMPATIBILITY_CHECK", "true");
		Process app = run.startApp("3");
		app.waitFor();
		assertFalse(run.output().contains("OK to start BTM"), run.output());
		assertTrue(AgentRun.btmLog(run.logs).contains("BTM_Port 70000 is not a valid port number"));
	}

	@Test
	void attachToolListsAndLoadsIntoARunningJvm() throws Exception {
		AgentRun run = pullOnly();
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Run without arguments the jar prints its usage line.
		assertTrue(AgentRun.run(java, "-jar", AgentRun.JAR).contains("Usage : java com.eg.agent.Agent [LIST] or [<<PID>>]"));
		// No -javaagent here, so the agent can only arrive through the attach command.
		Process app = run.start(Arrays.asList(), SampleApp.class.getName(), "60");
		try {
			String pid = String.valueOf(app.pid());
			assertTrue(AgentRun.waitFor(20, () -> {
				try {
					// LIST prints each JVM as its pid followed by "  -  "; polled until the new
					// JVM appears.
					return AgentRun.run(java, "-jar", AgentRun.JAR, "LIST").contains(pid + "  -  ");
				} catch (Exception e) {
					return false;
				}
			}), "LIST shows the JVM");
			// from a folder whose name has a space; a first attach that stops early does not block the next
			Path jar = Files.copy(Path.of(AgentRun.JAR), Files.createDirectories(dir.resolve("eg btm")).resolve("eg_btm.jar"));
			// This folder holds only config.props, so the first attach reports custom.props
			// missing and stops; the test waits for that message before the second attach with the
			// full folder.
			Path partial = Files.createDirectories(dir.resolve("partial"));
			Files.copy(run.props.resolve("config.props"), partial.resolve("config.props"));
			AgentRun.run(java, "-jar", jar.toString(), pid, "EG_PROPS_HOME=" + partial);
			assertTrue(AgentRun.waitFor(20, () -> TracingIT.out(run).contains("custom.props exists ? false")), run.output());
			String attach = AgentRun.run(java, "-jar", jar.toString(), pid, "EG_PROPS_HOME=" + run.props);
			assertTrue(attach.contains("is sent successfully"), attach);
			assertTrue(AgentRun.waitFor(30, () -> {
				try {
					// No EG_LOG_HOME is passed on attach, so BTMLog.log is searched under the
					// props folder.
					return run.output().contains("OK to start BTM") && !AgentRun.btmLog(run.props).isEmpty();
				} catch (IOException e) {
					return false;
				}
			}), run.output());
		} finally {
			app.destroyForcibly();
		}
	}
}

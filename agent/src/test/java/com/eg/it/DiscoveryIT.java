/*
 * Runs two agent JVMs side by side, each with its own config copy: DiscoveryApp with an embedded
 * Tomcat on a chosen port, and SampleApp with no server, where -Degbtm.instance.port supplies the
 * port once DISCOVERY_MAX_WAIT_TIME passes. Every check polls a JVM's BTMLog.log through log.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J14: an embedded Tomcat's HTTP port is discovered, the JVM is reported standalone, old log folders
 * go; without any MBean server, egbtm.instance.port gives the port once DISCOVERY_MAX_WAIT_TIME is over.
 */
class DiscoveryIT {
	@TempDir
	Path dir;

	@Test
	void discoversTheServerPortAndCleansOldLogFolders() throws Exception {
		AgentRun run = new AgentRun(dir);
		run.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		run.set("config.props", "LOG_FILE_CLEAN_UP", "true");
		// An eGBTM_1_1_1 folder dated eight days back (8 × 24 × 3600 × 1000 ms) with
		// LOG_FILE_CLEAN_UP on; it is expected gone after startup.
		File old = Files.createDirectories(run.logs.resolve("btmlogs/eGBTM_1_1_1")).toFile();
		old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		String port = String.valueOf(AgentStartIT.freePort());
		// plain lives in a sub-folder so its config and logs stay apart from run's.
		AgentRun plain = new AgentRun(Files.createDirectories(dir.resolve("plain")));
		plain.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		// A one-unit wait lets the JVM without a server fall back to the property port soon.
		plain.set("config.props", "DISCOVERY_MAX_WAIT_TIME", "1");
		Process app = run.start(Arrays.asList(run.agentArg()), DiscoveryApp.class.getName(), port, "60");
		Process noServer = plain.start(Arrays.asList(plain.agentArg(), "-Degbtm.instance.port=8181"),
				SampleApp.class.getName(), "100");
		try {
			assertTrue(AgentRun.waitFor(45, () -> log(run).contains("connector ports [" + port + "]")), log(run));
			assertTrue(AgentRun.waitFor(5, () -> log(run).contains("startup discovery details")), log(run));
			// Keeps only the text after the first "startup discovery details", up to any second
			// one, so the checks look at that block.
			String details = log(run).split("startup discovery details")[1];
			assertTrue(details.contains("IS_STANDALONE=true") && details.contains("CONTAINER_PORT=" + port)
					&& details.contains("CONTAINER_PID=" + app.pid()), details);
			assertFalse(old.exists(), "an old log sub-folder is removed");
			assertTrue(AgentRun.waitFor(90, () -> log(plain).contains("Java_virtual_machine with ports [8181]")), log(plain));
		} finally {
			app.destroyForcibly();
			noServer.destroyForcibly();
		}
	}

	/**
	 * Any read failure gives "", so waitFor keeps polling instead of failing.
	 */
	private static String log(AgentRun run) {
		try {
			return AgentRun.btmLog(run.logs);
		} catch (Exception e) {
			return "";
		}
	}
}

package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11: the agent finds the stand-in collector, switches to offload, heartbeats and applies a pushed config. */
class OffloadIT {
	@TempDir
	Path dir;

	@Test
	void findsTheCollectorAndAppliesItsConfig() throws Exception {
		AgentRun run = new AgentRun(dir);
		int port = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		for (String[] kv : new String[][] { { "AGENT_PORT", "" + port }, { "AGENT_PORT_ORDER", "" + port },
				{ "COMPONENT_GUID", "GUID_IT" }, { "HEARTBEAT_INTERVAL_TIME", "1" }, { "TRANSMIT_WORKERS", "1" } }) {
			run.set("config.props", kv[0], kv[1]);
		}
		Path push = dir.resolve("push.props");
		Files.write(push, Arrays.asList("Entity=BusinessTransTest", "PropsValuesByOrder=APPLICATION_NAME",
				"Props.APPLICATION_NAME=Shop", "Threshold=BusinessTransTest", "Threshold.DEFAULT=100,500"));
		Path stubOut = dir.resolve("stub.txt");
		Path root = Paths.get(System.getProperty("config.dir", "../config")).toAbsolutePath().getParent();
		Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				new File(AgentRun.JAR).getAbsolutePath() + File.pathSeparator + root.resolve("stubs/target/eg-btm-stub-collector.jar"),
				"com.eg.stubs.StubCollector", "offload", "-port", "" + port, "-push", push.toString())
				.redirectErrorStream(true).redirectOutput(stubOut.toFile()).start();
		Process app = null;
		try {
			assertTrue(AgentRun.waitFor(20, () -> read(stubOut).contains("LISTENING")), read(stubOut));
			app = run.startApp("150");
			Path config = run.props.resolve("config.props");
			assertTrue(AgentRun.waitFor(40, () -> read(config).contains("PUSH_TO_AGENT_MODE=true")
					&& read(config).contains("BACKWARD_COMPATIBILITY_CHECK=false") && read(config).contains("AGENT_PORT=" + port)),
					read(stubOut));
			assertTrue(read(stubOut).contains("REPLY to 127.0.0.1"));
			assertTrue(AgentRun.waitFor(100, () -> read(stubOut).contains("ACK4BTM_!;-;!GUID_IT!;-;!APP_RENAME_OK!;-;!BTM_PROPS_OK!;-;!BTM_THRESH_OK!;-;!")),
					read(stubOut));
			assertTrue(read(stubOut).contains("String HeartBeatCheck!;-;!GUID_IT!;-;!NONE!;-;!true"), read(stubOut));
			assertTrue(read(config).contains("APPLICATION_NAME=Shop") && read(config).contains("PROPS_ORDER_BusinessTransTest=APPLICATION_NAME"));
			assertTrue(AgentRun.btmLog(run.logs).contains("Thresholds of BusinessTransTest are now {DEFAULT="));
			stub.destroy();
			Thread.sleep(3000);
			assertTrue(app.isAlive(), "the agent keeps running without the collector");
		} finally {
			stub.destroyForcibly();
			if (app != null) {
				app.destroyForcibly();
			}
		}
	}

	static String read(Path p) {
		try {
			return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}
}

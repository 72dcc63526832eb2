/*
 * Runs one StubCollector in offload mode and two ShopApp JVMs that both point AGENT_PORT at it:
 * run with a fixed GUID, JVM metrics, an IC measure and a pushed config and threshold, and disc
 * with no GUID of its own. The collector's output file, each config.props and each BTMLog.log are
 * polled in order: discovery and config rewrite, first transaction and acknowledgement,
 * DISCOVER_ME handling, a stricter pushed threshold, heartbeats, then the collector killed and a
 * second one started on the same port.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

/**
 * J11: the agent finds the stand-in collector, switches to offload, sends its transactions, heartbeats,
 * applies a pushed config and threshold, outlives the collector and resumes; a DISCOVER_ME agent gets its
 * GUID and reports its HTTP port (J14).
 */
class OffloadIT {
	@TempDir
	Path dir;

	@Test
	void offloadsToTheCollectorAndOutlivesIt() throws Exception {
		AgentRun run = new AgentRun(dir);
		AgentRun disc = new AgentRun(dir.resolve("disc"));
		// One collector port shared by both agents; each application gets its own web port.
		int port = AgentStartIT.freePort(), web = AgentStartIT.freePort(), discWeb = AgentStartIT.freePort();
		for (AgentRun r : new AgentRun[] { run, disc }) {
			r.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
			for (String[] kv : new String[][] { { "AGENT_PORT", "" + port }, { "AGENT_PORT_ORDER", "" + port }, { "TRANSMIT_WORKERS", "1" } }) {
				r.set("config.props", kv[0], kv[1]);
			}
		}
		// Only run gets a GUID; disc is expected to announce itself as DISCOVER_ME and receive
		// JVM_IT2, the stub's -guid value.
		run.set("config.props", "COMPONENT_GUID", "GUID_IT");
		run.set("config.props", "HEARTBEAT_INTERVAL_TIME", "1");
		// JVM metrics and an IC measure along with offload: the application must still start
		run.set("config.props", "JVM_METRIC_COLLECTION", "true");
		run.set("config.props", "JVM_TESTS", "JVMMemoryInfo,JVMThreadInfo");
		run.set("custom.props", "IC_MEASURES", "member");
		run.set("custom.props", "IC_MEASURE_member", "PARAM:member:START:APPEND:/app/*");
		Path push = dir.resolve("push.props");
		// The entity, ordered props and threshold the stub pushes; Threshold.DEFAULT starts at
		// 100,500.
		Files.write(push, Arrays.asList("Entity=BusinessTransTest", "PropsValuesByOrder=APPLICATION_NAME",
				"Props.APPLICATION_NAME=Shop", "Threshold=BusinessTransTest", "Threshold.DEFAULT=100,500"));
		Path stubOut = dir.resolve("stub.txt"), stub2Out = dir.resolve("stub2.txt");
		// stub2 stays null until the collector is replaced.
		Process stub = stub(port, stubOut, "-push", push.toString(), "-guid", "JVM_IT2"), stub2 = null;
		Process app = null, discApp = null;
		try {
			assertTrue(AgentRun.waitFor(20, () -> read(stubOut).contains("LISTENING")), read(stubOut));
			app = run.start(Arrays.asList(run.agentArg()), ShopApp.class.getName(), "" + web, "600");
			discApp = disc.start(Arrays.asList(disc.agentArg()), ShopApp.class.getName(), "" + discWeb, "600");
			Path config = run.props.resolve("config.props");
			// Once it finds the collector the agent is expected to rewrite its own config.props
			// with these three values.
			assertTrue(AgentRun.waitFor(40, () -> read(config).contains("PUSH_TO_AGENT_MODE=true")
					&& read(config).contains("BACKWARD_COMPATIBILITY_CHECK=false") && read(config).contains("AGENT_PORT=" + port)),
					read(stubOut));
			assertTrue(AgentRun.waitFor(30, () -> TracingIT.out(run).contains("APP READY")), TracingIT.out(run));
			String orders = "http://127.0.0.1:" + web + "/app/orders?member=gold";
			TracingIT.get(orders, null);
			// The acknowledgement carries the GUID and three OK markers, fields separated by
			// !;-;!.
			assertTrue(AgentRun.waitFor(30, () -> read(stubOut).contains("ACK4BTM_!;-;!GUID_IT!;-;!APP_RENAME_OK!;-;!BTM_PROPS_OK!;-;!BTM_THRESH_OK!;-;!")),
					read(stubOut));
			assertTrue(read(stubOut).contains("MethodInfo JvmGUID=GUID_IT NodeID=NONE appName=MyApp tierName=MyTier"), read(stubOut));
			assertTrue(read(stubOut).contains("BusinessContext=gold"), read(stubOut));
			assertTrue(read(config).contains("APPLICATION_NAME=Shop") && read(config).contains("PROPS_ORDER_BusinessTransTest=APPLICATION_NAME"));
			assertTrue(TracingIT.log(run).contains("Thresholds of BusinessTransTest are now {DEFAULT="));

			// DISCOVER_ME: a discovery pool sends the details, the GUID is kept, the port list follows
			assertTrue(AgentRun.waitFor(60, () -> read(stubOut).matches("(?s).*JvmGUID=JVM_IT2 NodeID=NONE appName=MyApp tierName=MyTier properties=\\{[^\\n]*"
					+ "CONTAINER_HTTP_HTTPS_PORT_LIST=\\[" + discWeb + "\\].*")), read(stubOut));
			// The discovery message goes out as DISCOVER_ME, the stub's reply names the discovered
			// component, and disc keeps JVM_IT2 in its config.props.
			assertTrue(read(stubOut).contains("HashMap {JvmGUID=DISCOVER_ME") && read(stubOut).contains(" COMPONENT_DISCOVERD_JVM_IT2"));
			assertTrue(read(disc.props.resolve("config.props")).contains("COMPONENT_GUID=JVM_IT2"));
			assertTrue(TracingIT.log(disc).contains("ThreadPoolManager is created with the mode of OFFLOAD_DISCOVERY"), TracingIT.log(disc));

			// a pushed threshold judges the next request
			assertFalse(read(stubOut).contains("isSlowURL=true"));
			// After this stricter threshold is acknowledged, the next orders request is expected
			// to be reported with isSlowURL=true, which DEFAULT=100,500 never produced.
			Files.write(push, Arrays.asList("Threshold=BusinessTransTest", "Threshold.DEFAULT=1,5000"));
			TracingIT.get(orders, null);
			// Waits for the new threshold's acknowledgement before the request, so the request is
			// judged by it.
			assertTrue(AgentRun.waitFor(30, () -> read(stubOut).contains("GUID_IT!;-;!BTM_THRESH_OK!;-;!")), read(stubOut));
			TracingIT.get(orders, null);
			assertTrue(AgentRun.waitFor(30, () -> read(stubOut).contains("isSlowURL=true")), read(stubOut));
			// HEARTBEAT_INTERVAL_TIME is 1, yet up to 70 seconds are allowed for the heartbeat
			// line.
			assertTrue(AgentRun.waitFor(70, () -> read(stubOut).contains("String HeartBeatCheck!;-;!GUID_IT!;-;!NONE!;-;!")), read(stubOut));

			// collector gone: data queues, the contact loop clears it past 500, sending resumes when it is back
			stub.destroy();
			// Waiting for the exit means the collector is gone before the requests start queueing.
			stub.waitFor();
			// 260 requests while no collector runs; the log is then expected to show the queue
			// reached its 500 limit.
			for (int i = 0; i < 260; i++) {
				TracingIT.get(orders, null);
			}
			assertTrue(AgentRun.waitFor(80, () -> TracingIT.log(run).contains("Queue size reached maximum threshold size of [500] while agent not reachable")),
					TracingIT.log(run));
			// Same port, no push options, so only the return of contact is tested.
			stub2 = stub(port, stub2Out);
			// PONG shows the agent found the new collector.
			assertTrue(AgentRun.waitFor(250, () -> read(stub2Out).contains("OFFLOAD - PONG")), read(stub2Out));
			TracingIT.get(orders, null);
			assertTrue(AgentRun.waitFor(90, () -> read(stub2Out).contains("MethodInfo JvmGUID=GUID_IT")), read(stub2Out));
			assertTrue(app.isAlive(), "the agent keeps running without the collector");
		} finally {
			// All four processes are forced down; those never started are null and skipped.
			for (Process p : new Process[] { stub, stub2, app, discApp }) {
				if (p != null) {
					p.destroyForcibly();
				}
			}
		}
	}

	/**
	 * java with the agent jar and the stub collector jar on the class path, offload mode, the
	 * port, then any extra options.
	 */
	private Process stub(int port, Path out, String... options) throws IOException {
		Path root = Paths.get(System.getProperty("config.dir", "../config")).toAbsolutePath().getParent();
		String cp = new File(AgentRun.JAR).getAbsolutePath() + File.pathSeparator + root.resolve("stubs/target/eg-btm-stub-collector.jar");
		java.util.List<String> cmd = new java.util.ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, "com.eg.stubs.StubCollector", "offload", "-port", "" + port));
		cmd.addAll(Arrays.asList(options));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	/**
	 * A missing file or read error gives "", so waitFor lambdas can call it without catching
	 * IOException.
	 */
	static String read(Path p) {
		try {
			return Files.exists(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}
}

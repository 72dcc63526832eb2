/*
 * Starts StubCollector in offload mode on a chosen port, points the agent's config.props at it
 * with all seven JVM metric tests enabled at frequency 5, then starts SampleApp with a -Dit.marker
 * property. The stub's output file is polled until every metric appears, and sample values are
 * checked against the application JVM. Finally JVMThreadInfo is turned off while the application
 * runs: after a props reload is logged, thread metrics must stop while memory metrics keep coming.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: JVM metrics of the application reach the stand-in collector; a metric turned off stops. */
class JvmMetricsIT {
	@TempDir
	Path dir;

	/**
	 * Counts literal occurrences: Pattern.quote disables regex meaning and limit -1 keeps trailing
	 * empty pieces, so "a{x{" split on "{" gives three pieces and a count of 2.
	 */
	private static int count(String text, String what) {
		return text.split(Pattern.quote(what), -1).length - 1;
	}

	@Test
	void metricsOfTheRunningJvmArriveUntilTurnedOff() throws Exception {
		AgentRun run = new AgentRun(dir);
		int port = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		String[] metrics = { "JVMThreadInfo", "JVMMemoryInfo", "JVMClassInfo", "JVMGarbageCollectionInfo",
				"JVMFileDescriptorInfo", "JVMSystemPropertiesInfo", "JVMCPUInfo" };
		for (String m : metrics) {
			run.set("config.props", m, "true");
			run.set("config.props", m + "Frequency", "5");
		}
		// Both agent port keys point at the stub's port; MBEAN_SERVER_ACCESS_DELAY_PERIOD is also
		// the key whose log line later marks each props load.
		for (String[] kv : new String[][] { { "AGENT_PORT", "" + port }, { "AGENT_PORT_ORDER", "" + port },
				{ "COMPONENT_GUID", "GUID_JVM" }, { "TRANSMIT_WORKERS", "1" }, { "JVM_TESTS", String.join(", ", metrics) },
				{ "JVM_METRIC_COLLECTION", "true" }, { "MBEAN_SERVER_ACCESS_DELAY_PERIOD", "60" } }) {
			run.set("config.props", kv[0], kv[1]);
		}
		Path stubOut = dir.resolve("stub.txt");
		// The parent of the config folder is taken as the project root holding the stub collector
		// jar.
		Path root = Paths.get(System.getProperty("config.dir", "../config")).toAbsolutePath().getParent();
		Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				new File(AgentRun.JAR).getAbsolutePath() + File.pathSeparator + root.resolve("stubs/target/eg-btm-stub-collector.jar"),
				"com.eg.stubs.StubCollector", "offload", "-port", "" + port)
				.redirectErrorStream(true).redirectOutput(stubOut.toFile()).start();
		// Null until started, so finally can skip it if the stub never listened.
		Process app = null;
		try {
			assertTrue(AgentRun.waitFor(20, () -> OffloadIT.read(stubOut).contains("LISTENING")), OffloadIT.read(stubOut));
			app = run.start(Arrays.asList(run.agentArg(), "-Dit.marker=jvm42"), SampleApp.class.getName(), "300");
			long pid = app.pid();
			// Each metric counts as arrived once "{Name=[" shows in the stub output.
			assertTrue(AgentRun.waitFor(150, () -> Arrays.stream(metrics).allMatch(m -> OffloadIT.read(stubOut).contains("{" + m + "=["))),
					OffloadIT.read(stubOut));
			String out = OffloadIT.read(stubOut);
			assertTrue(out.contains("JVMMetricData JvmGUID=GUID_JVM"));
			// pid=<pid>@ ties the CPU info to the application JVM rather than the stub.
			assertTrue(out.contains("pid=" + pid + "@"), "CPU info of the application JVM");
			assertTrue(out.contains("it.marker=jvm42"), "its system properties");
			Matcher threads = Pattern.compile("threadCount=(\\d+)").matcher(out);
			assertTrue(threads.find() && Integer.parseInt(threads.group(1)) > 5);
			assertTrue(Pattern.compile("heapUsed=[1-9]\\d*").matcher(out).find());
			assertTrue(Pattern.compile("OpenFileDescriptorCount=[1-9]\\d*").matcher(out).find());
			assertTrue(Pattern.compile("NumberOfClassesLoaded=[1-9]").matcher(out).find());
			assertTrue(Pattern.compile("gcCount=\\d+").matcher(out).find());

			// turned off in config.props: re-read within a minute, then no more thread metrics
			String loaded = "MBEAN_SERVER_ACCESS_DELAY_PERIOD is";
			// The number of load lines before the change, so a reload shows as a higher count.
			int loads = count(AgentRun.btmLog(run.logs), loaded);
			run.set("config.props", "JVMThreadInfo", "false");
			assertTrue(AgentRun.waitFor(90, () -> {
				try {
					return count(AgentRun.btmLog(run.logs), loaded) > loads;
				} catch (Exception e) {
					return false;
				}
			}));
			// The baseline counts are taken three seconds after the reload was logged.
			Thread.sleep(3000);
			int threadMetrics = count(OffloadIT.read(stubOut), "{JVMThreadInfo=[");
			int memoryMetrics = count(OffloadIT.read(stubOut), "{JVMMemoryInfo=[");
			// two more passes, so one whole pass ran with the flag off
			assertTrue(AgentRun.waitFor(90, () -> count(OffloadIT.read(stubOut), "{JVMMemoryInfo=[") >= memoryMetrics + 2));
			// Over those two memory passes the thread count must not have grown.
			assertEquals(threadMetrics, count(OffloadIT.read(stubOut), "{JVMThreadInfo=["));
		} finally {
			// Both processes are forced down; app only if it was started.
			stub.destroyForcibly();
			if (app != null) {
				app.destroyForcibly();
			}
		}
	}
}

package com.eg.it;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Starts JVMs the way a user does, with a private copy of config/, and reads what they print. */
public class AgentRun {
	/**
	 * Resolved against the working directory unless the agent.jar property is set.
	 */
	public static final String JAR = System.getProperty("agent.jar", "target/eg_btm.jar");
	public final Path props;
	public final Path logs;
	public final Path out;

	public AgentRun(Path dir) throws IOException {
		props = Files.createDirectories(dir.resolve("config"));
		logs = Files.createDirectories(dir.resolve("logs"));
		out = dir.resolve("out.txt");
		// Every file of config.dir is copied. Files.copy fails on an existing target, so each
		// directory can back only one AgentRun.
		try (Stream<Path> files = Files.list(Paths.get(System.getProperty("config.dir", "../config")))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, props.resolve(p.getFileName()));
			}
		}
	}

	/** Sets key=value in one props file of the copy (replacing an existing line). */
	public void set(String file, String key, String value) throws IOException {
		Path p = props.resolve(file);
		List<String> lines = new ArrayList<>(Files.readAllLines(p));
		// Every line starting with key= goes, so the key ends up once, at the end. Commented-out
		// lines stay.
		lines.removeIf(l -> l.startsWith(key + "="));
		lines.add(key + "=" + value);
		Files.write(p, lines);
	}

	public String agentArg() {
		// The agent gets this copy's props and log folders as its options.
		return "-javaagent:" + new File(JAR).getAbsolutePath() + "=EG_PROPS_HOME=" + props + ",EG_LOG_HOME=" + logs;
	}

	/** java [jvmArgs] -cp <test classes> mainClass args, output to out.txt. */
	public Process start(List<String> jvmArgs, String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(jvmArgs);
		cmd.add("-cp");
		cmd.add(appClassPath());
		cmd.add(mainClass);
		cmd.addAll(Arrays.asList(args));
		// stderr is merged in. The file is truncated on each start, so a second start replaces the
		// earlier output.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}

	/** The test class path without the agent's own classes: those come from eg_btm.jar only. */
	static String appClassPath() {
		StringBuilder cp = new StringBuilder();
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Without these, the agent's classes would also load from the application class path.
			// Backslashes are turned into slashes so the check works on Windows too.
			if (!e.contains("eg-btm-shaded") && !e.endsWith("eg_btm.jar") && !e.replace('\\', '/').endsWith("target/classes")) {
				cp.append(cp.length() > 0 ? File.pathSeparator : "").append(e);
			}
		}
		return cp.toString();
	}

	public Process startApp(String seconds) throws IOException {
		return start(Arrays.asList(agentArg()), SampleApp.class.getName(), seconds);
	}

	public String output() throws IOException {
		// Empty until the process has created the file.
		return Files.exists(out) ? new String(Files.readAllBytes(out), StandardCharsets.UTF_8) : "";
	}

	/** The text of BTMLog.log, wherever this JVM's log folder is under the given root. */
	public static String btmLog(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root)) {
			// The first match found; an empty string if none exists yet.
			Path log = s.filter(p -> p.getFileName().toString().equals("BTMLog.log")).findFirst().orElse(null);
			return log == null ? "" : new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		}
	}

	public static boolean waitFor(long seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(200);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return condition.getAsBoolean();
	}

	/** Runs a command that ends by itself and returns what it printed. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reads to end of stream before waitFor, so the child never blocks on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}

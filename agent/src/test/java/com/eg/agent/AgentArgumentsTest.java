/*
 * Exercises the agent's private argument parsing and its BTM home lookup by reflection, checking
 * which system properties each call leaves set. processArguments is called directly as a static
 * method. Every property it can set is cleared after each test so JVM-wide values do not leak
 * between tests. The last test loads a second copy of Agent through a URLClassLoader whose first
 * entry is a jar in a folder whose name holds a space.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The -javaagent argument rules: at most three keyed tokens are read, the five props files. */
class AgentArgumentsTest {
	@TempDir
	Path dir;

	/**
	 * Reaches the private static processArguments(String) by reflection; the null receiver works
	 * only because the method is static, and the Boolean result is unboxed for the asserts.
	 */
	static boolean process(String input) throws Exception {
		Method m = Agent.class.getDeclaredMethod("processArguments", String.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, input);
	}

	@AfterEach
	void clear() {
		// System properties are global to the JVM, so each key the tests can set is removed here;
		// otherwise a value left by one test could satisfy another test's assertions.
		for (String key : new String[] { "EG_LOG_HOME", "EG_PROPS_HOME", "EG_BTM_HOME", "eg.agent.ip", "EG_LOG_LOCATION_CODE" }) {
			System.clearProperty(key);
		}
	}

	@Test
	void onlyTheFirstThreeKeyedTokensCount() throws Exception {
		// a, b and c are the three keyed tokens that are read, so EG_LOG_HOME as the fourth is
		// ignored while parsing still reports success.
		assertTrue(process("a=1,b=2,c=3,EG_LOG_HOME=" + dir));
		assertNull(System.getProperty("EG_LOG_HOME"));
		// tokens without a key are skipped and do not count
		assertTrue(process("noequals,=x,a=1,b=2,EG_LOG_HOME=" + dir));
		// With noequals and =x skipped, EG_LOG_HOME is the third keyed token and so is set to the
		// folder.
		assertEquals(dir.toString(), System.getProperty("EG_LOG_HOME"));
	}

	@Test
	void propsHomeNeedsAllFiveFiles() throws Exception {
		// Only four of the five props files are written, so the folder must be rejected below.
		for (String f : new String[] { "btmOther.props", "btmLogging.props", "exclude.props", "config.props" }) {
			Files.write(dir.resolve(f), new byte[] { '#' });
		}
		assertFalse(process("EG_PROPS_HOME=" + dir));
		assertNull(System.getProperty("EG_PROPS_HOME"));
		// The fifth file may be empty; only its presence counts.
		Files.write(dir.resolve("custom.props"), new byte[0]);
		assertTrue(process("EG_PROPS_HOME=" + dir));
		// Accepting the props folder also sets EG_BTM_HOME to that same folder.
		assertEquals(dir.toString(), System.getProperty("EG_BTM_HOME"));
		// an empty or missing folder does not stop the agent
		assertTrue(process("EG_PROPS_HOME=" + new File(dir.toFile(), "absent")));
	}

	@Test
	void btmHomeIsFoundForAJarInAFolderWithASpace() throws Exception {
		// The space in "eg btm" appears as %20 in the jar's URL, so the plain expected path
		// matches only if the lookup turns the URL back into a file path.
		Path jar = Files.createDirectories(dir.resolve("eg btm")).resolve("eg_btm.jar");
		new JarOutputStream(Files.newOutputStream(jar)).close();
		List<URL> urls = new ArrayList<URL>();
		urls.add(jar.toUri().toURL());
		// The test class path follows the jar so the new loader can load Agent and what it uses;
		// with the platform loader as parent, none of these come from the application loader.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(Paths.get(e).toUri().toURL());
		}
		// Agent loaded by a URLClassLoader, as the application class loader of Java 8 is
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			Method m = loader.loadClass(Agent.class.getName()).getDeclaredMethod("getBtmHomeFolder", String.class, String.class);
			m.setAccessible(true);
			// Expects the folder that holds eg_btm.jar, not either of the two dir arguments passed
			// in.
			assertEquals(jar.getParent().toString(), m.invoke(null, dir.toString(), dir.toString()));
		}
	}
}

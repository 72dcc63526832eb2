/*
 * Calls the private static checkCgroupFile(path, key) through reflection on a temporary file, then
 * reads the container flags from the static processDetails field. hostAgain clears those flags
 * after each test, and it is also called midway so a Docker result does not carry over into the
 * Kubernetes case.
 */
package com.eg.monitoragent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Container detection from the lines of a cgroup file. */
class CgroupLinesTest {
	@TempDir
	Path dir;

	static ProcessDetails details() throws Exception {
		Field f = ContainerDiscovery.class.getDeclaredField("processDetails");
		f.setAccessible(true);
		return (ProcessDetails) f.get(null);
	}

	boolean check(String lines, String key) throws Exception {
		// Each file is named after its key, so the Docker and Kubernetes checks write separate
		// files.
		Path file = Files.write(dir.resolve(key), lines.getBytes());
		Method m = ContainerDiscovery.class.getDeclaredMethod("checkCgroupFile", String.class, String.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, file.toString(), key);
	}

	@AfterEach
	void hostAgain() throws Exception {
		details().setDockerRunning(false);
		details().setCrioRunning(false);
		details().setKubepodsSliceRunning(false);
	}

	@Test
	void containerRuntimesAreToldApartByTheirCgroupLine() throws Exception {
		// Neither line names docker, so both the result and the container flag stay false.
		assertFalse(check("12:memory:/user.slice\n0::/\n", "docker"));
		assertFalse(details().isContainerRunning());
		assertTrue(check("12:memory:/user.slice\n11:pids:/docker/0123abcd\n", "docker"));
		assertTrue(details().isContainerRunning());
		// Without this reset, isContainerRunning would already be true from the Docker case.
		hostAgain();
		assertTrue(check("11:pids:/kubepods/burstable/pod1/0123abcd\n", "kubepods"));
		assertTrue(details().isContainerRunning() && details().isKubernetesEnv());
		// An empty file gives false.
		assertFalse(check("", "crio"));
	}
}

/*
 * Weaves small ASM-built classes through Weaving and checks the RootTracer calls in the result,
 * then that the woven class still loads and runs. The cases cover a servlet entry point, a JDBC
 * statement with a throwing method, a custom pointcut registered through properties on a sealed
 * Java 17 class, the filter adapter applied to every method in POJO tracing mode, and classes the
 * transformer must leave alone. The pointcut registry and the BtmConfig memory copy are
 * process-wide, so those two tests change state other tests can see.
 */
package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.adapter.ServletFilterAdapter;
import com.eg.monitoragent.BtmConfig;
import com.eg.monitoragent.CustomPointCutRegistry;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.tree.ClassNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class BtmClassTransformerTest {

	private static final String BEGIN_END = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;";

	@Test
	void servletServiceReportsTopComponentAndStillVerifies() throws Exception {
		Weaving w = new Weaving();
		// Interface stubs for the servlet types, built with a null super name, so this loader can
		// resolve FakeServlet's interface and service signature when it is defined and invoked.
		for (String type : new String[] { "javax/servlet/Servlet", "javax/servlet/ServletRequest", "javax/servlet/ServletResponse" }) {
			w.sample(Opcodes.V1_8, type, null, null);
		}
		// FakeServlet implements Servlet; helper()V sits beside service as a method that is not an
		// entry point.
		byte[] woven = w.weave(w.sample(Opcodes.V1_8, "t/FakeServlet", "java/lang/Object", new String[] { "javax/servlet/Servlet" },
				"service(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V", "helper()V"));
		List<String> calls = Weaving.tracerCalls(woven);
		assertTrue(calls.contains("topComponentMethodBegin " + BEGIN_END + "Ljava/lang/String;)Z"), calls.toString());
		assertTrue(calls.contains("topComponentMethodEnd " + BEGIN_END + "ZI)V"), calls.toString());
		Class<?> c = w.define("t/FakeServlet", woven);
		// Calling service with two null arguments runs the woven begin and end hooks on a real
		// instance, so a verify error would show at define or here.
		c.getMethod("service", w.loadClass("javax.servlet.ServletRequest"), w.loadClass("javax.servlet.ServletResponse"))
				.invoke(c.newInstance(), null, null);
	}

	@Test
	void statementRethrowsTheSameExceptionAfterRecordingIt() throws Exception {
		Weaving w = new Weaving();
		byte[] sample = w.sample(Opcodes.V1_8, "t/FakeStatement", "java/lang/Object", new String[] { "java/sql/Statement" },
				"executeQuery(Ljava/lang/String;)Ljava/sql/ResultSet;", "close()V");
		// throwingExecute appends execute(String)Z before weaving, so the statement adapter's
		// exception path is woven as well.
		byte[] woven = w.weave(throwingExecute(sample));
		List<String> calls = Weaving.tracerCalls(woven);
		assertTrue(calls.contains("jtdsStatmentMethodBegin (Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z"));
		assertTrue(calls.contains("recordSQLException (Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Z)V"));
		assertTrue(calls.contains("jdbcCloseMethodBegin (Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z"));
		Class<?> c = w.define("t/FakeStatement", woven);
		Object stmt = c.newInstance();
		// The sample body of executeQuery returns null, and the woven code must hand that result
		// back unchanged.
		assertNull(c.getMethod("executeQuery", String.class).invoke(stmt, "select 1"));
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> c.getMethod("execute", String.class).invoke(stmt, "drop"));
		assertEquals("boom", e.getCause().getMessage());
	}

	@Test
	void customPointCutWrapsMethodAddsFlagFieldAndKeepsSealedClass() throws Exception {
		Properties p = new Properties();
		p.setProperty("POINTCUT_ORDERS", "Orders#t.Pojo:work:(I)I");
		// The registry is a shared singleton, so this pointcut stays registered for later tests in
		// the same JVM.
		CustomPointCutRegistry.getInstance().updateProperties(p);
		Weaving w = new Weaving();
		byte[] sample = w.sample(Opcodes.V17, "t/Pojo", "java/lang/Object", null, "work(I)I", "other()V");
		// The sample is passed through a ClassNode so a PermittedSubclasses entry can be added,
		// making t/Pojo a sealed V17 class.
		ClassNode sealed = new ClassNode();
		new ClassReader(sample).accept(sealed, 0);
		sealed.visitPermittedSubclass("t/PojoSub");
		com.eg.org.objectweb.asm.ClassWriter cw = new com.eg.org.objectweb.asm.ClassWriter(0);
		sealed.accept(cw);
		byte[] woven = w.weave(cw.toByteArray());
		assertNotNull(woven);
		List<String> calls = Weaving.tracerCalls(woven);
		// Only work is instrumented; other()V and the constructor add no tracer calls.
		assertEquals(4, calls.size(), "work only: begin, end, exception record and end on throw " + calls);
		assertTrue(calls.contains("pojoMethodBegin (Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z"));
		assertEquals("Custom_ORDERS", CustomPointCutRegistry.getInstance().getPointCutKind("t/Pojo", "work", "(I)I"));
		ClassNode out = new ClassNode();
		new ClassReader(woven).accept(out, 0);
		// The woven class keeps its single permitted subclass.
		assertEquals(1, out.permittedSubclasses.size());
		Class<?> c = w.define("t/Pojo", woven);
		// work(7) still returns the sample's default 0 through the woven code.
		assertEquals(0, c.getMethod("work", int.class).invoke(c.newInstance(), 7));
		// Weaving adds a public static field named by DiscoveryUtils.flagFieldName for work(I)I,
		// which reads null here.
		assertSame(null, c.getField(com.eg.monitoragent.DiscoveryUtils.flagFieldName("work", "(I)I")).get(null));
	}

	@Test
	void filterAdapterOnAConstructorVerifiesInPojoMode() throws Exception {
		// updateMemoryCopy is private, so POJO tracing mode is switched on by reflection; true is
		// passed as the flag here and on restore alike.
		Method update = BtmConfig.class.getDeclaredMethod("updateMemoryCopy", Map.class, boolean.class);
		update.setAccessible(true);
		update.invoke(null, Collections.singletonMap("POJO_TRACING_MODE", "1"), true);
		try {
			Weaving w = new Weaving();
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
			// EXPAND_FRAMES hands the adapter uncompressed frames, and COMPUTE_FRAMES on the
			// writer rebuilds them around the inserted code.
			new ClassReader(w.sample(Opcodes.V1_8, "t/FakeFilter", "java/lang/Object", null)).accept(new ClassVisitor(Opcodes.ASM9, cw) {
				@Override
				public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
					// Every method, the sample's <init> included, is wrapped in
					// ServletFilterAdapter, which is what puts a constructor through the adapter.
					return new ServletFilterAdapter(a, super.visitMethod(a, n, d, s, e), n, d, "t/FakeFilter", 0);
				}
			}, ClassReader.EXPAND_FRAMES);
			// newInstance runs the woven constructor; a class that fails verification throws here
			// instead.
			assertNotNull(w.define("t/FakeFilter", cw.toByteArray()).newInstance());
		} finally {
			// Restores mode 0 even when an assertion fails, so the switch does not reach other
			// tests.
			update.invoke(null, Collections.singletonMap("POJO_TRACING_MODE", "0"), true);
		}
	}

	@Test
	void unmatchedAndAgentClassesStayUnchanged() {
		Weaving w = new Weaving();
		// A class matching no adapter gives null, meaning its original bytes are kept.
		assertNull(w.weave(w.sample(Opcodes.V1_8, "t/Plain", "java/lang/Object", null, "run()V")));
		// A class under com/eg gives null even though it extends Thread and declares run()V, which
		// the Thread adapter instruments elsewhere.
		assertNull(w.weave(w.sample(Opcodes.V1_8, "com/eg/Own", "java/lang/Thread", null, "run()V")));
		// Bytes that are not a class file also give null rather than an exception.
		assertNull(w.transformer.transform(w, "t/Broken", null, null, new byte[] { 1, 2, 3 }));
	}

	/** Adds execute(String)Z whose body throws RuntimeException("boom"). */
	private static byte[] throwingExecute(byte[] bytes) {
		// The class is read into a tree so a method can be appended, then written with flags 0, so
		// maxs and frames are taken as given rather than recomputed.
		ClassNode node = new ClassNode();
		new ClassReader(bytes).accept(node, 0);
		com.eg.org.objectweb.asm.MethodVisitor mv = node.visitMethod(Opcodes.ACC_PUBLIC, "execute", "(Ljava/lang/String;)Z", null, null);
		mv.visitTypeInsn(Opcodes.NEW, "java/lang/RuntimeException");
		mv.visitInsn(Opcodes.DUP);
		mv.visitLdcInsn("boom");
		mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "(Ljava/lang/String;)V", false);
		mv.visitInsn(Opcodes.ATHROW);
		// Max stack 3 covers the new reference, its dup and the message string; max locals 2 are
		// this and the String argument. The body has no branches, so it needs no stack map frames.
		mv.visitMaxs(3, 2);
		com.eg.org.objectweb.asm.ClassWriter cw = new com.eg.org.objectweb.asm.ClassWriter(0);
		node.accept(cw);
		return cw.toByteArray();
	}
}

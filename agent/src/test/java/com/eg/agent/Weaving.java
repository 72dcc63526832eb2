/*
 * Serves both as the sample factory and as the loader for woven test classes. sample writes a
 * class or interface with ASM and keeps its bytes under its internal name, weave runs the shared
 * transformer with this loader as context, and define stores bytes and loads them here. Kept bytes
 * are visible to the transformer through getResourceAsStream and to class loading through
 * findClass, which is reached only after the parent fails to find a name.
 */
package com.eg.agent;

import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Builds sample classes with ASM, weaves them with BtmClassTransformer and defines them. */
class Weaving extends ClassLoader {

	/**
	 * Internal name of the tracer class, compared with the owner of each method call to pick out
	 * hooks.
	 */
	static final String TRACER = "com/eg/agent/trace/RootTracer";
	/**
	 * Bytes keyed by internal name; a later sample or define of the same name replaces the earlier
	 * entry.
	 */
	final Map<String, byte[]> classes = new HashMap<String, byte[]>();
	final BtmClassTransformer transformer = new BtmClassTransformer(true);

	Weaving() {
		// The test class loader is the parent, so agent, ASM and dependency classes come from it,
		// and only names it cannot find are defined here.
		super(Weaving.class.getClassLoader());
	}

	/** A class whose methods ("name(desc)") return a default value; interfaces when superName is null. */
	byte[] sample(int version, String name, String superName, String[] interfaces, String... methods) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		// A null superName marks an interface: public, interface and abstract, with Object as its
		// class-file super and no constructor.
		int access = superName == null ? Opcodes.ACC_PUBLIC | Opcodes.ACC_INTERFACE | Opcodes.ACC_ABSTRACT : Opcodes.ACC_PUBLIC;
		cw.visit(version, access, name, null, superName == null ? "java/lang/Object" : superName, interfaces);
		if (superName != null) {
			// Each class gets a public no-arg constructor calling superName's no-arg constructor,
			// so a stubbed superclass must have one.
			MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
			init.visitVarInsn(Opcodes.ALOAD, 0);
			init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
			init.visitInsn(Opcodes.RETURN);
			// COMPUTE_FRAMES also computes max stack and locals, so the zeros here are
			// placeholders.
			init.visitMaxs(0, 0);
		}
		for (String m : methods) {
			int p = m.indexOf('(');
			String desc = m.substring(p);
			MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, m.substring(0, p), desc, null, null);
			Type ret = Type.getReturnType(desc);
			if (ret.getSort() == Type.VOID) {
				mv.visitInsn(Opcodes.RETURN);
			} else if (ret.getSort() >= Type.ARRAY) {
				mv.visitInsn(Opcodes.ACONST_NULL);
				mv.visitInsn(Opcodes.ARETURN);
			} else {
				// Other primitives push their zero: long, float and double have their own
				// constants, and boolean, char, byte, short and int all use ICONST_0.
				mv.visitInsn(ret.getSort() == Type.LONG ? Opcodes.LCONST_0 : ret.getSort() == Type.FLOAT ? Opcodes.FCONST_0
						: ret.getSort() == Type.DOUBLE ? Opcodes.DCONST_0 : Opcodes.ICONST_0);
				// getOpcode turns IRETURN into the matching return, e.g. LRETURN for a long.
				mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
			}
			mv.visitMaxs(0, 0);
		}
		cw.visitEnd();
		byte[] bytes = cw.toByteArray();
		classes.put(name, bytes);
		return bytes;
	}

	byte[] weave(byte[] bytes) {
		// The class name is read from the bytes, and this loader is passed as the defining loader,
		// with no class being redefined and no protection domain.
		return transformer.transform(this, new ClassReader(bytes).getClassName(), null, null, bytes);
	}

	/** "name desc" of every RootTracer call in the class. */
	static List<String> tracerCalls(byte[] bytes) {
		final List<String> calls = new ArrayList<String>();
		new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
			@Override
			public MethodVisitor visitMethod(int a, String n, String d, String s, String[] e) {
				return new MethodVisitor(Opcodes.ASM9) {
					@Override
					public void visitMethodInsn(int op, String owner, String name, String desc, boolean itf) {
						if (owner.equals(TRACER)) {
							calls.add(name + " " + desc);
						}
					}
				};
			}
		}, 0);
		return calls;
	}

	Class<?> define(String name, byte[] bytes) throws ClassNotFoundException {
		classes.put(name, bytes);
		// initialize true also links the class and runs its static initializer, so verify errors
		// in woven code surface here.
		return Class.forName(name.replace('/', '.'), true, this);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// Binary names map back to the stored internal names, e.g. t.Pojo to t/Pojo.
		byte[] b = classes.get(name.replace('.', '/'));
		if (b == null) {
			throw new ClassNotFoundException(name);
		}
		return defineClass(name, b, 0, b.length);
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		// t/Pojo.class becomes t/Pojo, the key that sample and define use; any name not stored
		// falls back to the parent's resources.
		byte[] b = classes.get(name.replace(".class", ""));
		return b != null ? new ByteArrayInputStream(b) : super.getResourceAsStream(name);
	}
}

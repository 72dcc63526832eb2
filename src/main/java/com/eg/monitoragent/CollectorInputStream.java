package com.eg.monitoragent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * The object stream that the collector's messages are read from, in both modes: it reads only
 * the types those messages are made of (strings, lists and maps of them, boxed numbers and
 * booleans) and refuses any other class before an object of it is made.
 */
final class CollectorInputStream extends ObjectInputStream {

	/**
	 * Number is listed because the descriptors of Integer and Long carry it as their superclass;
	 * Strings are written as their own record and never reach resolveClass.
	 */
	private static final List<String> MESSAGE_TYPES = Arrays.asList("java.util.ArrayList", "java.util.HashMap",
			"java.util.Hashtable", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer", "java.lang.Long");

	CollectorInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		// Exact names only: a subclass of a listed type is refused.
		if (!MESSAGE_TYPES.contains(desc.getName())) {
			throw new InvalidClassException(desc.getName(), "not a type of the collector's messages");
		}
		return super.resolveClass(desc);
	}
}

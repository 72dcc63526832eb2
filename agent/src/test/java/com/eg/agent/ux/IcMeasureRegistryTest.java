/*
 * Tests IcMeasureRegistry's static helpers: URL normalization to a bare path, parsing of
 * colon-separated custom.props measure definitions into IcMeasure objects, and reflective method
 * lookup through a class hierarchy.
 */
package com.eg.agent.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** URL normalization, the custom.props measure format, and method lookup. */
class IcMeasureRegistryTest {

	@Test
	void normalizeUrlKeepsOnlyThePath() {
		// Scheme, host and port are dropped, // becomes /, and the ;jsessionid, query and fragment
		// are cut, leaving /shop/cart.
		assertEquals("/shop/cart", IcMeasureRegistry.normalizeUrl("http://host:8080//shop/cart;jsessionid=A1?x=1#top"));
		assertEquals("/", IcMeasureRegistry.normalizeUrl("https://host"));
		assertEquals("/a/b", IcMeasureRegistry.normalizeUrl("/a//b"));
		assertNull(IcMeasureRegistry.normalizeUrl(null));
	}

	@Test
	void parsesEachKind() {
		// Fields by position are kind, name, START or END, OVERWRITE or APPEND, comma-separated
		// URL patterns (the space after the comma is trimmed), then class#member#scope; STATIC
		// maps to type 2 and REQUEST makes needsInstance true.
		IcMeasure stat = IcMeasureRegistry.parse("m1", "STATIC:Tenant:END:OVERWRITE:/shop/*, /cart:com.x.Ctx#tenant#REQUEST");
		assertEquals(2, stat.getType());
		assertTrue(stat.isOverwrite() && stat.needsInstance());
		assertEquals("com.x.Ctx", stat.getClassName());
		assertEquals(Arrays.asList("/shop/*", "/cart"), stat.getUrlPatterns());

		// The trailing #1 of a METHOD definition becomes parameter index 1.
		IcMeasure method = IcMeasureRegistry.parse("m2", "METHOD:Username:START:APPEND:/*:com.x.Login#login#1");
		assertEquals(1, method.getParamIndex());
		assertTrue(method.isAtStart() && !method.isOverwrite() && !method.needsInstance());

		// The kind is matched regardless of case.
		assertEquals("user", IcMeasureRegistry.parse("m3", "session:user:START:APPEND:/*").getParameterName());
	}

	@Test
	void rejectsMalformedDefinitions() {
		// Each malformed definition gives null: empty name, STATIC without its class part, PARAM
		// with a class part, and an unknown kind.
		assertNull(IcMeasureRegistry.parse("a", "PARAM::START:APPEND:/*"));
		assertNull(IcMeasureRegistry.parse("b", "STATIC:x:START:APPEND:/*"));
		assertNull(IcMeasureRegistry.parse("c", "PARAM:x:START:APPEND:/*:com.x.C#m"));
		assertNull(IcMeasureRegistry.parse("d", "OTHER:x:START:APPEND:/*"));
	}

	/**
	 * hidden is private and static on Base, so a lookup starting at Child reaches it only by
	 * walking up to the superclass.
	 */
	static class Base {
		private static String hidden() {
			return "h";
		}
	}

	static class Child extends Base {
	}

	@Test
	void findMethodSearchesByAccess() throws Exception {
		// With the last flag false the search finds Base's private hidden; with it true hidden is
		// not found, while toString, public and inherited from Object, is.
		assertNull(IcMeasureRegistry.findMethod(null, "hidden", null, false));
		assertEquals("hidden", IcMeasureRegistry.findMethod(Child.class, "hidden", null, false).getName());
		assertNull(IcMeasureRegistry.findMethod(Child.class, "hidden", null, true));
		assertEquals("toString", IcMeasureRegistry.findMethod(Child.class, "toString", new Class[0], true).getName());
	}
}

package com.eg.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5/J10: a class prefix in EXCLUDE_CLASSES is left as it is (H2's JDBC classes: no SQL in the
 * transaction), and a POINTCUT_ line added to custom.props while the application runs is applied
 * at the next props reload (the loaded class is retransformed) and shows in the transaction.
 */
class ExcludeAndPointCutIT {
	@TempDir
	Path dir;

	@Test
	void excludedClassStaysPlainAndNewPointCutIsApplied() throws Exception {
		AgentRun run = new AgentRun(dir);
		int port = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		run.set("btmLogging.props", "LOG_LEVEL", "DEBUG");
		// A package prefix with a trailing dot; H2's classes are left untransformed.
		run.set("exclude.props", "EXCLUDE_CLASSES", "org.h2.");
		Process app = run.start(Arrays.asList(run.agentArg()), ShopApp.class.getName(), "" + port, "150");
		try {
			assertTrue(AgentRun.waitFor(30, () -> TracingIT.out(run).contains("APP READY")), TracingIT.out(run));
			String base = "http://127.0.0.1:" + port + "/app/";
			assertTrue(TracingIT.get(base + "orders", null).startsWith("200 orders=1"));
			assertEquals("200 total=10", TracingIT.get(base + "cart?qty=2", null));
			// Waits for the later request's line before reading the earlier one.
			assertTrue(AgentRun.waitFor(20, () -> !TracingIT.line(TracingIT.log(run), "url=/app/cart").isEmpty()), TracingIT.log(run));
			String orders = TracingIT.line(TracingIT.log(run), "url=/app/orders");
			// H2 is excluded, so no SQL may be recorded for the insert.
			assertTrue(orders.contains("sql=false") && !orders.contains("insert into orders"), orders);
			// Before the pointcut is added, Cart must not show as a POJO.
			assertFalse(TracingIT.line(TracingIT.log(run), "url=/app/cart").contains("POJO"));

			String cart = "shop.Cart";
			run.set("custom.props", "POINTCUT_Cart", "Shop#" + cart + ":total:(I)I");
			assertTrue(AgentRun.waitFor(90, () -> TracingIT.log(run).contains("Retransformed " + cart)), TracingIT.log(run));
			// 5 per unit: qty 2 gave 10, qty 3 gives 15.
			assertEquals("200 total=15", TracingIT.get(base + "cart?qty=3", null));
			assertTrue(AgentRun.waitFor(20, () -> TracingIT.log(run).contains("POJO " + cart + ".total")), TracingIT.log(run));
		} finally {
			app.destroyForcibly();
		}
	}
}

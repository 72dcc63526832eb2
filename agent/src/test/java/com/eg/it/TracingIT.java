/*
 * Starts ShopApp in separate JVMs under the agent and checks what the agent logs for each request.
 * The first test configures one JVM with RUM, a Cart pointcut, measures and debug logging, and
 * starts a second JVM on defaults. It then calls every ShopApp path over HTTP, answers the mail
 * with a fake SMTP server, and sets a slow threshold through the stub pull client. Finally it
 * waits for the "Transaction ended" lines in the BTM log and checks their fields. The helpers
 * return an empty string when output or a log cannot be read, so polling lambdas simply try again.
 */
package com.eg.it;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J6-J10, J15, J16: an instrumented Tomcat + H2 application; each request gives one transaction. */
class TracingIT {
	@TempDir
	Path dir;

	@Test
	void tracesEachEntryFamilyOfARequest() throws Exception {
		AgentRun run = new AgentRun(dir);
		// One free port is for the application's HTTP connector and the other is for the agent's
		// BTM listener, which the pull client connects to later.
		int port = AgentStartIT.freePort(), btmPort = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", String.valueOf(btmPort));
		run.set("btmLogging.props", "LOG_LEVEL", "DEBUG");
		run.set("config.props", "CPU_TIME_CHECK", "true");
		for (String[] kv : new String[][] { { "RUMFLAG", "true" }, { "RUM_BTM_FLAG", "true" },
				{ "RUM_SCRIPT", "<script src='/rum.js'></script>" }, { "Rum_Include_Url_Pattern", "/app/*" },
				{ "Rum_Exclude_Url_Pattern", "/app/plain*" } }) {
			run.set("btmOther.props", kv[0], kv[1]);
		}
		String cart = "shop.Cart";
		run.set("custom.props", "POINTCUT_Cart", "Shop#" + cart + ":total:(I)I");
		run.set("custom.props", "IC_MEASURES", "qty,cust");
		// Quantity comes from the first argument of Cart.total, and 182 reads the customer request
		// parameter, so /cart?qty=3&customer=ann should log BusinessContext=ann,Quantity=3.
		run.set("custom.props", "IC_MEASURE_qty", "METHOD:Quantity:START:APPEND:/app/*:" + cart + "#total#1");
		run.set("custom.props", "IC_MEASURE_cust", "PARAM:customer:START:APPEND:/app/*");
		Process app = run.start(Arrays.asList(run.agentArg()), ShopApp.class.getName(), "" + port, "60");
		// RUMFLAG off (the default config): a second JVM, started alongside
		AgentRun off = new AgentRun(dir.resolve("off"));
		int offPort = AgentStartIT.freePort();
		off.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		Process offApp = off.start(Arrays.asList(off.agentArg()), ShopApp.class.getName(), "" + offPort, "60");
		try {
			assertTrue(AgentRun.waitFor(30, () -> out(run).contains("APP READY")), out(run));
			String base = "http://127.0.0.1:" + port + "/app/";
			String orders = get(base + "orders", null);
			// The GUID is 36 hex digits and hyphens. It comes back only because /ping echoed the
			// header that the agent added to the outgoing call.
			assertTrue(orders.matches("200 orders=1 guid=[0-9a-f-]{36}"), orders);
			// Adding 5 skips the text "guid=".
			String guid = orders.substring(orders.indexOf("guid=") + 5);
			assertTrue(get(base + "fail", null).startsWith("500"), "the exception reaches the container");
			assertEquals("200 async done", get(base + "async", null));
			HttpURLConnection[] page = new HttpURLConnection[1];
			String html = get(base + "page", page);
			// The limit -1 keeps trailing empty pieces, so the number of pieces less one is the
			// exact number of rum.js occurrences; here it must be exactly one.
			assertEquals(1, html.split("rum.js", -1).length - 1, html);
			assertTrue(html.contains("window['eg_btm_guid']='"), html);
			assertTrue(page[0].getHeaderField("Set-Cookie").startsWith("EGRUM_BTM="), "" + page[0].getHeaderFields());
			assertTrue(page[0].getHeaderField("Server-Timing").startsWith("eg-btm-guid;desc="));
			assertFalse(get(base + "data", null).contains("rum.js"));
			assertEquals("200 <html><body>hi</body></html>", get(base + "plain", null), "excluded from RUM");
			assertEquals("200 total=15", get(base + "cart?qty=3&customer=ann", null));
			// Port 0 takes a free port and the backlog is 1; the handler serves a single session.
			ServerSocket smtpServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// The SMTP handler runs on its own thread because the /mail request blocks until the
			// message has been sent.
			FutureTask<String> mail = new FutureTask<>(() -> smtp(smtpServer));
			new Thread(mail).start();
			assertEquals("200 mailed", get(base + "mail?port=" + smtpServer.getLocalPort(), null));
			assertTrue(mail.get(10, TimeUnit.SECONDS).contains("RCPT TO:<ann@localhost>"));
			// The stub jar is found beside the config directory, which defaults to ../config,
			// under stubs/target.
			Path stub = Paths.get(System.getProperty("config.dir", "../config")).toAbsolutePath().getParent()
					.resolve("stubs/target/eg-btm-stub-collector.jar");
			// The threshold for /app/slow must be in place before /slow is requested, so that its
			// 300 ms sleep counts as slow against 200 ms.
			String reply = AgentRun.run(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					stub.toString(), "com.eg.stubs.StubPullClient", "-port", "" + btmPort, "-threshold", "/app/slow=200,60000");
			assertTrue(reply.contains("REPLY {"), reply);
			assertEquals("200 slow", get(base + "slow", null));
			// The default-config JVM is checked only here, by which time it has had the whole run
			// to start.
			assertTrue(AgentRun.waitFor(30, () -> out(off).contains("APP READY")), out(off));
			assertEquals("200 <html><body>hi</body></html>", get("http://127.0.0.1:" + offPort + "/app/page", null), "RUMFLAG off");

			// Log lines are written asynchronously, so the test waits for the async and slow
			// transactions before reading any line.
			assertTrue(AgentRun.waitFor(20, () -> log(run).contains("url=/app/async") && log(run).contains("url=/app/slow")), log(run));
			String tx = line(log(run), "Transaction ended MethodInfo[guid=" + guid + ", url=/app/orders");
			assertTrue(tx.contains("error=false") && tx.contains("sql=true") && tx.contains("sqlCount=2"), tx);
			assertTrue(tx.contains("insert into orders values(?)") && tx.contains("select count(*) from orders"), tx);
			assertTrue(tx.contains("HTTP ") && tx.contains("[http://127.0.0.1:" + port + "/app/ping]"), tx);
			// With CPU_TIME_CHECK on, the CPU time must be measured, not negative, and /orders
			// must not be marked slow.
			assertFalse(tx.contains("cpuTime=-") || tx.contains("slow=true"), tx);
			assertTrue(line(log(run), "url=/app/slow").contains("slow=true, stalled=false"), log(run));
			String pojo = line(log(run), "url=/app/cart");
			assertTrue(pojo.contains("POJO " + cart + ".total") && pojo.contains("BusinessContext=ann,Quantity=3"), pojo);
			assertTrue(line(log(run), "url=/app/ping").contains("guid=" + guid), "downstream tier shares the GUID");
			String mailTx = line(log(run), "url=/app/mail");
			assertTrue(mailTx.contains("1:MAIL com.sun.mail.smtp.SMTPTransport.sendMessage [smtp://") && !mailTx.contains("[null]"), mailTx);
			assertTrue(line(log(run), "url=/app/fail").contains("error=true"));
			String child = line(log(run), "THREAD=shop-worker");
			// 12 is the length of "Thread_GUID=", and 48 is 12 plus the 36 characters of a GUID.
			String parentGuid = child.substring(child.indexOf("Thread_GUID=") + 12, child.indexOf("Thread_GUID=") + 48);
			assertTrue(line(log(run), "guid=" + parentGuid + ", url=/app/async").length() > 0, child);
		} finally {
			// Both JVMs are killed even when an assertion fails, since each was started to run for
			// 60 seconds.
			app.destroyForcibly();
			offApp.destroyForcibly();
		}
	}

	/** J6 on a web application deployed as such: the container's initializer scan must not reach the agent's jar. */
	@Test
	void tracesAWebApplicationDeployedWithItsInitializerScan() throws Exception {
		AgentRun run = new AgentRun(dir);
		int port = AgentStartIT.freePort();
		run.set("btmOther.props", "BTM_Port", String.valueOf(AgentStartIT.freePort()));
		run.set("btmLogging.props", "LOG_LEVEL", "DEBUG");
		Process app = run.start(Arrays.asList(run.agentArg()), ShopApp.class.getName(), "" + port, "60", "webapp");
		try {
			// 60 seconds, rather than 30, allows for the slower startup of a deployed web
			// application with its initializer scan.
			assertTrue(AgentRun.waitFor(60, () -> out(run).contains("APP READY")), out(run));
			assertEquals("200 <html><body>hi</body></html>", get("http://127.0.0.1:" + port + "/app/page", null), out(run));
			assertTrue(AgentRun.waitFor(20, () -> line(log(run), "url=/app/page").contains("error=false")), log(run));
		} finally {
			app.destroyForcibly();
		}
	}

	/** Answers one SMTP session and returns the lines it received. */
	static String smtp(ServerSocket server) throws IOException {
		// Closing the ServerSocket through the try-with-resources ends listening after one
		// session. For example, the client sends EHLO (gets 250 ok), DATA (gets 354 go on), then
		// message lines (no reply), then "." (gets 250 queued), then QUIT (gets 221 bye).
		StringBuilder got = new StringBuilder();
		try (ServerSocket listening = server; Socket s = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			out.write("220 localhost\r\n");
			out.flush();
			boolean data = false;
			for (String line = in.readLine(); line != null && !line.equals("QUIT"); line = in.readLine()) {
				got.append(line).append('\n');
				// Inside DATA only the closing "." gets a reply, because message lines must not be
				// answered.
				if (!data || line.equals(".")) {
					out.write(data ? "250 queued\r\n" : line.equals("DATA") ? "354 go on\r\n" : "250 ok\r\n");
					out.flush();
				}
				// The flag turns on after a DATA line and off after the "." that ends the message.
				data = data ? !line.equals(".") : line.equals("DATA");
			}
			out.write("221 bye\r\n");
			out.flush();
		}
		return got.toString();
	}

	/**
	 * Returns the first "Transaction ended" line that holds the given text, or an empty string, so
	 * later contains checks fail rather than throw.
	 */
	static String line(String text, String part) {
		for (String l : text.split("\n")) {
			if (l.contains("Transaction ended") && l.contains(part)) {
				return l;
			}
		}
		return "";
	}

	/**
	 * The connection is handed back through keep so the caller can read its headers. At status 400
	 * or above only the code is returned, for example "500".
	 */
	static String get(String url, HttpURLConnection[] keep) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (keep != null) {
			keep[0] = c;
		}
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + (code < 400 ? " " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim() : "");
		}
	}

	/**
	 * Returns an empty string when output cannot be read yet, so waitFor can poll again.
	 */
	static String out(AgentRun run) {
		try {
			return run.output();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns an empty string when the log cannot be read yet, just as out does.
	 */
	static String log(AgentRun run) {
		try {
			return AgentRun.btmLog(run.logs);
		} catch (Exception e) {
			return "";
		}
	}
}

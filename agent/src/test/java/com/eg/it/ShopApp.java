/*
 * Runs an embedded Tomcat on the loopback address with one servlet, so that the agent under test
 * has real traffic to trace. main creates the H2 table, starts Tomcat, prints "APP READY" for the
 * tests to wait on, then sleeps for the given number of seconds before stopping. doGet picks a
 * branch by path, and each branch makes one kind of call: JDBC through a proxied connection, HTTP
 * back to this same server, SMTP, a child thread, a Cart method, a slow sleep, a thrown exception,
 * or a plain HTML or JSON page. The static port links the two, because doGet uses it to call its
 * own /ping.
 */
package com.eg.it;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import shop.Cart;

/**
 * A web application on embedded Tomcat (loopback) with H2: args port, seconds to run [, webapp: deployed
 * as a web application, with the container's initializer scan].
 */
public class ShopApp extends HttpServlet {
	/**
	 * With DB_CLOSE_DELAY=-1, H2 keeps the in-memory database after its last connection closes, so
	 * the table made in main is still there when doGet connects.
	 */
	static final String DB = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
	/**
	 * Set once by main before Tomcat starts, and read by doGet to build the URL of its own /ping
	 * call.
	 */
	static int port;

	public static void main(String[] args) throws Exception {
		port = Integer.parseInt(args[0]);
		try (Connection c = DriverManager.getConnection(DB); Statement s = c.createStatement()) {
			s.executeUpdate("create table orders(id int)");
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// A third argument of any value deploys from an empty temporary directory as a web
		// application; without one, a bare context with no document base is added.
		Context ctx = args.length > 2 ? tomcat.addWebapp("/app", Files.createTempDirectory("webapp").toString())
				: tomcat.addContext("/app", null);
		Tomcat.addServlet(ctx, "shop", new ShopApp());
		ctx.addServletMappingDecoded("/*", "shop");
		tomcat.start();
		System.out.println("APP READY");
		Thread.sleep(Long.parseLong(args[1]) * 1000);
		tomcat.stop();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getPathInfo();
		if (path.equals("/orders")) {
			int count;
			// wrapped in a JDK proxy, as MyBatis and connection pools do
			try (Connection real = DriverManager.getConnection(DB);
					Connection c = (Connection) Proxy.newProxyInstance(ShopApp.class.getClassLoader(),
					new Class<?>[] { Connection.class }, (proxy, m, a) -> m.invoke(real, a))) {
				// Each /orders request inserts one row and then counts the rows, so the first
				// request answers orders=1 and the next answers orders=2.
				PreparedStatement insert = c.prepareStatement("insert into orders values(?)");
				insert.setInt(1, 7);
				insert.executeUpdate();
				ResultSet rs = c.createStatement().executeQuery("select count(*) from orders");
				rs.next();
				count = rs.getInt(1);
			} catch (Exception e) {
				throw new ServletException(e);
			}
			// The /ping branch echoes the eG-GUID header it receives, so this response shows
			// whether the outgoing HTTP call carried that header.
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/ping").openConnection();
			try (InputStream in = conn.getInputStream()) {
				resp.getWriter().print("orders=" + count + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} else if (path.equals("/mail")) {
			Properties smtp = new Properties();
			smtp.put("mail.smtp.host", "127.0.0.1");
			smtp.put("mail.smtp.port", req.getParameter("port"));
			try {
				MimeMessage mail = new MimeMessage(Session.getInstance(smtp));
				mail.setFrom("shop@localhost");
				mail.setRecipients(Message.RecipientType.TO, "ann@localhost");
				mail.setText("order");
				Transport.send(mail);
			} catch (MessagingException e) {
				throw new ServletException(e);
			}
			resp.getWriter().print("mailed");
		} else if (path.equals("/ping")) {
			// An absent header prints as guid=null.
			resp.getWriter().print("guid=" + req.getHeader("eG-GUID"));
		} else if (path.equals("/fail")) {
			// The exception leaves doGet, so the container answers with status 500.
			throw new ServletException("boom");
		} else if (path.equals("/async")) {
			// The thread name lets the agent's log line for this thread be found as
			// THREAD=shop-worker. join holds the request open until the worker is done.
			Thread worker = new Thread(() -> System.out.println("worker ran"), "shop-worker");
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			resp.getWriter().print("async done");
		} else if (path.equals("/cart")) {
			resp.getWriter().print("total=" + new Cart().total(Integer.parseInt(req.getParameter("qty"))));
		} else if (path.equals("/slow")) {
			try {
				// 300 ms is longer than the 200 ms slow threshold that TracingIT sets for
				// /app/slow.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			resp.getWriter().print("slow");
		} else {
			// Only /data gets JSON. Every other unmatched path, such as /page or /plain, gets the
			// same HTML page, which is where a script can be injected.
			resp.setContentType(path.equals("/data") ? "application/json" : "text/html");
			resp.getWriter().print(path.equals("/data") ? "{\"a\":1}" : "<html><body>hi</body></html>");
		}
	}
}

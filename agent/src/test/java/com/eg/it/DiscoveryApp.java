package com.eg.it;

import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;

/** An application with an embedded Tomcat listening on loopback: args port, seconds to run. */
public class DiscoveryApp {
	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		// A fresh base directory per run, so runs never share Tomcat work files.
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(Integer.parseInt(args[0]));
		// Binds to loopback only. Prints APP READY once started, then runs args[1] seconds.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.start();
		System.out.println("APP READY");
		Thread.sleep(Long.parseLong(args[1]) * 1000);
		tomcat.stop();
	}
}

package com.eg.it;

/** The application that job-level tests start with the agent: it only waits. */
public class SampleApp {
	public static void main(String[] args) throws Exception {
		System.out.println("APP READY");
		// Waits the seconds given as first argument, or 20 without one.
		Thread.sleep(Long.parseLong(args.length > 0 ? args[0] : "20") * 1000);
	}
}

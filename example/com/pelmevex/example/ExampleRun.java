/*
 * JUnit entry that starts the stub AdServer and launches ExampleHost with the server's manifest
 * URL and the "demo-app" id. HostRunner.pump then drives the service until the host starts another
 * activity, whose class and "adunit" extra are printed. The host is then torn down and pumped
 * until the service is gone. New ExampleHost and PelmeVexAPI log lines are printed on every pump
 * step.
 */
package com.pelmevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelmevex.stubs.AdServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example host against the stub ad server and prints its callbacks and the API's log
 * (README's start command; not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	/**
	 * Index of the next ShadowLog entry to print; it only grows, so each line is printed once.
	 */
	private int printed;

	@Test
	public void run() {
		AdServer server = AdServer.start();
		try {
			HostRunner.mountSdCard();
			Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleHost.class)
				.putExtra("server-url", server.baseUrl() + "manifest/")
				.putExtra("app-id", "demo-app");
			ActivityController<ExampleHost> host = Robolectric.buildActivity(ExampleHost.class, start).setup();
			// print() always returns true, so it just flushes logs and the wait ends when an
			// activity was started, or after 60 s.
			HostRunner.pump(() -> print() && shadowOf(host.get()).peekNextStartedActivity() != null, 60000);
			Intent shown = shadowOf(host.get()).getNextStartedActivity();
			if (shown != null) {
				System.out.println("started " + shown.getComponent().getShortClassName() + " adunit=" + shown.getStringExtra("adunit"));
			}
			host.pause().stop().destroy();
			// Waits up to 20 s for the service to stop itself; HostRunner then destroys it and
			// service() turns null.
			HostRunner.pump(() -> print() && HostRunner.service() == null, 20000);
		} finally {
			server.stop();
		}
	}

	private boolean print() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; printed < logs.size(); printed++) {
			ShadowLog.LogItem item = logs.get(printed);
			if (item.tag.equals("ExampleHost") || item.tag.equals("PelmeVexAPI")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		return true;
	}
}

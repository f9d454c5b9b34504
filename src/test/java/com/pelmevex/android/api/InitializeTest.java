/*
 * Robolectric tests drive the shared PelmevexAPI against a stub ad server, record each listener
 * callback as a string and search the API's log tag for error codes. Each test waits through
 * HostRunner.pump until a condition holds or its time runs out.
 */
package com.pelmevex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Initialize through PelmevexAPI: the engine starts, errors reach the API, onDestroy stops it. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
	private AdServer server;
	private Activity host;
	private final List<String> events = new ArrayList<String>();
	private final IPelmevexAPI api = PelmevexAPI.getInstance();

	@Before
	public void setUp() {
		server = AdServer.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void initialize(String appId) {
		initialize(server.baseUrl() + "manifest/", appId);
	}

	private void initialize(String baseUrl, String appId) {
		api.initialize(host, baseUrl, appId, new IAdEventsListener() {
			// onStarted records its status text and the others a fixed token, so events shows what
			// came and in what order.
			public void onStarted(String status) { events.add(status); }
			public void onAdReady(String zone) { events.add("ready"); }
			public void onAdUnavailable(String zone) { events.add("unavailable"); }
			public void onAdRewardConfirmation(String zone) { events.add("reward"); }
			public void onAdClosed(String zone) { events.add("closed"); }
		});
		api.onResume(host);
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PelmeVexAPI")) {
			// A substring match, so a check must not be a prefix of a longer code; the no-SD-card
			// test pads its code for this reason.
			if (item.msg.contains(text)) return true;
		}
		return false;
	}

	@Test
	public void initializeStartsAndOnDestroyStops() {
		HostRunner.mountSdCard();
		initialize("demo-app");
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
		// The manifest is fetched by POST to the base URL plus the app id.
		assertTrue(server.hits().contains("POST /manifest/demo-app"));
		assertFalse(logged("error code"));

		// the host's lifecycle: pause drops the listener before destroy
		api.onPause(host);
		api.onDestroy(host);
		assertTrue(HostRunner.pump(() -> logged("service has stopped") && HostRunner.service() == null, 10000));
		// Only "started" was ever recorded: nothing reached the listener after pause and destroy.
		assertEquals(1, events.size());
	}

	@Test
	public void unknownAppIdReportsError100AndStillStarts() {
		HostRunner.mountSdCard();
		initialize("no-such-app");
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
		// A bad app id is reported with code 100, yet the engine still reports started.
		assertTrue(logged("error code: 100"));
	}

	@Test
	public void noUrlOrAppIdReportsError100AndStillStarts() {
		HostRunner.mountSdCard();
		// Both null takes the same path as an unknown app id.
		initialize(null, null);
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
		assertTrue(logged("error code: 100"));
	}

	@Test
	public void sessionIdIsAlways32HexDigitsIn8_4_4_4_12() {
		for (int i = 0; i < 100; i++) {
			new PelmeVexService();
			String id = PelmeVexService.getSessionId();
			// Uppercase hex only; 100 fresh services guard against a rare id that is short or
			// lowercase.
			assertTrue(id, id.matches("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}"));
		}
	}

	@Test
	public void noSdCardReportsError10AndStopsTheEngine() {
		// No mountSdCard here, unlike the tests that expect a start.
		initialize("demo-app");
		// The trailing space keeps "error code: 100" from matching this check.
		assertTrue(HostRunner.pump(() -> logged("error code: 10 ") && HostRunner.service() == null, 10000));
		assertTrue(logged("service has stopped"));
		assertTrue(events.isEmpty());
		// The engine stops before any callback and before any request reaches the server.
		assertTrue(server.hits().isEmpty());
	}
}

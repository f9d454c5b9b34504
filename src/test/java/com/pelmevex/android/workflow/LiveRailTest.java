/*
 * Runs one zone of the video-app manifest end to end against AdServer: initialize, onStarted,
 * load, onAdReady, a look at the state the service keeps for the zone, then show and
 * AdViewActivity until onAdClosed. Each step waits through HostRunner.pump for the event the
 * previous one causes, so the order is fixed. A last check feeds two new states straight into the
 * workflow with the same HTML.
 */
package com.pelmevex.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A liverailsdk zone from the liverailsdk (VAST) ad source through the LiveRail AdView to the close. */
@RunWith(RobolectricTestRunner.class)
public class LiveRailTest {
	private static final String ZONE = "liverail-zone";
	/**
	 * A field initializer, so JUnit's new instance per test starts its own server, which tearDown
	 * stops.
	 */
	private final AdServer server = AdServer.start();
	/**
	 * Listener callbacks in arrival order, as text such as 'ready liverail-zone'; the waits match
	 * these strings.
	 */
	private final List<String> events = new ArrayList<String>();

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void liverailZoneLoadsPlaysInAdViewActivityAndCloses() {
		HostRunner.mountSdCard();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PelmevexAPI.getInstance().initialize(host, server.baseUrl() + "manifest/", "video-app", new IAdEventsListener() {
			public void onStarted(String status) { events.add("started"); }
			public void onAdReady(String zone) { events.add("ready " + zone); }
			public void onAdUnavailable(String zone) { events.add("unavailable " + zone); }
			public void onAdRewardConfirmation(String zone) { events.add("reward " + zone); }
			public void onAdClosed(String zone) { events.add("closed " + zone); }
		});
		PelmevexAPI.getInstance().onResume(host);
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
		// The extras map is null here, where LoadTest passes an empty one.
		PelmevexAPI.getInstance().load(host, ZONE, null);
		assertTrue(events.toString(), HostRunner.pump(() -> events.contains("ready " + ZONE), 20000));

		// The body came from the vast provider's url.
		String call = server.hits().stream().filter(h -> h.startsWith("GET /ads/vast")).findFirst().get();
		// The zone travels as a query item, with rnd last, and AdServer picks the body by that
		// item.
		assertTrue(call, call.matches("GET /ads/vast\\?fmt=vast2&zone=liverail-zone&.*sdk=1\\.7\\.1.*&rnd=\\d+"));
		// Init params: macros first, then the state's values, then literals; unresolved macros are left out.
		LiveRailAdState state = (LiveRailAdState) PelmeVexService.getByZone(ZONE);
		Map<String, Object> params = state.initParams;
		assertEquals("video-app", params.get("LR_APP_ID"));
		assertEquals(ZONE, params.get("LR_ZONE"));
		assertEquals("ad-42", params.get("LR_ADID"));
		assertEquals("1331", params.get("LR_PUBLISHER_ID"));
		assertTrue(((String) params.get("LR_RND")).matches("\\d+"));
		assertEquals("0", params.get("LR_TIMEOUT_STREAM"));
		assertFalse(params.containsKey("LR_UNKNOWN"));
		assertEquals("order-77", state.getOrderId());
		assertEquals("cr-9", state.getCreativeId());

		PelmevexAPI.getInstance().show(host, ZONE);
		// This pump result is not asserted; if nothing started, getNextStartedActivity gives null
		// and the next line throws.
		HostRunner.pump(() -> shadowOf(host).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals("LiveRail", intent.getStringExtra("AdType"));
		// Built by hand from the captured intent, since Robolectric records a started activity
		// without creating it.
		ActivityController<AdViewActivity> shown = Robolectric.buildActivity(AdViewActivity.class, intent).setup();
		assertTrue(events.toString(), HostRunner.pump(() -> events.contains("closed " + ZONE), 10000));
		assertTrue(shown.get().isFinishing());
		// After the close the state no longer holds its view.
		assertNull(state.adView);

		// Two ads in their workflows at once: each one's events end its own load.
		PelmeVexRuntime rt = new PelmeVexRuntime(null);
		for (String zone : new String[] {"zone-a", "zone-b"}) {
			// Both states share the HTML loaded above, so only the zone differs; the wait below
			// needs a ready event for each.
			AdState ad = AdStateFactory.getInstance().create(LiveRailWorkflow.TYPE, new AdLoadRequestEvent(zone, new HashMap<String, String>()));
			ad.setHtml(state.getHtml());
			WorkflowRegistry.getInstance().retrieve(LiveRailWorkflow.TYPE).process(ad, rt);
		}
		assertTrue(events.toString(), HostRunner.pump(() -> events.contains("ready zone-a") && events.contains("ready zone-b"), 5000));
	}
}

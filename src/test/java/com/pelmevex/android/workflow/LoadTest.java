/*
 * Every test starts the SDK on demo-app against a new AdServer and waits for onStarted first, then
 * loads a zone through PelmevexAPI and inspects the AdState PelmeVexService keeps for it. The
 * listener records each callback as text in order, so tests compare the whole list.
 */
package com.pelmevex.android.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.IPelmevexAPI;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Load through PelmevexAPI: a zone's body, its type's workflow or the backfill, ends in onAdReady or onAdUnavailable. */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	private AdServer server;
	private Activity host;
	private final List<String> events = new ArrayList<String>();
	/**
	 * One shared API object; each setUp initializes it again with a new host and server.
	 */
	private final IPelmevexAPI api = PelmevexAPI.getInstance();

	@Before
	public void setUp() {
		server = AdServer.start();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		HostRunner.mountSdCard();
		api.initialize(host, server.baseUrl() + "manifest/", "demo-app", new IAdEventsListener() {
			public void onStarted(String status) { events.add(status); }
			public void onAdReady(String zone) { events.add("ready " + zone); }
			public void onAdUnavailable(String zone) { events.add("unavailable " + zone); }
			public void onAdRewardConfirmation(String zone) { events.add("reward " + zone); }
			public void onAdClosed(String zone) { events.add("closed " + zone); }
		});
		api.onResume(host);
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for a second event, the load's ready or unavailable after the start status, so a
	 * second call in one test would not wait at all; the state is null when the zone got none.
	 */
	private AdState load(String zone) {
		api.load(host, zone, new HashMap<String, String>());
		assertTrue(HostRunner.pump(() -> events.size() > 1, 20000));
		return PelmeVexService.getByZone(zone);
	}

	@Test
	public void pelmevexZoneGetsItsAssetsAndTheScript() throws Exception {
		AdState ad = load("pelmevex-zone");
		assertEquals("[started, ready pelmevex-zone]", events.toString());
		String html = ad.getReplacedHtml();
		Matcher src = Pattern.compile("src=\"file://([^\"]+)\"").matcher(html);
		assertTrue(html, src.find());
		File asset = new File(src.group(1));
		// The file must sit in the app's private pelmevex directory with the same byte count as
		// the source, so all of it was written.
		assertEquals(host.getDir("pelmevex", Activity.MODE_PRIVATE), asset.getParentFile());
		assertEquals(Files.size(Paths.get("stubs/host/data/assets/pixel.png")), asset.length());
		assertFalse(html, html.contains(server.baseUrl() + "assets/"));
		// The emitted script must be present and its placeholder gone.
		assertTrue(html.contains(ScriptManager.getInstance().emit(false)));
		assertFalse(html.contains("<!--INJECT_JAVASCRIPT-->"));
		assertEquals("1001", ad.getLocalAdId());
	}

	@Test
	public void unknownZoneIsUnavailableAndSoIsItsShow() {
		assertNull(load("no-such-zone"));
		assertEquals("[started, unavailable no-such-zone]", events.toString());
		api.show(host, "no-such-zone");
		// Show on a zone with no ready ad adds a third event, again unavailable.
		assertTrue(HostRunner.pump(() -> events.size() > 2, 5000));
		assertEquals("unavailable no-such-zone", events.get(2));
	}

	@Test
	public void typelessBodyIsBackfilledAsTheAd() throws Exception {
		AdState ad = load("typeless-zone");
		assertEquals("[started, ready typeless-zone]", events.toString());
		String body = new String(Files.readAllBytes(Paths.get("stubs/host/data/ads/typeless-zone.html")), "UTF-8");
		// The backfilled HTML must equal the served file exactly, so nothing is injected into it.
		assertEquals(body, ad.getReplacedHtml());
	}
}

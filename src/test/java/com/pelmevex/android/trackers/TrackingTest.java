/*
 * Checks the SDK's outgoing tracking three ways: a full start against AdServer that waits for the
 * manifest tracker's GET /track/ request, the URLs AppTrak builds read back into key/value maps,
 * and Address filled from a geoencode-style JSON reply. The first test then configures trackers
 * through a fresh ManifestManagerImpl to see that bad input keeps the current TrackerManager.
 */
package com.pelmevex.android.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.ManifestManagerImpl;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Manifest trackers hit with their macros, AppTrak's URLs and the /geoencode reply. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void manifestTrackerIsHitWithMacrosFilled() throws Exception {
		AdServer server = AdServer.start();
		try {
			HostRunner.mountSdCard();
			Activity host = Robolectric.buildActivity(Activity.class).setup().get();
			PelmevexAPI.getInstance().initialize(host, server.baseUrl() + "manifest/", "demo-app", new IAdEventsListener() {
				public void onStarted(String status) {}
				public void onAdReady(String zone) {}
				public void onAdUnavailable(String zone) {}
				public void onAdRewardConfirmation(String zone) {}
				public void onAdClosed(String zone) {}
			});
			PelmevexAPI.getInstance().onResume(host);
			// Waits on the server's hit log, not on a listener, since the tracker request itself
			// is under test.
			assertTrue(HostRunner.pump(() -> server.hits().stream().anyMatch(h -> h.startsWith("GET /track/")), 20000));
			String device = PelmeVexService.getDeviceIdentifier();
			String hit = server.hits().stream().filter(h -> h.startsWith("GET /track/")).findFirst().get();
			// The expected query is rebuilt from the SDK's own session and device ids, the device
			// encoded by AppTrak.URLEncode and empty when absent; r only needs digits.
			assertTrue(hit, hit.matches("GET /track/manifest\\?app=demo-app&sid=" + PelmeVexService.getSessionId()
					+ "&dev=" + (device == null ? "" : AppTrak.URLEncode(device)) + "&r=\\d+"));
		} finally {
			// In finally so the server stops even when an assertion above fails.
			server.stop();
		}

		// A malformed trackers entry leaves the configured manager in place.
		TrackerManager configured = TrackerManager.getInstance();
		new ManifestManagerImpl(RuntimeEnvironment.getApplication())
				.configureTrackerManager(new JSONObject("{\"trackers\":[{\"event\":\"OnInit\"}]}"));
		assertSame(configured, TrackerManager.getInstance());
	}

	/**
	 * Splits after the first '?' on '&', and each item at its first '=', so values may hold '='
	 * but not '&'; nothing is decoded, a later duplicate key wins, and an item with no '=' makes
	 * substring throw.
	 */
	private static Map<String, String> query(String url) {
		Map<String, String> items = new HashMap<String, String>();
		for (String item : url.substring(url.indexOf('?') + 1).split("&")) {
			items.put(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
		}
		return items;
	}

	@Test
	public void appTrakUrlsCarryTheirFields() {
		Map<String, String> q = query(AppTrak.createURL("ManifestLoaded", "ext"));
		assertEquals("ManifestLoaded", q.get("eact"));
		assertEquals("ext", q.get("eval"));
		assertEquals(String.valueOf(PelmeVexService.getSessionId()), q.get("eses"));
		assertEquals("Android", q.get("ecmd3"));
		assertEquals("1.7.1", q.get("ecmd6"));
		assertEquals("json", q.get("format"));
		assertTrue(q.get("ecmd2").matches("\\d+"));

		q = query(AppTrak.createMetricsUrl("vid25", "true", "zone1", "order-7", "ad-42", "cr-9", "video"));
		assertEquals("zone1", q.get("mbzn"));
		assertEquals("order-7", q.get("euui"));
		assertEquals("ad-42", q.get("mbai"));
		assertEquals("cr-9", q.get("mbci"));
		assertEquals("vid25", q.get("eact"));
		assertEquals("true", q.get("eval"));
		assertEquals("video", q.get("ecmd4"));
		// values that would break the query lose their '&' and '='
		assertEquals("a+bc", AppTrak.URLEncode("a b&c="));
	}

	@Test
	public void addressReadsAGeoencodeReply() throws Exception {
		Address a = new Address();
		a.read(new JSONObject("{\"type\":\"Feature\",\"properties\":{\"IpAddress\":\"198.51.100.7\",\"Address\":{"
				+ "\"Continent\":{\"IsoCode\":\"NA\",\"GeoNameId\":\"6255149\",\"Name\":\"North America\"},"
				+ "\"Country\":{\"IsoCode\":\"CA\",\"Name\":\"Canada\",\"names\":{\"fr\":\"Canada\",\"de\":\"Kanada\"}},"
				+ "\"City\":{\"GeoNameId\":\"6167865\",\"Name\":\"Toronto\"},"
				+ "\"StateProvince\":{\"IsoCode\":\"ON\",\"Name\":\"Ontario\"},\"Postal\":{\"Code\":\"M5V\"},"
				+ "\"Location\":{\"Latitude\":\"43.64\",\"Longitude\":\"-79.38\",\"TimeZone\":\"America/Toronto\"}}}}"));
		assertEquals("198.51.100.7", a.ipAddress);
		assertEquals("North America", a.continent.name);
		assertEquals("CA", a.country.isoCode);
		// The reply's Country has no GeoNameId, and the field is expected as an empty string, not
		// null.
		assertEquals("", a.country.geoNameId);
		assertEquals("Kanada", a.country.names.get("de"));
		assertEquals("Toronto", a.city.name);
		assertEquals("ON", a.stateProvince.isoCode);
		// Postal.Code is flattened onto Address itself, while the other sections stay nested
		// objects.
		assertEquals("M5V", a.postalCode);
		assertEquals("43.64", a.location.latitude);
		assertEquals("America/Toronto", a.location.timeZone);
	}
}

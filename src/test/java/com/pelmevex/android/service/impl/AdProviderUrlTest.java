/*
 * Builds each ad source provider as the SDK would, by reading an ad_source JSON into a Manifest
 * and passing it to the shared AdSourceManagerImpl, then checks the URL getUrl returns for a zone.
 * Targeting keywords are process-wide state set on PelmeVexService, so the After hook empties them
 * to keep one test's keywords out of the next.
 */
package com.pelmevex.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad url each provider builds from a manifest's ad source, as AdLoader asks for it. */
@RunWith(RobolectricTestRunner.class)
public class AdProviderUrlTest {

	/**
	 * The argument is spliced in as JSON text, so it must be an object literal or the JSONObject
	 * constructor throws.
	 */
	private AdSourceProvider providerFor(String adSource) throws Exception {
		Manifest manifest = new Manifest();
		manifest.read(new JSONObject("{\"developer\":{\"code\":\"demo\"},\"ad_source\":" + adSource + "}"));
		AdSourceManager manager = AdSourceManagerImpl.getInstance(RuntimeEnvironment.getApplication());
		manager.setAdSourceProperties(manifest.getAdSource());
		return manager.getDefaultProvider();
	}

	@After
	public void resetKeywords() {
		PelmeVexService.setAdditionalTargetingKeywords(new HashMap<String, String>());
	}

	@Test
	public void doubleclickPathCarriesCodeZonePropertiesKeywordsAndOrd() throws Exception {
		HashMap<String, String> extra = new HashMap<String, String>();
		// Worked case: 'red;x=1' is expected back as red_x_1, each separator replaced by '_'.
		extra.put("team", "red;x=1");
		PelmeVexService.setAdditionalTargetingKeywords(extra);
		AdSourceProvider p = providerFor("{\"source_type\":\"doubleclick\",\"base_uri\":\"http://ads.test/ads/\","
				+ "\"uri_properties\":\"sz=320x480;\"}");

		String url = p.getUrl("demo", "zone1");
		// The pattern fixes the order: base_uri, code, zone, uri_properties as given, keyword
		// pairs, then ord and digits last; [^?]* also forbids a query string.
		assertTrue(url, url.matches("http://ads\\.test/ads/demo/zone1;sz=320x480;[^?]*;ord=\\d+"));
		assertTrue(url, url.contains(";sdk=1.7.1"));
		// unencoded extra keywords can't break the ;k=v pairs
		assertTrue(url, url.contains(";team=red_x_1;"));

		// uri_properties may be left out
		String bare = providerFor("{\"source_type\":\"doubleclick\",\"base_uri\":\"http://ads.test/ads/\"}").getUrl("demo", "zone1");
		assertTrue(bare, bare.startsWith("http://ads.test/ads/demo/zone1;") && !bare.contains("null"));
	}

	@Test
	public void falkQueryHasPropertiesPlacementKeywordsAndRnd() throws Exception {
		AdSourceProvider p = providerFor("{\"source_type\":\"falk\",\"base_uri\":\"http://falk.test/serve\","
				+ "\"uri_properties\":\"app=demo&sz=320x50\",\"size\":\"320x50\",\"zone_mapping\":{\"zone1\":\"plc 7\"}}");

		String url = p.getUrl("demo", "zone1");
		// This source type builds a query instead: uri_properties, type=ifr, then the zone_mapping
		// placement form-encoded, its space becoming '+'.
		assertTrue(url, url.startsWith("http://falk.test/serve?app=demo&sz=320x50&type=ifr&plc=plc+7&"));
		assertTrue(url, url.contains("&sdk=1.7.1&") && url.matches(".*&rnd=\\d+"));
		// An unmapped zone gives null, not a URL without plc.
		assertNull(p.getUrl("demo", "unmapped"));
		assertEquals("http://falk.test/pelmevex/adi/demo/zone1;320x50", p.getLogicalUrl("demo", "zone1"));
		assertNull(new FalkAdProvider().getLogicalUrl("demo", "zone1"));
	}

	@Test
	public void mappedUrlIsTheZonesMappingOrNull() throws Exception {
		AdSourceProvider p = providerFor("{\"source_type\":\"mapped\",\"uri_mapping\":{\"zone1\":\"http://m.test/a?z=1\"}}");

		assertEquals("http://m.test/a?z=1", p.getUrl("demo", "zone1"));
		assertNull(p.getUrl("demo", "zone2"));
	}
}

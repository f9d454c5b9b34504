/*
 * Checks Manifest.read on JSON that never crosses the network: the served demo manifest with
 * {base} filled by hand, small inline ad sources, an error answer, and an asset with bad dates. It
 * also pins the static helpers createIdFromURL and the UTC date parse and format pair.
 */
package com.pelmevex.android.service.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void readsTheServedManifestIntoSourceCreativesAndAssets() throws Exception {
		// A relative path, so the tests must run from the project root; the replace repeats what
		// AdServer does when serving the file.
		String text = new String(Files.readAllBytes(Paths.get("stubs/host/data/manifest/demo-app.json")),
				StandardCharsets.UTF_8).replace("{base}", "http://127.0.0.1:1234");
		Manifest m = new Manifest();
		m.read(new JSONObject(text));

		assertEquals("demo", m.getDeveloper().getCode());
		assertTrue(m.getAdSource() instanceof DfpAdSource);
		assertEquals(3600 * 1000L, m.getTTL());
		Map<String, Asset> assets = m.getCreative(1001L).getAssets(m);
		String id = Manifest.createIdFromURL("http://127.0.0.1:1234/assets/pixel.png");
		assertEquals("http://127.0.0.1:1234/assets/pixel.png", assets.get(id).getUrl());
		assertTrue(m.isAssetDefined(id));
	}

	@Test
	public void doubleclickUriMappingIsReadAndWrittenBack() throws Exception {
		Manifest m = new Manifest();
		m.read(new JSONObject("{\"ad_source\":{\"source_type\":\"doubleclick\",\"uri_mapping\":{\"zone1\":\"http://m.test/a\"}}}"));
		DfpAdSource source = (DfpAdSource) m.getAdSource();
		assertEquals("http://m.test/a", source.getUriMapping().get("zone1"));
		JSONObject written = new JSONObject();
		source.toJSON(written);
		assertEquals("http://m.test/a", written.getJSONObject("uri_mapping").getString("zone1"));
	}

	@Test
	public void answerWithoutAdSourceReadsAsInvalidWithDefaultTtl() throws Exception {
		Manifest m = new Manifest();
		// A ttl of 0 is expected to read as DEFAULT_TTL, and an answer holding only an error
		// leaves no ad source.
		m.read(new JSONObject("{\"error\":\"unknown app id\",\"ttl\":0}"));
		assertNull(m.getAdSource());
		assertEquals(Manifest.DEFAULT_TTL, m.getTTL());
	}

	@Test
	public void assetIdsAreFlatFileNames() throws Exception {
		String id = Manifest.createIdFromURL("http://cdn.test:8080/a/../b c.png?v=2");
		// Worked case: scheme and query are dropped, host and port kept, and ':', '/' and the
		// space each become '_', so '..' stays inside the name and is no path step.
		assertEquals("cdn.test_8080_a_.._b_c.png", id);
		// The host is part of the id, so the same path on another host gets another id.
		assertNotEquals(id, Manifest.createIdFromURL("http://cdn2.test:8080/a/../b c.png"));
		try {
			Manifest.createIdFromURL("no url");
			fail();
		} catch (MalformedURLException expected) {
		}
	}

	@Test
	public void datesAreUtcAndStrict() throws Exception {
		Calendar c = Manifest.parseDatetime("2015-06-30T23:30:00Z");
		// Setting UTC before reading the hour keeps the check independent of the JVM's default
		// zone.
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
		assertEquals("2015-06-30T23:30:00Z", Manifest.toDateString(c));
		try {
			// An invalid date inside one asset makes the whole read fail with JSONException.
			new Manifest().read(new JSONObject("{\"assets\":[{\"url\":\"http://h/x.png\",\"content_type\":\"image/png\","
					+ "\"size\":1,\"always_cache\":0,\"expiration_date\":\"2015-13-40T00:00:00Z\",\"last_modified\":\"x\"}]}"));
			fail();
		} catch (JSONException expected) {
		}
	}
}

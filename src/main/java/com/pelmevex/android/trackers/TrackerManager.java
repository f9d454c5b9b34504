/*
 * Holds (event, url) tracker pairs from the manifest and fires every matching url when an event is
 * posted. A manager is built with newInstance, filled by configure, then published with
 * setConfiguredInstance. getInstance reads that volatile reference, so other threads see the
 * trackers added before publishing. postEvent replaces each macro through Macros, falling back to
 * the ad's zone for %ZONE% and a random number for %RAND%, URL-encodes the values and passes the
 * url to AppTrak.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdState;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hits the tracker URLs the manifest's "trackers" configure for an event, e.g.
 * [{"event": "OnManifestLoaded", "url": "http://host/track?app=%APPID%&r=%RAND%"}], with the
 * %NAME% macros filled in. The hits go out on AppTrak's dispatcher thread.
 */
public class TrackerManager {
	private static final Pattern MACRO = Pattern.compile("%[A-Za-z0-9_]+%");
	private static volatile TrackerManager configured;
	/**
	 * Not synchronized: configure must finish before the manager is published, after which the
	 * list is only read.
	 */
	private final List<String[]> trackers = new ArrayList<String[]>();

	/**
	 * The configured manager, else one with no trackers.
	 */
	public static TrackerManager getInstance() {
		TrackerManager m = configured;
		// Makes a new empty manager on each call while none is configured, so events posted before
		// configuration hit no url.
		return m != null ? m : new TrackerManager();
	}

	public static TrackerManager newInstance() {
		return new TrackerManager();
	}

	public static void setConfiguredInstance(TrackerManager manager) {
		configured = manager;
	}

	/**
	 * Throws on a malformed entry, leaving this manager unfit to be set as the configured one.
	 */
	public void configure(JSONArray json) throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONObject o = json.getJSONObject(i);
			trackers.add(new String[] { o.getString("event"), o.getString("url") });
		}
	}

	public void postEvent(String event) {
		postEvent(event, null);
	}

	public void postEvent(String event, AdState state) {
		for (String[] t : trackers) {
			// Event names must match exactly and case-sensitively; several trackers for the same
			// event all fire.
			if (t[0].equals(event)) {
				String url = fill(t[1], state);
				Loggy.tracker("tracker " + event + ": " + url);
				AppTrak.trackURL(url);
			}
		}
	}

	private String fill(String url, AdState state) {
		Matcher m = MACRO.matcher(url);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group();
			String v = Macros.getInstance().get(name);
			// Macros takes precedence. %ZONE% needs an AdState, so postEvent(event) without a
			// state leaves it empty.
			if (v == null && "%ZONE%".equals(name) && state != null)
				v = state.getZone();
			if (v == null && "%RAND%".equals(name))
				v = Macros.random();
			// An unknown or unresolved macro becomes empty. quoteReplacement stops a $ or \ in the
			// encoded value from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : AppTrak.URLEncode(v)));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

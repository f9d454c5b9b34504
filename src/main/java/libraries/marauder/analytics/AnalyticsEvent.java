/*
 * A named event whose time stays 0 until the logger stamps it; toJSON and toString both use the
 * name and time.
 */
package libraries.marauder.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
	public AnalyticsEvent(String name) {
		this.name = name;
	}

	JSONObject toJSON() throws JSONException {
		return new JSONObject().put("name", name).put("time", time);
	}

	@Override
	public String toString() {
		return name + "@" + time;
	}

	final String name;
	long time;
}

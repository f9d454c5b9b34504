/*
 * When dispatchEvents posts it, it runs on the handler thread right after the flush task, so the
 * file it reads already holds the buffered events.
 */
package libraries.marauder.analytics;

import libraries.debug.log.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Posts the kept events as one JSON array to the endpoint and deletes them once it took them. */
class EventSendTask implements Runnable {
	EventSendTask(DefaultAnalyticsLogger analytics) {
		this.analytics = analytics;
	}

	@Override
	public void run() {
		if (!analytics.eventsFile.exists()) {
			return;
		}
		try {
			JSONArray events = new JSONArray();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(analytics.eventsFile), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; ) {
					// One malformed line throws JSONException and stops the whole send, leaving
					// the file as it was.
					events.put(new JSONObject(line));
				}
			}
			byte[] body = events.toString().getBytes("UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(analytics.endpoint).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json");
				// The fixed length is the exact byte count of the UTF-8 body, so the body is sent
				// without chunking.
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
				int code = connection.getResponseCode();
				DebugLog.log("DefaultAnalyticsLogger", "Sent %d events: %d.", events.length(), code);
				// Integer division picks the status class: 204 / 100 is 2 and the file is deleted;
				// 500 keeps it for a later send.
				if (code / 100 == 2) {
					analytics.eventsFile.delete();
				}
			} finally {
				// Disconnects every time, even when writing the body or reading the response
				// failed.
				connection.disconnect();
			}
		} catch (IOException | JSONException e) {
			DebugLog.log("DefaultAnalyticsLogger", "Could not send events: %s", e);
		}
	}

	final DefaultAnalyticsLogger analytics;
}

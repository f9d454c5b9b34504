/*
 * Runs on the logger's handler thread and writes the file in UTF-8.
 */
package libraries.marauder.analytics;

import libraries.debug.log.DebugLog;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/** Appends the buffered events to the logger's file, one JSON object a line, and empties the buffer. */
class EventFlushTask implements Runnable {
	EventFlushTask(DefaultAnalyticsLogger analytics) {
		this.analytics = analytics;
	}

	@Override
	public void run() {
		List<AnalyticsEvent> events = analytics.eventStore.getEvents();
		if (events.isEmpty()) {
			// With nothing buffered the file is neither created nor touched.
			return;
		}
		// true opens the file for append, so lines from earlier runs that were not yet sent stay.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(analytics.eventsFile, true), "UTF-8")) {
			for (AnalyticsEvent event : events) {
				out.write(event.toJSON().toString() + "\n");
			}
			// The buffer is cleared only after every line was written; on an error it stays for
			// the next run.
			events.clear();
		} catch (IOException | JSONException e) {
			DebugLog.log("DefaultAnalyticsLogger", "Could not keep events: %s", e);
		}
	}

	final DefaultAnalyticsLogger analytics;
}

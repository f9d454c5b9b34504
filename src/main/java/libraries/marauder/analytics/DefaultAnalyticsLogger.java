/*
 * Runs buffering, flushing and sending on one background looper thread, so the event store's plain
 * list needs no locking as long as only posted tasks touch it. dispatchEvents posts the file write
 * before the upload on the same handler, which runs them in that order.
 */
package libraries.marauder.analytics;

import android.content.Context;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs analytics events: each one is stamped and buffered on the logger's own looper; 15 seconds after the
 * last one, or at the 50th, the buffer is kept on disk and sent as one JSON post to the endpoint.
 */
public class DefaultAnalyticsLogger {
	public DefaultAnalyticsLogger(Context context, String endpoint) {
		this.endpoint = endpoint;
		this.eventsFile = new File(context.getFilesDir(), "analytics-events");
		HandlerThread thread = new HandlerThread("DefaultAnalyticsLogger") {
			@Override
			protected void onLooperPrepared() {
				synchronized (DefaultAnalyticsLogger.this) {
					handler = new AnalyticsHandler(DefaultAnalyticsLogger.this);
					DefaultAnalyticsLogger.this.notifyAll();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		// The constructor blocks until onLooperPrepared has made the handler, so logEvent can post
		// right away; the while loop rides out spurious wakeups.
		synchronized (this) {
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					// The interrupt flag is set again before the constructor gives up.
					Thread.currentThread().interrupt();
					throw new IllegalStateException(e);
				}
			}
		}
	}

	public void logEvent(AnalyticsEvent event) {
		execute(new EventRunnable(this, event));
	}

	void prepareEvent(AnalyticsEvent event) {
		event.time = System.currentTimeMillis();
	}

	void flush() {
		handler.sendEmptyMessage(1);
	}

	void dispatchEvents() {
		execute(new EventFlushTask(this));
		execute(new EventSendTask(this));
	}

	void execute(Runnable task) {
		handler.post(task);
	}

	static class EventStore {
		private final List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>();

		void add(AnalyticsEvent event) {
			events.add(event);
		}

		List<AnalyticsEvent> getEvents() {
			return events;
		}
	}

	final String endpoint;
	final File eventsFile;
	final EventStore eventStore = new EventStore();
	volatile AnalyticsHandler handler;
}

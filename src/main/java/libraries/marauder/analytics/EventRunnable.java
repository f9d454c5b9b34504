/*
 * Records one analytics event on the logger: it prepares the event, adds it to the logger's event
 * store, and then either flushes at once or re-arms the handler's delayed message 2.
 */
package libraries.marauder.analytics;

import libraries.debug.log.DebugLog;

class EventRunnable implements Runnable {
	EventRunnable(DefaultAnalyticsLogger analytics, AnalyticsEvent event) {
		this.analytics = analytics;
		this.event = event;
	}

	@Override
	public void run() {
		analytics.prepareEvent(event);
		DebugLog.log("DefaultAnalyticsLogger", "New event %s.", event);
		analytics.eventStore.add(event);
		// Clearing any pending message 2 first keeps at most one timeout queued from here, so the
		// 15 seconds count from the newest event rather than the first.
		analytics.handler.removeMessages(2);

		// Flush once 50 events are buffered, otherwise restart the 15 second timeout
		if (analytics.eventStore.getEvents().size() >= 50) {
			analytics.flush();
		} else {
			analytics.handler.sendEmptyMessageDelayed(2,
					15000L);
		}
	}

	final DefaultAnalyticsLogger analytics;
	private AnalyticsEvent event;
}

/*
 * Routes handler messages for the analytics logger: message 1 calls dispatchEvents, and message 2,
 * sent when the inactivity timeout expires, queues a flush task followed by a send task.
 */
package libraries.marauder.analytics;

import android.os.Handler;
import android.os.Message;

class AnalyticsHandler extends Handler {
	AnalyticsHandler(DefaultAnalyticsLogger analytics) {
		this.analytics = analytics;
	}

	@Override
	public void handleMessage(Message message) {
		// 1 dispatches the buffered events, 2 is the delayed timeout after the last new event
		if (message.what == 1) {
			analytics.dispatchEvents();
		} else if (message.what == 2) {
			analytics.execute(new EventFlushTask(analytics));
			analytics.execute(new EventSendTask(analytics));
		}
	}

	final DefaultAnalyticsLogger analytics;
}

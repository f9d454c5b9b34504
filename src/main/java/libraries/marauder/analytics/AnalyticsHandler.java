package libraries.marauder.analytics;

import android.os.Handler;
import android.os.Message;

class AnalyticsHandler extends Handler {
	AnalyticsHandler(DefaultAnalyticsLogger analytics) {
		this.analytics = analytics;
	}

	@Override
	public void handleMessage(Message folMessage) {
		// 1 dispatches the buffered events, 2 is the delayed timeout after the last new event
		if (folMessage.what == 1) {
			analytics.dispatchEvents();
		} else if (folMessage.what == 2) {
			analytics.execute(new EventFlushTask(analytics));
			analytics.execute(new EventSendTask(analytics));
		}
	}

	final DefaultAnalyticsLogger analytics;
}

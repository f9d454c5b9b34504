/*
 * Drives a DefaultAnalyticsLogger against the stub AdServer under Robolectric. It logs three
 * events, then drains and advances the logger's background loopers by 15 s, and prints the
 * server's hits and bodies. It then logs fifty more events and only drains the loopers, with no
 * clock move, before printing the hits again. Nothing reaches the server except through settle, so
 * each print must come after a settle call.
 */
package com.pelmevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelmevex.stubs.AdServer;

import libraries.marauder.analytics.AnalyticsEvent;
import libraries.marauder.analytics.DefaultAnalyticsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Example: logs events into a DefaultAnalyticsLogger pointed at the stub ad server's /analytics. Three events
 * reach the server as one post once the 15 s timer fires, fifty more as one post at once at the 50th.
 * Runs under Robolectric, which plays Android's clock and loopers: mvn -B test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {
	@Test
	public void run() {
		AdServer server = AdServer.start();
		// The path "analytics" is appended to baseUrl() directly, with no separator added here.
		DefaultAnalyticsLogger logger = new DefaultAnalyticsLogger(RuntimeEnvironment.getApplication(), server.baseUrl() + "analytics");
		for (int i = 1; i <= 3; i++) {
			logger.logEvent(new AnalyticsEvent("example-" + i));
		}
		settle(Duration.ofSeconds(15));
		System.out.println("After the timer: " + server.hits() + " " + server.bodies());
		for (int i = 1; i <= 50; i++) {
			logger.logEvent(new AnalyticsEvent("burst-" + i));
		}
		// Duration.ZERO drains queued work without moving the clock, so a post seen here comes
		// from the burst itself and not from the timer.
		settle(Duration.ZERO);
		System.out.println("After the 50th event: " + server.hits());
		server.stop();
	}

	/** Lets the logger's looper take what it was given, then moves Android's clock on. */
	private static void settle(Duration time) {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// The main looper is skipped, so only background loopers such as the logger's are run.
			if (looper != Looper.getMainLooper()) {
				// idle() first runs what is already queued, then idleFor moves that looper's
				// clock, so undelayed messages go out before timed ones.
				shadowOf(looper).idle();
				shadowOf(looper).idleFor(time);
			}
		}
	}
}

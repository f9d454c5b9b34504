/*
 * Drives DefaultAnalyticsLogger through its handler's looper: Robolectric's idle runs what
 * logEvent posted and idleFor advances the clock, so the send timer and the batch limit are
 * checked without real waiting.
 */
package libraries.marauder.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelmevex.stubs.AdServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DefaultAnalyticsLoggerTest {
	private AdServer server;

	@Before
	public void setUp() {
		server = AdServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private DefaultAnalyticsLogger logger(String path) {
		return new DefaultAnalyticsLogger(RuntimeEnvironment.getApplication(), server.baseUrl() + path);
	}

	/**
	 * Idling after the loop makes every logEvent take effect before the caller looks at the
	 * server.
	 */
	private static void log(DefaultAnalyticsLogger logger, int count) {
		for (int i = 0; i < count; i++) {
			logger.logEvent(new AnalyticsEvent("event" + i));
		}
		shadowOf(logger.handler.getLooper()).idle();
	}

	private static void advance(DefaultAnalyticsLogger logger, long millis) {
		shadowOf(logger.handler.getLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void sendsOnePostOnceTheTimerFires() throws Exception {
		DefaultAnalyticsLogger logger = logger("analytics");
		log(logger, 2);
		advance(logger, 10000);
		// Worked case: the timer restarts at 10000, so the send comes at 25000, not 15000: nothing
		// at 24999, then one POST with all three events.
		log(logger, 1); // restarts the timer
		advance(logger, 14999);
		assertEquals(Collections.emptyList(), server.hits());
		advance(logger, 1);
		assertEquals(Arrays.asList("POST /analytics"), server.hits());
		assertEquals(3, new JSONArray(server.bodies().get(0)).length());
	}

	@Test
	public void sendsAtOnceAtTheFiftiethEvent() throws Exception {
		DefaultAnalyticsLogger logger = logger("analytics");
		log(logger, 49);
		assertEquals(Collections.emptyList(), server.hits());
		// The fiftieth event posts during idle alone, with no clock advance.
		log(logger, 1);
		assertEquals(Arrays.asList("POST /analytics"), server.hits());
		assertEquals(50, new JSONArray(server.bodies().get(0)).length());
	}

	@Test
	public void keepsEventsOnDiskUntilTheEndpointTakesThem() throws Exception {
		// AdServer answers 404 on this path, so the two events stay in eventsFile; a second logger
		// for the same app sends them with its own event, three in all, and removes the file.
		DefaultAnalyticsLogger refused = logger("nowhere");
		log(refused, 2);
		advance(refused, 15000);
		assertEquals(Arrays.asList("POST /nowhere"), server.hits());
		assertTrue(refused.eventsFile.exists());
		DefaultAnalyticsLogger taken = logger("analytics");
		log(taken, 1);
		advance(taken, 15000);
		assertEquals(3, new JSONArray(server.bodies().get(1)).length());
		assertTrue(!taken.eventsFile.exists());
	}
}

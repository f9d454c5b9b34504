package com.pelmevex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Show of a loaded pelmevex ad: the page in AdViewActivity, its script bridge, reward and close. */
@RunWith(RobolectricTestRunner.class)
public class AdViewActivityTest {
	private static final String ZONE = "pelmevex-zone";
	private AdServer server;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		server = AdServer.start();
		HostRunner.mountSdCard();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The page's bridge call, as the emitted script makes it through mbx_internal. */
	private static JSONObject raise(WebView view, String cmd) throws Exception {
		// Robolectric's shadow hands back the object registered under that name, as the page would
		// see it.
		Object bridge = shadowOf(view).getJavascriptInterface("mbx_internal");
		Method m = bridge.getClass().getMethod("raiseCommand", String.class);
		m.setAccessible(true);
		// The reply is JSON text; is_valid, id, index and result are read from it below.
		return new JSONObject((String) m.invoke(bridge, cmd));
	}

	private static String cmd(String kind, String type, String id, String name, String args) {
		// args goes in unquoted, so callers pass whole JSON objects; index is always 0 and
		// namespace always pelmevex.
		return "{\"kind\":\"" + kind + "\",\"namespace\":\"pelmevex\",\"type\":\"" + type + "\",\"index\":0,\"id\":\""
				+ id + "\",\"name\":\"" + name + "\",\"arguments\":[" + args + "]}";
	}

	@Test
	public void showRunsThePageToRewardAndClose() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A fixed device id, which getSession must return below as udid.
		Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		PelmevexAPI.getInstance().initialize(host, server.baseUrl() + "manifest/", "demo-app", new IAdEventsListener() {
			public void onStarted(String status) { events.add("started"); }
			public void onAdReady(String zone) { events.add("ready " + zone); }
			public void onAdUnavailable(String zone) { events.add("unavailable " + zone); }
			public void onAdRewardConfirmation(String zone) { events.add("reward " + zone); }
			public void onAdClosed(String zone) { events.add("closed " + zone); }
		});
		PelmevexAPI.getInstance().onResume(host);
		assertTrue(HostRunner.pump(() -> events.contains("started"), 20000));
		PelmevexAPI.getInstance().load(host, ZONE, null);
		assertTrue(HostRunner.pump(() -> events.contains("ready " + ZONE), 20000));

		// An unknown zone is refused with onAdUnavailable and starts no activity, so the next
		// started activity belongs to the loaded zone.
		PelmevexAPI.getInstance().show(host, "no-such-zone");
		PelmevexAPI.getInstance().show(host, ZONE);
		assertTrue(HostRunner.pump(() -> events.contains("unavailable no-such-zone"), 5000));
		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(AdViewActivity.class.getName(), intent.getComponent().getClassName());
		// The zone travels to the activity as the adunit extra.
		assertEquals(ZONE, intent.getStringExtra("adunit"));

		PelmevexAPI.getInstance().onPause(host); // the ad covers the host
		ActivityController<AdViewActivity> shown = Robolectric.buildActivity(AdViewActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Layout: the WebView is the root's first child and the video layer its second.
		ViewGroup root = (ViewGroup) ((ViewGroup) shown.get().findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) root.getChildAt(0);
		AdState ad = PelmeVexService.getByZone(ZONE);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The page is the state's replaced html, loaded with the state's local URL as its base, so
		// relative references resolve against the ad's files.
		assertEquals(ad.getReplacedHtml(), page);
		assertEquals(ad.getLocalUrl(), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page.contains("pelmevex.DelegateFuncs = function"));

		// Create returns an id that later Method calls must pass back.
		JSONObject logger = raise(web, cmd("Create", "Logger", "", "", ""));
		assertTrue(logger.getBoolean("is_valid"));
		// Arguments are name/value pairs; stringParam0 names the first parameter, a string.
		assertTrue(raise(web, cmd("Method", "Logger", logger.getString("id"), "log",
				"{\"name\":\"stringParam0\",\"value\":\"page up\"}")).getBoolean("is_valid"));
		String funcs = raise(web, cmd("Create", "DelegateFuncs", "", "", "")).getString("id");
		JSONObject session = raise(web, cmd("Method", "DelegateFuncs", funcs, "getSession", "")).getJSONObject("result");
		// getSession answers with the service's session id, the app id given to initialize and the
		// device id set above.
		assertEquals(PelmeVexService.getSessionId(), session.getString("sid"));
		assertEquals("demo-app", session.getString("appid"));
		assertEquals("device-7", session.getString("udid"));

		// The page's other way in: a command URL, answered through a pelmevexTypesRan* callback.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"mbrix://command?cmd=" + Uri.encode(cmd("Method", "DelegateFuncs", funcs, "rewardConfirmation", ""))));
		// The reply is posted to the main looper, so the looper must run before the loaded URL is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:pelmevexTypesRanMethod('" + funcs + "'"));
		assertTrue(ad.hasRewardedConfirmation());
		// The reward is on the state but not yet reported to the host; the last check shows it
		// arrives just before the close.
		assertTrue(events.toString(), events.indexOf("reward " + ZONE) < 0);

		// A second player takes the first one's place on the page.
		ViewGroup videoLayer = (ViewGroup) root.getChildAt(1);
		String video = raise(web, cmd("Create", "VideoFuncs", "", "", "")).getString("id");
		View[] played = new View[2];
		for (int i = 0; i < 2; i++) {
			raise(web, cmd("Method", "DelegateFuncs", funcs, "newPlayer", "{\"name\":\"stringParam0\",\"value\":\"file:///v" + i + ".mp4\"}"));
			// Half a second on the main looper lets the new player be set up before play.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			raise(web, cmd("Method", "VideoFuncs", video, "play", ""));
			played[i] = videoLayer.getChildAt(0);
		}
		assertTrue(played[0] instanceof VideoView);
		assertNotSame(played[0], played[1]);
		// Two different views and one child left: the second player replaced the first rather than
		// stacking on it.
		assertEquals(1, videoLayer.getChildCount());

		// The close URL is answered with false, yet the activity still finishes.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mbrix://close"));
		assertTrue(shown.get().isFinishing());
		String kept = new String(java.nio.file.Files.readAllBytes(new java.io.File(host.getDir("pelmevex", 0), "userprofile.json").toPath()), "UTF-8");
		// By now a userprofile.json in the app's pelmevex dir names the zone.
		assertTrue(kept, kept.contains("\"zone\":\"" + ZONE + "\""));
		shown.pause().stop().destroy();
		// A never-true condition makes pump simply run the loopers for 300 ms.
		HostRunner.pump(() -> false, 300);
		// While the host is paused the close is held back.
		assertFalse(events.toString(), events.contains("closed " + ZONE));
		PelmevexAPI.getInstance().onResume(host);
		// Resuming the host delivers the held close.
		assertTrue(HostRunner.pump(() -> events.contains("closed " + ZONE), 5000));
		PelmevexAPI.getInstance().onPause(host);
		// A second pause and resume must not deliver it again.
		PelmevexAPI.getInstance().onResume(host);
		HostRunner.pump(() -> false, 300);
		// From the reward onward the host saw exactly reward, then closed, each once.
		assertEquals(Arrays.asList("reward " + ZONE, "closed " + ZONE),
				events.subList(events.indexOf("reward " + ZONE), events.size()));
	}

	/** Every command kind, as processCommand answers it, with the ways each one fails. */
	@Test
	public void bridgeCommandKinds() throws Exception {
		// Registers Probe under the namespace test; the commands name it by its binary name
		// AdViewActivityTest$Probe.
		ScriptManager.getInstance().register("test", Probe.class);
		WebView web = new WebView(RuntimeEnvironment.getApplication());
		// Binds the manager to a bare WebView, so raise finds the bridge there without any
		// activity.
		ScriptManager.getInstance().setView(web);
		// Fields shared by every command; index 3 must come back unchanged from Create.
		String probe = "\"namespace\":\"test\",\"type\":\"AdViewActivityTest$Probe\",\"index\":3,\"arguments\":[]";

		// An unregistered type fails Create with is_valid false.
		assertFalse(raise(web, "{\"kind\":\"Create\"," + probe.replace("Probe", "Nothing") + "}").getBoolean("is_valid"));
		JSONObject created = raise(web, "{\"kind\":\"Create\"," + probe + "}");
		assertTrue(created.getBoolean("is_valid"));
		assertEquals(3, created.getInt("index"));
		String id = created.getString("id");
		// Swaps the empty argument list for the new id and an open arguments key, so each command
		// below appends its own array.
		String withId = probe.replace("\"arguments\":[]", "\"id\":\"" + id + "\",\"arguments\":");

		// intParam0 puts 7 into the public field count.
		JSONObject set = raise(web, "{\"kind\":\"SetProperty\",\"name\":\"count\"," + withId + "[{\"name\":\"intParam0\",\"value\":7}]}");
		assertTrue(set.getBoolean("is_valid"));
		// GetProperty reads the field back as 7.
		assertEquals("7", raise(web, "{\"kind\":\"GetProperty\",\"name\":\"count\"," + withId + "[]}").getString("result"));
		// A field Probe lacks fails in both directions.
		assertFalse(raise(web, "{\"kind\":\"GetProperty\",\"name\":\"nothing\"," + withId + "[]}").getBoolean("is_valid"));
		assertFalse(raise(web, "{\"kind\":\"SetProperty\",\"name\":\"nothing\"," + withId + "[{\"name\":\"intParam0\",\"value\":1}]}").getBoolean("is_valid"));

		// A method's text comes back as one JSON string, quotes and backslashes included, to the bridge and to the page.
		String text = "it's \"x\" \\";
		raise(web, "{\"kind\":\"SetProperty\",\"name\":\"label\"," + withId + "[{\"name\":\"stringParam0\",\"value\":" + JSONObject.quote(text) + "}]}");
		assertEquals(text, raise(web, "{\"kind\":\"Method\",\"name\":\"getLabel\"," + withId + "[]}").getString("result"));
		// execCommand answers asynchronously: the reply reaches the page through loadUrl once the
		// main looper runs.
		ScriptManager.getInstance().execCommand("{\"kind\":\"Method\",\"name\":\"getLabel\"," + withId + "[]}");
		shadowOf(Looper.getMainLooper()).idle();
		String call = shadowOf(web).getLastLoadedUrl();
		String ran = "javascript:pelmevexTypesRanMethod('" + id + "', ";
		assertTrue(call, call.startsWith(ran) && call.endsWith(")"));
		// The second argument is a JSON string literal; wrapping it in brackets lets JSONArray
		// undo the escaping, and the string inside parses as the reply object.
		String reply = new JSONArray("[" + call.substring(ran.length(), call.length() - 1) + "]").getString(0);
		assertEquals(text, new JSONObject(reply).getString("result"));

		// Arguments go in the order their names give; a number with a fraction is rounded for an int, kept for a float.
		JSONObject added = raise(web, "{\"kind\":\"Method\",\"name\":\"add\"," + withId
				+ "[{\"name\":\"stringParam1\",\"value\":\"b\"},{\"name\":\"intParam0\",\"value\":2.6}]}");
		// 2.6 rounds to 3, so 7 + 3 + "b".length() = 11, with the arguments given in reverse
		// order.
		assertEquals(11, added.getInt("result"));
		// -2.6 rounds to -3: 7 - 3 + 1 = 5.
		assertEquals(5, raise(web, "{\"kind\":\"Method\",\"name\":\"add\"," + withId
				+ "[{\"name\":\"intParam0\",\"value\":-2.6},{\"name\":\"stringParam1\",\"value\":\"b\"}]}").getInt("result"));
		// A float keeps its fraction: -3.5 / 2 = -1.75 exactly.
		assertEquals(-1.75, raise(web, "{\"kind\":\"Method\",\"name\":\"half\"," + withId
				+ "[{\"name\":\"floatParam0\",\"value\":-3.5}]}").getDouble("result"), 0);
		// add with its string argument missing is invalid.
		assertFalse(raise(web, "{\"kind\":\"Method\",\"name\":\"add\"," + withId + "[{\"name\":\"intParam0\",\"value\":1}]}").getBoolean("is_valid"));

		assertTrue(raise(web, "{\"kind\":\"Destroy\"," + withId + "[]}").getBoolean("is_valid"));
		// After Destroy the id is gone, so methods and properties on it fail.
		assertFalse(raise(web, "{\"kind\":\"Method\",\"name\":\"add\"," + withId
				+ "[{\"name\":\"intParam0\",\"value\":1},{\"name\":\"stringParam1\",\"value\":\"b\"}]}").getBoolean("is_valid"));
		assertFalse(raise(web, "{\"kind\":\"SetProperty\",\"name\":\"count\"," + withId + "[{\"name\":\"intParam0\",\"value\":1}]}").getBoolean("is_valid"));
	}

	/**
	 * The commands reach public members by name: fields for properties and methods for Method
	 * commands.
	 */
	public static class Probe {
		public int count;
		public String label;

		public int add(int n, String s) {
			return count + n + s.length();
		}

		public float half(float f) {
			return f / 2;
		}

		public String getLabel() {
			return label;
		}
	}
}

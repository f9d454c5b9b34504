package com.pelmevex.android.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.example.HostRunner;
import com.pelmevex.stubs.AdServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import mdos.Identity;
import mdos.JavaScriptInterface;
import mdos.Server;
import mdos.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Delegate a page reaches through the mdos runtime once the device is initialized. */
@RunWith(RobolectricTestRunner.class)
public class DelegateTest {

	@Test
	public void delegateIsReachedThroughTheRuntime() throws Exception {
		AdServer server = AdServer.start();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener set the flag, since a captured local
		// must be effectively final.
		final boolean[] started = {false};
		HostRunner.mountSdCard();
		PelmevexAPI.getInstance().initialize(host, server.baseUrl() + "manifest/", "demo-app", new IAdEventsListener() {
			public void onStarted(String status) { started[0] = true; }
			public void onAdReady(String zone) {}
			public void onAdUnavailable(String zone) {}
			public void onAdRewardConfirmation(String zone) {}
			public void onAdClosed(String zone) {}
		});
		PelmevexAPI.getInstance().onResume(host);
		// The pump result is asserted, so the test fails if started is still false when the 20000
		// limit passes.
		assertTrue(HostRunner.pump(() -> started[0], 20000));
		// Stopped before the runtime checks, so none of them may need the server.
		server.stop();

		Identity identity = new Identity("pelmevex");
		Delegate delegate = (Delegate) identity.searchService("delegate");
		assertNotNull(delegate);
		Server client = new Server("mdos://local");
		client.connect();
		// assertSame: the connection must return the instance the identity found, not a new one.
		assertSame(delegate, client.newService("delegate", identity));
		assertNull(client.newService("no-such-service", identity));
		assertEquals("demo-app", delegate.getSession().get("appid"));
		assertEquals(PelmeVexService.getSessionId(), delegate.getSession().get("sid"));

		// a page's mdb:// requests: the queue item set from JavaScript, then the URL the page loads
		WebViewClient web = new WebViewClient();
		JavaScriptInterface js = new JavaScriptInterface(web);
		WebView view = new WebView(host);
		// Headers carry the method name; the data is a JSON array of arguments, here one object
		// with target app, cr_id and transaction.
		js.setQItem("q1", "{\"X-MDOS-Method\":\"attribution\"}", "[{\"trg\":\"other-app\",\"cr_id\":\"cr7\",\"transaction\":\"t1\"}]");
		assertTrue(web.shouldOverrideUrlLoading(view, "mdb://q1/delegate"));
		assertEquals("true", js.getQData("q1"));
		// Expected under temp on external storage, named .atrb plus the target app, holding a
		// Java-serialized JSON string keyed by that app.
		File file = new File(Environment.getExternalStorageDirectory(), "temp/.atrbother-app");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			JSONObject click = new JSONObject((String) in.readObject()).getJSONObject("other-app");
			assertEquals("cr7", click.getString("cr_id"));
			assertEquals("demo-app", click.getString("src"));
		}

		// without a cr_id nothing is attributed; an unknown method answers with the runtime's error
		js.setQItem("q2", "{\"X-MDOS-Method\":\"attribution\"}", "[{\"trg\":\"third-app\",\"transaction\":\"t1\"}]");
		web.shouldOverrideUrlLoading(view, "mdb://q2/delegate");
		assertEquals("false", js.getQData("q2"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "temp/.atrbthird-app").exists());
		js.setQItem("q3", "{\"X-MDOS-Method\":\"noSuchMethod\"}", "[]");
		web.shouldOverrideUrlLoading(view, "mdb://q3/delegate");
		// The error is reported in the item's headers as X-MDOS-Status, and the item gets no data
		// at all.
		assertEquals("error", new JSONObject(js.getQHeaders("q3")).getString("X-MDOS-Status"));
		assertNull(js.getQData("q3"));

		// the page's ready call marks the delegate ready
		js.setQItem("q4", "{\"X-MDOS-Method\":\"ready\"}", "[]");
		web.shouldOverrideUrlLoading(view, "mdb://q4/delegate");
		assertTrue(delegate.isReady());

		// a proxied local call that throws hands its caller that exception
		Runnable proxied = (Runnable) mdos.Proxy.newInstance((Runnable) () -> { throw new IllegalStateException("local"); },
				new Class[] {Runnable.class});
		try {
			proxied.run();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}

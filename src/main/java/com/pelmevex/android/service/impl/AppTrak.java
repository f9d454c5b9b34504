/*
 * Builds analytics URLs that carry session, app, device and OS details as query parameters, and
 * sends them as GET requests on one background looper thread. A static initializer starts a daemon
 * thread that prepares a Looper, publishes its Handler into dispatcher under monitor, and then
 * loops. trackURL waits on that same monitor until the Handler exists and then posts the request
 * to it. All requests run one after another on that single thread, so a slow request delays those
 * queued behind it. Attribution reuses monitor and dispatcher for its own POSTs.
 */
package com.pelmevex.android.service.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The AppTrak class triggers a HTTP request for external analytics
 *
 */
public class AppTrak {

	/**
	 * Lock and condition for dispatcher. The looper thread sets it and calls notifyAll while
	 * holding this monitor, and senders wait on it.
	 */
	static final Object monitor = new Object();
	static Handler dispatcher = null;

    static Thread looperThread;

    static {
		looperThread = new Thread(new Runnable() {

			public void run() {
				Looper.prepare();

				// The Handler is created after Looper.prepare so that it binds to this thread's
				// queue. Publishing it under the monitor wakes any sender that is already waiting.
				synchronized (monitor) {
					dispatcher = new Handler();
					monitor.notifyAll();
				}

				Looper.loop(); //Blocks and runs the dispatcher's message queue
			}
		});

		// As a daemon the thread does not keep the process alive, and minimum priority keeps it
		// behind app work.
		looperThread.setDaemon(true);
		looperThread.setPriority(Thread.MIN_PRIORITY);
		looperThread.start();
    }

	/**
	 * Builds an AppTrak analytics tracker URL for the given event.
	 */
	public static String createURL(String eventType) {
		return createURL(eventType, "true");
	}

	/**
	 * Only the OS release and the model pass through URLEncode. Every other value, eventType and
	 * eventValue included, is concatenated as given, so it must already be safe inside a query
	 * string.
	 */
	public static String createURL(String eventType, String eventValue) {

		String url =  "http://metrics.analytics.example/apptrak?"
			+ "eses=" + PelmeVexService.getSessionId() + "&"
			+ "mbpp=" +  PelmeVexService.getAppId() + "&"
			+ "eact=" + eventType + "&"
			+ "eval=" + eventValue + "&"
			+ "ecmd5=" + PelmeVexService.getDeviceIdentifier() + "&"
			+ "ecmd6=" + "1.7.1" + "&"
			+ "ecmd7=" + URLEncode(android.os.Build.VERSION.RELEASE) + "|" + URLEncode(android.os.Build.MODEL) + "&"
			+ "ecmd3=Android&"
			+ "ecmd2=" + AppTrak.getUtcTimeMilliseconds() + "&"
			+ "format=json";

		return url;
	}


	/**
	 * Uses the same parameter scheme as createURL, adding zone, activation, ad, creative and
	 * placement ids plus screen size and bundle. A null argument appears in the URL as the text
	 * "null".
	 */
	public static String createMetricsUrl(String eventType, String exitType, String zoneId, String activationId, String adId, String creativeId, String placementId) {

		String url =  "http://metrics.analytics.example/apptrak?";


		url += "eses=" + PelmeVexService.getSessionId() + "&";			//SessionId
		url += "mbpp=" +  PelmeVexService.getAppId() + "&";			//AppId
		url += "mbzn=" + zoneId + "&";									//Zone Id
		url += "euui=" + activationId + "&";
		url += "mbai=" + adId + "&";									//Ad Id
		url += "mbci=" + creativeId + "&";								//Creative Id

		url += "eact=" + eventType + "&";								//eventType
		url += "eval=" + exitType + "&";

		url += "ecmd2=" + AppTrak.getUtcTimeMilliseconds() + "&";		//UTC Time In Milliseconds
		url += "ecmd3=Android&";										//Platform
		url += "ecmd4=" + placementId + "&";							//Product type
		url += "ecmd5=" + PelmeVexService.getDeviceIdentifier() + "&";		//Device Id
		url += "ecmd6=1.7.1&";											//SDK Version
		url += "ecmd7=" + URLEncode(android.os.Build.VERSION.RELEASE) + "|" + URLEncode(android.os.Build.MODEL) + "&";		//OS Version and model
		url += "ecmd9=" + PelmeVexService.getScreenSize() + "&";		//Screen size
		url += "ehos=" + PelmeVexService.getAppBundle() + "&";			//Bundle Id

		url += "format=json";

		return url;
	}

	/**
	 * The result is milliseconds since the epoch, a value that does not depend on the chosen time
	 * zone.
	 */
	public static long getUtcTimeMilliseconds() {

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    return cal.getTimeInMillis();

	}

	/**
	 * AppTrak uses an HTTP request for analytics.
	 *
	 *
	 */
	public static void trackURL(final String uri) {

		//Drop the track call on the looper thread.
		synchronized (monitor) {
			// The static initializer may still be starting the looper thread. wait releases the
			// monitor so that thread can publish the Handler and notify. Only one wait is made, so
			// a timeout or an early wakeup falls through to the second null check.
			if (dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					monitor.wait(5000);
				} catch (InterruptedException ie) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return; //BAIL. Failing to track is a reasonable response.
				}
			}
			if(dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send app track event");
				return; // BAIL.
			}
		}

		// dispatcher only ever changes from null to a Handler, so it is still non-null when read
		// here outside the lock.
		dispatcher.post(new Runnable() {

			public void run() {
				Loggy.tracker("Calling URL: " + uri);

				URL url = null;
				try {
					 url = new URL(uri);
				} catch (MalformedURLException mue) {
					Loggy.tracker("Failed to parse URL: " + uri, mue);
					return; //Nothing to call without a valid URL.
				}

				HttpURLConnection urlConnection = null;

				try {
					/* First open the connection */
					urlConnection = (HttpURLConnection)url.openConnection();
					// Connect and read timeouts are four minutes each. Because requests run
					// serially, a request that hangs holds up every tracking call queued after it.
					urlConnection.setConnectTimeout(240000); //milliseconds
					urlConnection.setReadTimeout(240000); //milliseconds
					urlConnection.setRequestProperty("User-Agent", "");
					// getResponseCode is the call that actually sends the GET and waits for the
					// reply; the response body is never read.
					Loggy.tracker("HTTP Response Code: " + urlConnection.getResponseCode());

				} catch (IOException iox) {
					Loggy.tracker("Failed to complete tracker for " + uri, iox);
				} finally {
					urlConnection.disconnect();
				}
			}
		});
	}


	/**
	 * Every "&" and "=" is removed before encoding, so "a=b&c" becomes "abc". The result is then
	 * UTF-8 form-encoded, so a space becomes "+". The value must be non-null.
	 */
	public static String URLEncode(String value) {

		//Strip characters that would break the query string.
		value = value.replace("&", "");
		value = value.replace("=", "");

		try {
		 value = URLEncoder.encode(value, "UTF-8");
		}catch (UnsupportedEncodingException uee) {}

		// On failure to encode, the unencoded value is returned.
		return value;

	}


}

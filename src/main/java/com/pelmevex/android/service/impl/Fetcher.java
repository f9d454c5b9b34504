/*
 * One static PelmeVexRuntime, built with a null argument, serves every get. Any exception,
 * including a malformed URL rejected by new URI, is logged through Loggy.adprovider before null is
 * returned.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.workflow.PelmeVexRuntime;

import java.net.URI;
import java.util.Map;

/**
 * Plain HTTP GET of an ad body, through the runtime's shared client.
 */
public class Fetcher {

	private static final PelmeVexRuntime http = new PelmeVexRuntime(null);

	/**
	 * Returns the body of a 200 response decoded as UTF-8, or null on any other status or error.
	 */
	public static String get(String url, Map<String, String> headers) {
		try {
			return http.doStringGet(new URI(url), "UTF-8", headers);
		} catch (Exception e) {
			Loggy.adprovider("GET " + url + " failed", e);
			return null;
		}
	}
}

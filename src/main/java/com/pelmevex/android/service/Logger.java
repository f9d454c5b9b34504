/*
 * Each message goes to Loggy.log under the fixed tag "AdPage", one call per message.
 */
package com.pelmevex.android.service;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Registered for the ad page: its log lines go to Loggy.
 */
public class Logger {

	public void log(String message) {
		Loggy.log("AdPage", message);
	}
}

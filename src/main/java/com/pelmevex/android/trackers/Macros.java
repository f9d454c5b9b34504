/*
 * Resolves the %NAME% macros used by trackers to current values from PelmeVexService, the Build
 * constants or the clock. get is a chain of exact, case-sensitive comparisons. Names not listed,
 * such as %ZONE% and %RAND%, come back null and are filled in by TrackerManager instead. random is
 * static and independent of the singleton.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;

import java.util.Random;

/**
 * Values for the %NAME% macros that trackers and ad call args name, taken from the session, app
 * and device values the service holds.
 */
public class Macros {
	private static final Macros instance = new Macros();
	/**
	 * Shared across callers; java.util.Random is thread-safe.
	 */
	private static final Random random = new Random();

	public static Macros getInstance() {
		return instance;
	}

	/**
	 * A fresh non-negative random number, for cache busting.
	 */
	public static String random() {
		// nextInt(Integer.MAX_VALUE) gives a value from 0 to 2147483646, never negative.
		return String.valueOf(random.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Returns the value of the macro named, e.g. "%APPID%", or null when the name is unknown or
	 * the value is not known yet.
	 */
	public String get(String name) {
		// A null name returns null before any comparison is made.
		if (name == null)
			return null;
		if ("%SESSIONID%".equals(name))
			return PelmeVexService.getSessionId();
		if ("%APPID%".equals(name))
			return PelmeVexService.getAppId();
		if ("%DEVICEID%".equals(name))
			return PelmeVexService.getDeviceIdentifier();
		if ("%OPTOUT%".equals(name))
			return String.valueOf(PelmeVexService.getAdTrackingOptOutFlag());
		if ("%BUNDLE%".equals(name))
			return PelmeVexService.getAppBundle();
		if ("%APPNAME%".equals(name))
			return PelmeVexService.getAppDisplayName();
		if ("%APPVERSION%".equals(name))
			return PelmeVexService.getAppVersion();
		if ("%CARRIER%".equals(name))
			return PelmeVexService.getCarrier();
		if ("%CONNECTION%".equals(name))
			return PelmeVexService.getConnectionType();
		if ("%SCREENSIZE%".equals(name))
			return PelmeVexService.getScreenSize();
		if ("%USERAGENT%".equals(name))
			return PelmeVexService.getUserAgent();
		if ("%IP%".equals(name))
			return PelmeVexService.getExternalIp();
		// Passed through String.valueOf, so get never returns null for %LAT% and %LONG%, even
		// though it can for the String getters above.
		if ("%LAT%".equals(name))
			return String.valueOf(PelmeVexService.getLatitude());
		if ("%LONG%".equals(name))
			return String.valueOf(PelmeVexService.getLongitude());
		if ("%MODEL%".equals(name))
			return android.os.Build.MODEL;
		if ("%OSVERSION%".equals(name))
			return android.os.Build.VERSION.RELEASE;
		// Milliseconds since the epoch, read at each call.
		if ("%TIMESTAMP%".equals(name))
			return String.valueOf(System.currentTimeMillis());
		return null;
	}
}

/*
 * Looks up the Play services client class by name and calls getAdvertisingIdInfo,
 * isLimitAdTrackingEnabled and getId reflectively, so this class loads without that library.
 * getIdThread stores the results in volatile fields that the getters later read.
 */
package com.pelmevex.android;

import android.content.Context;

import com.pelmevex.android.service.impl.Loggy;

import java.lang.reflect.Method;

/**
 * Reads the advertising id through the Google Play services library when the host app ships it.
 * The lookup runs on its own thread and is waited for at most TIMEOUT_MS.
 */
public class GPSHelper {

	private static final String CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
	private static final long TIMEOUT_MS = 10000;

	/**
	 * Volatile because they are written on the lookup thread and read on the caller's.
	 */
	private volatile String id;
	private volatile boolean limitAdTracking;

	/**
	 * True once an id has been read; false when Play services is missing, fails or is too slow.
	 */
	public boolean getIdThread(final Context context) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Class<?> client = Class.forName(CLIENT_CLASS);
					Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
					Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
					// The flag is written before the id, so once a non-null id is visible, the
					// flag is too.
					limitAdTracking = (Boolean) isLimited.invoke(info);
					id = (String) info.getClass().getMethod("getId").invoke(info);
				} catch (Throwable e) {
					Loggy.service("google play services advertising id unavailable: " + e);
				}
			}
		});
		// Daemon, so a lookup still running after the wait cannot keep the process alive.
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join(TIMEOUT_MS);
		} catch (InterruptedException e) {
			Loggy.service("interrupted waiting for advertising id");
		}
		// Any Throwable in the lookup leaves id unset, making the result false.
		return id != null;
	}

	public String getId() {
		return id;
	}

	public boolean isLimitAdTrackingEnabled() {
		return limitAdTracking;
	}
}

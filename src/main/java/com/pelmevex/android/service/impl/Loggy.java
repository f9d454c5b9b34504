/*
 * Static debug logging that sends each message to android.util.Log.d under a fixed tag per
 * component, all gated by the mutable Enabled flag. Most components have a message-only and a
 * message-with-throwable helper that forward to the two log methods; facebook has only the
 * throwable form. logAll splits long text into pieces of at most 1024 characters so one call can
 * emit text longer than a single entry.
 */
package com.pelmevex.android.service.impl;

import android.util.Log;

public class Loggy {

	// @formatter:off

    public static boolean Enabled = true;
    
    public static final String SERVICE = "PelmeVexService";
    public static final String PROXY = "PelmeVexProxy";
    public static final String ACTIVITY = "AdViewActivity";
    public static final String PLAYER = "PelmeVexPlayer";
    public static final String CONTROLLER = "AdController";
    public static final String DELEGATE = "Delegate";
    public static final String STORAGE = "StorageManager";
    public static final String MANIFEST = "ManifestManager";
    public static final String ADSOURCE = "AdSourceManager";
    public static final String ADPROVIDER = "AdSourceProvider";
    public static final String FACEBOOK = "Facebook";
    public static final String TRACKER = "Tracker";
    public static final String API = "PelmeVexAPI";

    public static void init() {}
    
    public static void show(String tag) {}

    public static void hide(String tag) {}
    
    public static void hideAll() {}
    
    public static void showAll() {}

    /**
     * Every component helper funnels through this method or its throwable overload, so the Enabled
     * check sits only in these two methods and logAll.
     */
    public static void log(String tag, String msg) { if (Enabled) Log.d(tag, msg); }
    
    public static void log(String tag, String msg, Throwable tr) { if (Enabled) Log.d(tag, msg, tr); }

    public static void service(String msg) {log(SERVICE, msg); }
    
    public static void proxy(String msg) {log(PROXY, msg); }

    public static void activity(String msg) {log(ACTIVITY, msg); }

    public static void player(String msg) {log(PLAYER, msg); }
    
    public static void controller(String msg) {log(CONTROLLER, msg); }

    public static void delegate(String msg) {log(DELEGATE, msg); }
    
    public static void storage(String msg) {log(STORAGE, msg); }
    
    public static void manifest(String msg) {log(MANIFEST, msg); }

    public static void service(String msg, Throwable t) {log(SERVICE, msg, t); }
    
    public static void proxy(String msg, Throwable t) {log(PROXY, msg, t); }

    public static void activity(String msg, Throwable t) {log(ACTIVITY, msg, t); }

    public static void player(String msg, Throwable t) {log(PLAYER, msg, t); }
    
    public static void controller(String msg, Throwable t) {log(CONTROLLER, msg, t); }

    public static void delegate(String msg, Throwable t) {log(DELEGATE, msg, t); }
    
    public static void storage(String msg, Throwable t) {log(STORAGE, msg, t); }
    
    public static void manifest(String msg, Throwable t) {log(MANIFEST, msg, t); }

    public static void adsource(String msg) {log(ADSOURCE, msg); }
    
    public static void adsource(String msg, Throwable t) {log(ADSOURCE, msg, t); }
    
    public static void adprovider(String msg) {log(ADPROVIDER, msg); }
    
    public static void adprovider(String msg, Throwable t) {log(ADPROVIDER, msg, t); }
    
    public static void facebook(String msg, Throwable t) {log(FACEBOOK, msg, t); }
    
    public static void tracker(String msg) {log(TRACKER, msg); }
    
    public static void tracker(String msg, Throwable t) {log(TRACKER, msg, t); }
    
    public static void API(String msg) {log(API, msg); }
    
    public static void API(String msg, Throwable t) {log(API, msg, t); }

//    @formatter:on

	public static void logAll(String tag, String msg) {

		if (!Enabled)
			return;

		final int chunkLimit = 1024;

		int msgLength = msg.length();

		// split long messages into chunks of at most the limit
		if (msgLength >= chunkLimit) {

			// Example: a 2500-character message gives count 2 and remainder 452, so pieces 0-1024,
			// 1024-2048 and 2048-2500 are logged; exactly 1024 characters gives one full piece and
			// no remainder piece.
			int count = msgLength / chunkLimit;
			int remainder = msgLength % chunkLimit;

			int begin;
			int end;

			for (int i = 0; i < count; i++) {

				begin = i * chunkLimit;
				end = begin + chunkLimit;
				Log.d(tag, msg.substring(begin, end));
			}

			if (remainder != 0) {

				// begin equals count times the limit here, so the remainder piece starts right
				// after the last full chunk and ends at the message length.
				begin = msgLength - remainder;
				end = begin + remainder;
				Log.d(tag, msg.substring(begin, end));
			}

		} else {

			Log.d(tag, msg);
		}
	}
}

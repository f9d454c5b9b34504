/*
 * Implements AndroidDelegate for the service. It answers queries for session and system details as
 * string maps and creates Player and Facebook helpers bound to the service. It also opens URLs in
 * a new task and forwards click attribution to Attribution. Events for readiness, a new player and
 * a reward confirmation go to one static DelegateListener shared by all instances. Closing is
 * reported to the service as an "ad-closed" notification.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.pelmevex.android.Orientation;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.AndroidDelegate;
import com.pelmevex.android.service.mdos.local.Facebook;
import com.pelmevex.android.service.mdos.local.Player;
import com.pelmevex.android.service.mdos.network.JSDelegate;

import java.util.HashMap;

public class Delegate implements AndroidDelegate {
    private static final String SYSTEM_NAME_KEY = "systemName";
    private static final String SYSTEM_VERSION_KEY = "systemVersion";
    private static final String MODEL_KEY = "model";
    private static final String UID_KEY = "UID";

    private static final String UDID_KEY = "udid";
    private static final String SID_KEY = "sid";
    private static final String APPID_KEY = "appid";
    private static final String BUNDLE_KEY = "bundleIdentifier";
    private static final String OPTOUT_KEY = "trk";
    private static final String LAT_KEY = "lat";
    private static final String LONG_KEY = "long";
    private static final String CARRIER_KEY = "carrier";
    private static final String MANU_KEY = "manu";
    private static final String OSVER_KEY = "osver";
    private static final String SDKVER_KEY = "sdkver";
    private static final String VIBRATE_KEY = "vibrate";
    private static final String CAMERA_KEY = "camera";
    private static final String CALENDAR_KEY = "calendar";
	private JSDelegate that;
	private String adId;
	/**
	 * volatile so that a player created by _newPlayer on one thread is visible to getPlayer on
	 * another.
	 */
	private volatile Player player;
	private Facebook facebook;
	private boolean ready = false;
	private Orientation orientation;
	private HashMap<String, String> socialVars;
	private final PelmeVexService context;
	/**
	 * Static, so setting a listener replaces it for every Delegate. Callbacks are skipped while it
	 * is null.
	 */
	private static DelegateListener listener;


	public static void setListener(DelegateListener l) {
		Delegate.listener = l;
	}

	public Delegate(PelmeVexService context) {
		this.context = context;
		this.orientation = Orientation.PORTRAIT;
		this.socialVars = new HashMap<String, String>();
	}

	public JSDelegate getThat() {
		return that;
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public boolean isReady() {
		return this.ready;
	}

	/**
	 * that is started first when present, then ready is set, and only then is the listener
	 * notified. A listener therefore already sees isReady() as true.
	 */
	public void ready() {
		Loggy.delegate("ready()");
		if (that != null) that.start();
		this.ready = true;
		if (listener != null) {
			listener.onDelegateReady(this);
        }
	}

	public void close() {
		Loggy.delegate("close()");
		// Only notifies the service, with an empty Bundle; fields such as player and facebook are
		// kept.
		context.notify("ad-closed", new Bundle());

	}

	/**
	 * Each call replaces the stored player, and the listener receives the same URL.
	 */
	public Player _newPlayer(String URL) {
		Loggy.delegate("newPlayer(" + URL + ")");
        this.player = new Player(this.context, URL);
        if (Delegate.listener != null) {
			listener.onNewPlayer(URL);
        }
		return this.player;
	}

	public Player getPlayer() {
		return player;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public Context getContext() {
		Loggy.delegate("getContext()");
		return this.context;
	}

	public Facebook _newFacebook(String appId) {
		Loggy.delegate("newFacebook(" + appId + ")");
		facebook = new Facebook(context, appId);
		return facebook;
	}

	// Returns the Android ID of the device
	private String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * systemName holds the numeric API level, for example "23", and systemVersion holds the
	 * release string.
	 */
	public HashMap<String, String> getSystemInfo() {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put(SYSTEM_NAME_KEY, Build.VERSION.SDK_INT + "");
		info.put(SYSTEM_VERSION_KEY, Build.VERSION.RELEASE);
		info.put(UID_KEY, getAndroidId());
		// get the screen size
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			info.put(MODEL_KEY, "iPad " + Build.MODEL);
		} else {
			info.put(MODEL_KEY, Build.MODEL);
		}
		return info;
	}

	/**
	 * Numbers and booleans are turned into text with + "", so a latitude of 0.0 becomes "0.0".
	 * Values returned as null, such as the carrier, stay null in the map.
	 */
	public HashMap<String, String> getSession() {
		Loggy.delegate("getSession()");
		HashMap<String,String> sessionMap = new HashMap<String, String>();
		sessionMap.put(UDID_KEY, PelmeVexService.getDeviceIdentifier());
		sessionMap.put(SID_KEY, PelmeVexService.getSessionId());
		sessionMap.put(APPID_KEY, PelmeVexService.getAppId());
		sessionMap.put(BUNDLE_KEY, PelmeVexService.getAppBundle());
		sessionMap.put(OPTOUT_KEY, PelmeVexService.getAdTrackingOptOutFlag() + "");
		sessionMap.put(LAT_KEY, PelmeVexService.getLatitude() + "");
		sessionMap.put(LONG_KEY, PelmeVexService.getLongitude() + "");
		sessionMap.put(CARRIER_KEY, PelmeVexService.getCarrier());
		sessionMap.put(MODEL_KEY, Build.MODEL);
		sessionMap.put(MANU_KEY, Build.MANUFACTURER);
		sessionMap.put(OSVER_KEY, Build.VERSION.RELEASE);
		sessionMap.put(SDKVER_KEY, "1.7.1");
		sessionMap.put(VIBRATE_KEY, PelmeVexService.canVibrate() + "");
		sessionMap.put(CAMERA_KEY, PelmeVexService.canTakePhoto() + "");
		sessionMap.put(CALENDAR_KEY, PelmeVexService.canWriteCalendar() + "");

		Loggy.delegate("sessionMap: " + sessionMap);
		return sessionMap;
	}

	/**
	 * The caller's map is stored as is, not copied.
	 */
	public void setSocialVars(HashMap<String, String>vars) {
		this.socialVars = vars;
	}

	public HashMap<String, String> getSocialVars() {
		Loggy.delegate("getMbrixVars()");
		return this.socialVars;
	}

	/**
	 * Always returns true; nothing is checked.
	 */
	public boolean twitterCanTweet() {
		Loggy.delegate("twitterCanTweet()");
		return true;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		Loggy.delegate("getOrientation");
		return orientation.getValue();
	}

	public void openURL(String URL) {
		Loggy.delegate("openUrl(" + URL + ")");
        Intent i = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is required because the context is a service, not an activity.
        // startActivity throws when no app can handle the URI.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(URL);
        i.setData(uri);
        context.startActivity(i);
	}

    public void rewardConfirmation() {
		Loggy.delegate("rewardConfirmation()");
        if (Delegate.listener != null) {
			listener.onRewardConfirmation();
        }
    }

	/**
	 * A missing key yields null. appendAttributionData then returns false when trg, cr_id or
	 * transaction is null or empty.
	 */
	public boolean attribution(HashMap<String, String> attrVars) {
		Loggy.delegate("attribution(" + attrVars.toString() +")");
		String trg = attrVars.get("trg");
		String transaction = attrVars.get("transaction");
		String cr_id = attrVars.get("cr_id");
		String li_id = attrVars.get("li_id");
		String or_id = attrVars.get("or_id");
		String cu0 = attrVars.get("cu0");
		String cu1 = attrVars.get("cu1");
		String cu2 = attrVars.get("cu2");
		String cu3 = attrVars.get("cu3");

		Attribution attribution = new Attribution();
		boolean result = attribution.appendAttributionData(trg, cr_id, transaction, li_id, or_id, cu0, cu1, cu2, cu3);

		return result;
	}

}

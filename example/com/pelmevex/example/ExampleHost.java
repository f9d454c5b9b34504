/*
 * Activity that ties the PelmevexAPI singleton to its own lifecycle and serves as its listener.
 * onCreate initializes the API with the intent's extras and itself as listener. The onStarted
 * callback then loads ZONE, and onAdReady shows the ad only when the ready zone is ZONE. Every
 * callback is logged under TAG as name("value"), the tag ExampleRun filters on.
 */
package com.pelmevex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.api.PelmevexAPI;

import java.util.HashMap;

/**
 * Example host app: initializes against the ad server named by the launching intent ("server-url",
 * "app-id"), relays its lifecycle, loads ZONE once started, shows it once ready and logs each
 * callback.
 */
public class ExampleHost extends Activity implements IAdEventsListener {

	public static final String ZONE = "pelmevex-zone";
	private static final String TAG = "ExampleHost";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getStringExtra returns null for an absent extra, and that null is passed on as is.
		PelmevexAPI.getInstance().initialize(this, getIntent().getStringExtra("server-url"),
			getIntent().getStringExtra("app-id"), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PelmevexAPI.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		// The API is told before super.onPause, and in onDestroy before super.onDestroy, so it
		// sees the activity while it is still active; in onResume it is told after super.
		PelmevexAPI.getInstance().onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		PelmevexAPI.getInstance().onDestroy(this);
		super.onDestroy();
	}

	private void log(String callback, String value) {
		Log.i(TAG, callback + "(\"" + value + "\")");
	}

	public void onStarted(String status) {
		log("onStarted", status);
		// The load gets an empty mutable map as its extra parameters.
		PelmevexAPI.getInstance().load(this, ZONE, new HashMap<String, String>());
	}

	public void onAdReady(String zone) {
		log("onAdReady", zone);
		// Ready events for any other zone are logged only.
		if (ZONE.equals(zone)) PelmevexAPI.getInstance().show(this, zone);
	}

	public void onAdUnavailable(String zone) {
		log("onAdUnavailable", zone);
	}

	public void onAdRewardConfirmation(String zone) {
		log("onAdRewardConfirmation", zone);
	}

	public void onAdClosed(String zone) {
		log("onAdClosed", zone);
	}
}

/*
 * Sends local broadcasts for three ad events through one helper that tags each intent with its
 * action and the state's zone. The loaded event also records the state with the service before
 * anything is sent.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.PelmeVexService;

/**
 * Carries an ad state's loaded, failed and closed events to the service's broadcast receivers
 * (PelmeVexService.registerBroadcastReceiver), which PelmeVex relays to its PelmeVexServiceListener.
 * Each broadcast holds the zone ("zone") and, in this process, the state itself ("ad-state").
 */
public class Notifier {
	private static Notifier instance;

	public static synchronized Notifier getInstance() {
		if (instance == null) {
			instance = new Notifier();
		}
		return instance;
	}

	/**
	 * The state is kept by zone first, so that show finds it.
	 */
	public void notifyLoaded(Context context, AdState state) {
		// Storing first means a receiver reacting to ad-did-load can already look the state up by
		// zone.
		PelmeVexService.setAdState(state);
		notify(context, "ad-did-load", state);
	}

	public void notifyFailed(Context context, AdState state) {
		notify(context, "ad-did-fail", state);
	}

	public void notifyClosed(Context context, AdState state) {
		notify(context, "ad-closed", state);
	}

	/**
	 * A null state throws here on getZone, before any broadcast.
	 */
	private void notify(Context context, String action, AdState state) {
		Intent intent = new Intent(action);
		intent.putExtra("zone", state.getZone());
		intent.putExtra("ad-state", state);
		// LocalBroadcastManager keeps the broadcast inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}

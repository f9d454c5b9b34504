/*
 * Static facade over PelmeVexService. Public calls pack their arguments into a Bundle and send a
 * named action. setServiceListener registers one BroadcastReceiver whose relay maps each action to
 * a PelmeVexServiceListener callback. receiver and lastListener are static and changed only inside
 * the two synchronized methods. Closed ads are read from the service and purged after each
 * delivery.
 */
package com.pelmevex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelmevex.android.service.Keys;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;

/**
 * Front of the service: each call becomes a PelmeVexService action, and the service's broadcasts
 * go to the one PelmeVexServiceListener that is set.
 */
public class PelmeVex {

	/**
	 * The only receiver registered through setServiceListener; null while no listener is set.
	 */
	private static BroadcastReceiver receiver;
	/**
	 * The last listener set, kept after a null listener unregisters so that it still hears
	 * "engine-stopped" after engineStop.
	 */
	private static PelmeVexServiceListener lastListener;

	public static void deviceInit(Context context, String serverUrl, String appId, boolean loggy) {
		// The loaded context is set before the action is sent, as initAdController also does.
		PelmeVexService.setLoadedContext(context);
		Bundle extras = new Bundle();
		extras.putString(Keys.KEY_SERVER_URL, serverUrl);
		extras.putString(Keys.KEY_APP_ID, appId);
		extras.putBoolean(Keys.KEY_LOGGY, loggy);
		PelmeVexService.action(context, "device-init", extras);
	}

	public static void engineStart(Context context) {
		PelmeVexService.action(context, "engine-start");
	}

	/**
	 * With no listener registered, the last one set still gets onServiceStopped once.
	 */
	public static synchronized void engineStop(Context context) {
		final PelmeVexServiceListener stopping = lastListener;
		// Only when no listener is registered; a registered one already hears "engine-stopped"
		// through relay.
		if (receiver == null && stopping != null) {
			final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			broadcastManager.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// One-shot: the receiver removes itself on the first "engine-stopped".
					broadcastManager.unregisterReceiver(this);
					// Skipped if a listener was registered in the meantime, since its receiver
					// relays the same broadcast and would cause a second onServiceStopped.
					if (receiver == null) stopping.onServiceStopped();
				}
			}, new IntentFilter("engine-stopped"));
		}
		PelmeVexService.action(context, "engine-stop");
	}

	public static void initAdController(Context context, AdLoadRequestEvent request) {
		PelmeVexService.setLoadedContext(context);
		PelmeVexService.action(context, "init-ad", request.toBundle());
	}

	public static AdState getAdController(String zone) {
		return PelmeVexService.getByZone(zone);
	}

	public static void appWillEnterBackground(Context context) {
		PelmeVexService.action(context, "ad-enter-background");
	}

	/**
	 * Replaces the registered listener; null only unregisters. A new listener first hears of the
	 * ads that closed while none was registered.
	 */
	public static synchronized void setServiceListener(Context context, final PelmeVexServiceListener listener) {
		// The old receiver is always removed first, so at most one is registered at any time.
		if (receiver != null) {
			PelmeVexService.unregisterBroadcastReceiver(context, receiver);
			receiver = null;
		}
		if (listener == null) {
			return;
		}
		// lastListener is set only here and is left unchanged when null is passed.
		lastListener = listener;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				relay(listener, intent);
			}
		};
		PelmeVexService.registerBroadcastReceiver(context, receiver);
		// Closed ads that piled up while no listener was set are delivered right after
		// registration.
		notifyClosedControllers(listener);
	}

	private static void relay(PelmeVexServiceListener listener, Intent intent) {
		String action = intent.getAction();
		if ("device-initialized".equals(action)) {
			listener.onDeviceInitialized();
		} else if ("engine-started".equals(action)) {
			listener.onServiceStarted();
		} else if ("engine-stopped".equals(action)) {
			listener.onServiceStopped();
		} else if ("error".equals(action)) {
			// A missing error code reads as 0.
			listener.onError(intent.getIntExtra(Keys.KEY_ERROR_CODE, 0), intent.getStringExtra(Keys.KEY_ERROR_MESSAGE));
		} else if ("ad-did-load".equals(action)) {
			listener.onAdDidLoad((AdState) intent.getSerializableExtra("ad-state"));
		} else if ("ad-did-fail".equals(action)) {
			listener.onAdDidFail((AdState) intent.getSerializableExtra("ad-state"));
		} else if ("ad-closed".equals(action)) {
			// Delivery is not limited to one ad: the listener gets every closed state the service
			// holds.
			notifyClosedControllers(listener);
		}
	}

	/**
	 * Closed states stay with the service until a listener has heard of them, once each.
	 */
	private static void notifyClosedControllers(PelmeVexServiceListener listener) {
		for (AdState closed : PelmeVexService.getClosedControllers()) {
			listener.onAdClosed(closed, closed.hasRewardedConfirmation(), closed.getMbrixVars());
		}
		// The purge follows delivery, so an exception thrown from onAdClosed leaves the list
		// unpurged.
		PelmeVexService.purgeClosedControllers();
	}
}

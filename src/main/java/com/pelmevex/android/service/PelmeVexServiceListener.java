/*
 * PelmeVex.relay maps broadcasts to the initialized, started, stopped, error, did-load and
 * did-fail methods, and delivers onAdClosed from the service's closed list; relay never calls
 * onControllerCreated.
 */
package com.pelmevex.android.service;

import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Receives the service's broadcasts as relayed by PelmeVex.
 */
public interface PelmeVexServiceListener {

	void onDeviceInitialized();

	void onServiceStarted();

	void onServiceStopped();

	void onError(int code, String message);

	void onControllerCreated(AdState controller);

	void onAdDidLoad(AdState controller);

	void onAdDidFail(AdState controller);

	void onAdClosed(AdState controller, boolean rewardReceived, HashMap<String, String> vars);
}

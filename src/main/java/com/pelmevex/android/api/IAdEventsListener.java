/*
 * Implemented by the host, as ExampleHost does; every method receives a zone name except
 * onStarted, which receives a status string.
 */
package com.pelmevex.android.api;

/**
 * Host-side callbacks for the PelmeVex ad lifecycle, relayed by PelmevexAPI on the main thread.
 */
public interface IAdEventsListener {

	void onStarted(String status);

	void onAdReady(String zone);

	void onAdUnavailable(String zone);

	void onAdRewardConfirmation(String zone);

	void onAdClosed(String zone);
}

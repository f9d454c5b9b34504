/*
 * Callbacks for Delegate: one when it is ready, passing it; one per requested player URL; one per
 * reward confirmation.
 */
package com.pelmevex.android.service.impl;

/**
 * Told when the Delegate is ready, a page asks for a new player, or a reward is confirmed.
 */
public interface DelegateListener {

	public void onDelegateReady(Delegate delegate);

	public void onNewPlayer(String url);

	public void onRewardConfirmation();
}

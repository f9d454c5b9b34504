/*
 * Implemented by the ad screen and installed in VideoFuncs, which forwards play, pause, stop,
 * frame, control-style and playback-time calls here; the other methods serve the page's remaining
 * script functions.
 */
package com.pelmevex.android.service;

import java.util.HashMap;

/**
 * What the ad page's script functions (DelegateFuncs, VideoFuncs) ask of the screen that shows the ad.
 */
public interface DisplayHost {
	HashMap<String, String> getSession();

	HashMap<String, String> getSocialVars();

	void rewardConfirmation();

	void openURL(String url);

	void newPlayer(String url);

	void play();

	void pause();

	void stop();

	void setFrame(int x, int y, int width, int height);

	void setControlStyle(int style);

	int getControlStyle();

	float getCurrentPlaybackTime();
}

/*
 * Checks the shared host on every call instead of caching it, so a host set or cleared between
 * calls takes effect at once.
 */
package com.pelmevex.android.service;

/**
 * Registered for the ad page: its video calls, relayed to the display host. Static, so all
 * instances share one host. With no host set, getters return 0 and actions do nothing.
 */
public class VideoFuncs {

	/**
	 * One static field, replaced by each setDisplayHost; setting null turns every call into a
	 * no-op.
	 */
	private static DisplayHost _host;

	public static void setDisplayHost(DisplayHost h) {
		_host = h;
	}

	public void play() {
		if (_host != null) {
			_host.play();
		}
	}

	public void pause() {
		if (_host != null) {
			_host.pause();
		}
	}

	public void stop() {
		if (_host != null) {
			_host.stop();
		}
	}

	public void setFrame(int x, int y, int width, int height) {
		if (_host != null) {
			_host.setFrame(x, y, width, height);
		}
	}

	public void setControlStyle(int style) {
		if (_host != null) {
			_host.setControlStyle(style);
		}
	}

	public int getControlStyle() {
		return _host != null ? _host.getControlStyle() : 0;
	}

	public float getCurrentPlaybackTime() {
		return _host != null ? _host.getCurrentPlaybackTime() : 0f;
	}
}

/*
 * Forwards session and social variable lookups, reward confirmation, URL opening and new-player
 * requests to one static DisplayHost. While no host is set, the getters return null and the other
 * methods do nothing.
 */
package com.pelmevex.android.service;

import android.util.Log;

import java.util.HashMap;

public class DelegateFuncs {

	/**
	 * Static, so every instance shares it, and setDisplayHost(null) turns the forwarding off
	 * again.
	 */
	private static DisplayHost _host;

	public static void setDisplayHost(DisplayHost h) {
		_host = h;
	}

	public static DisplayHost getDisplayHost() {
		return _host;
	}
	
	public HashMap<String, String> getSession() {
		if (_host == null) {
			return null;
		}
		Log.d("DelegateFuncs", "getSessionCalled =" + _host.getSession());
		
		return _host.getSession();
	}
	
	public HashMap<String, String> getSocialVars() {
		if (_host != null) {
			return _host.getSocialVars();
		} else {
			return null;
		}
	}
	
	public void rewardConfirmation() {	
		if (_host != null) {
			_host.rewardConfirmation();
		}
	}
	
	public void openURL(String url) {

		if (_host != null) {
			_host.openURL(url);
		}
	}

	public void newPlayer(String target) {

		if (_host != null) {
			_host.newPlayer(target);
		}
	}

}

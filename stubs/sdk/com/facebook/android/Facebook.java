// Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt): only the members this SDK calls.
package com.facebook.android;

public class Facebook {
	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	// Told how a dialog shown for this Facebook object ended.
	public interface DialogListener {
	}
}

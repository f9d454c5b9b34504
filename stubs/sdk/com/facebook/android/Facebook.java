// Stand-in for the Facebook Android SDK (a sign-in service, not rebuilt): only the members this SDK calls.
package com.facebook.android;

/**
 * The constructor drops the app id, which the SDK's Facebook keeps.
 */
public class Facebook {
	public Facebook(String appId) {
	}

	// Told how a dialog shown for this Facebook object ended.
	public interface DialogListener {
	}
}

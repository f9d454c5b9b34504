/*
 * Holds string constants used as entity keys for server settings, ad geometry and timing, social
 * credentials, errors and logging. As interface fields they are implicitly public, static and
 * final, so code can use them as Keys.KEY_URL.
 */
package com.pelmevex.android.service;

/**
 * Key constants used as entity identifiers.
 */
public interface Keys {
	
	String KEY_SERVER_URL = "server-url";
	String KEY_APP_ID = "app-id";
	String KEY_AD_ID = "ad-id";
	
	String KEY_ORIENTATION = "orientation";
	String KEY_URL = "url";
	String KEY_X = "x";
	String KEY_Y = "y";
	String KEY_WIDTH = "width";
	String KEY_HEIGHT = "height";
	String KEY_DURATION = "duration";
	
	String KEY_TWITTER_CONSUMER_KEY = "twitter-consumer-key";
	String KEY_TWITTER_CONSUMER_SECRET = "twitter-consumer-secret";
	String KEY_TWITTER_REDIRECT_URL = "twitter-callback-url";
	String KEY_ERROR_CODE = "error-code";
	String KEY_ERROR_MESSAGE = "error-message";
	String PREFIX_TARGETS = "targets_";
	String KEY_LOGGY = "loggy";
	String KEY_TRANSPARENT = "socialrewards";

}

package com.pelmevex.android.api;

import android.content.Context;

import java.util.HashMap;

/**
 * Entry points for the PelmeVex ad lifecycle. In PelmevexAPI, initialize, load and show queue
 * their work on the main thread and return at once. Results arrive later through the
 * IAdEventsListener: onStarted once the service starts, onAdReady or onAdUnavailable for a zone,
 * then onAdRewardConfirmation and onAdClosed when the ad ends. The expected order is initialize,
 * then load for a zone, then show with that same zone string once onAdReady has arrived for it.
 */
public interface IPelmevexAPI {
	
   /**
    * PelmeVex Initialization
    * Same as the five-parameter initialize() with the last parameter set to true.
    * @param context - The PelmeVex API needs to know your ads context (usually the activity that is showing the ad) to handle GUI elements
    * @param baseURL - The PelmeVex API needs an API base URL to start communicating with the PelmeVex library
    * @param appID - appID is your unique PelmeVex identifier
    * @param listener - IAdEventsListener object, will receive updates about the status of PelmeVex actions
	*/
	void initialize(Context context, String baseURL, String appID, IAdEventsListener listener);
	
	
	/**
     * PelmeVex Initialization - advanced usage
	 * @param context - The PelmeVex API needs to know your ads context (usually the activity that is showing the ad) to handle GUI elements
	 * @param baseURL - The PelmeVex API needs an API base URL to start communicating with the PelmeVex library
	 * @param appID - appID is your unique PelmeVex identifier
	 * @param listener - IAdEventsListener object, will receive updates about the status of PelmeVex actions
	 * @param listenerOnErrorMonitorAllErrors - flag passed on to the device initialization
	 */
	void initialize(Context context, String baseURL, String appID, IAdEventsListener listener, boolean listenerOnErrorMonitorAllErrors);

	
	/**
	 * Requests an ad for the given zone.
	 * 
	 * @param context - The PelmeVex API needs to know your ads context (usually the activity that is showing the ad) to handle GUI elements
	 * @param zone - the zone to load an ad for
	 * @param multiSessionVars - a set of user defined information to be passed along with the load request
	 */
	void load(Context context, String zone, HashMap<String, String> multiSessionVars);


	/**
	 * Starts playing the specified ad.
	 * 
	 * @param context The calling application's primary context. PelmeVex uses
	 * this to deal with Activity lifecycle, and to manage GUI elements.
	 * 
	 * @param target data entity uniquely representing the ad.
	 * 
	 */
	void show(Context context, String target);
	
	/**
	 * show for additional control over the way the game takes focus
	 * 	
	 * @param context The calling application's primary context. PelmeVex uses
	 * this to deal with Activity lifecycle, and to manage GUI elements.
	 * 
	 * @param target data entity uniquely representing the ad.
	 * 
	 * @param shouldCreateNewTask when true creates ad on a new task.
	 */
	void show(Context context, String target, boolean shouldCreateNewTask);
	
	
	/**
	 * onResume relays the resume lifecycle event to the PelmeVex API.
	 */
	void onResume(Context context);
	
	
	/**
	 * onPause relays the pause lifecycle event to the PelmeVex API.
	 */
	void onPause(Context context);

	
	/**
	 * onDestroy instructs the PelmeVex API to stop.
	 */
	void onDestroy(Context context);



}

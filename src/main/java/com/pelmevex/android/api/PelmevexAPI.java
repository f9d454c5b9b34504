/*
 * Implements the public ad API as a lazily created singleton that also receives the service's
 * callbacks and passes them on to the app's IAdEventsListener. App calls are checked and then
 * posted to a Handler on the main looper, so both PelmeVex work and listener callbacks run on the
 * main thread in posting order. initialize stores the context on the main thread before device
 * initialization starts, and onDeviceInitialized later starts the engine with that stored context.
 * onResume and onPause give this object or null to PelmeVex.setServiceListener, and onDestroy
 * clears it and stops the engine.
 */
package com.pelmevex.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.PelmeVex;
import com.pelmevex.android.service.PelmeVexServiceListener;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Singleton Wrapper for controlling the ad lifecycle. 
 */

public class PelmevexAPI implements IPelmevexAPI, PelmeVexServiceListener {

	//
	// PROPERTIES..
	//
	private static IPelmevexAPI singleton;
	/**
	 * Set by initialize before any checks, and read by the callback runnables and by show.
	 */
	private IAdEventsListener listener;
	/**
	 * Runnables posted to this main-looper Handler run one at a time in posting order, and the two
	 * posts in onAdClosed depend on that.
	 */
	private Handler dispatcher = new Handler(Looper.getMainLooper());
	/**
	 * Assigned inside the initialize runnable just before deviceInit, and read only by
	 * onDeviceInitialized.
	 */
	private Context _contextForEngineStartOnly;
	
	//
	// public methods..
	//
	
	
	/* static */
	public static synchronized IPelmevexAPI getInstance() {
		// Because the method is synchronized, concurrent first calls still create just one
		// instance.
		if (singleton != null) return singleton ;
		
		singleton = new PelmevexAPI();
		
		return singleton;
	}
	
	public static void setDebug(boolean debugging) {
		// This is a static flag, so it switches logging for the whole process.
		Loggy.Enabled = debugging;
	}
	
	public void load(final Context context , final String zone, final HashMap<String,String> mbrixVars) {

		final String zone_F;
		
		// A null zone is logged and replaced with an empty string, so load(ctx, null, null) still
		// posts a request for zone "" with an empty map.
		if (zone == null){
			
			zone_F = "";
			Loggy.API("error : load request parameters invalid, check zone was null" );
			
		} else {
			zone_F = zone; 
		}
		
		dispatcher.post(new Runnable() {

			@Override
			public void run() {
				AdLoadRequestEvent request = null;
				HashMap<String,String> vars = mbrixVars;
				
				// On the main thread, a missing map becomes an empty one instead of stopping the
				// load.
				if (vars == null) {
					//user did not specify 
					Loggy.API("error : load request parameters invalid, check  vars" );
					vars = new HashMap<String,String>();
				} 
				request = new AdLoadRequestEvent(zone_F, vars);
				
				// Context is checked only after the post, so a null context is logged and no
				// request is made.
				if (context == null || request == null) {
					Loggy.API("error : load request parameters invalid, check context" );
					
				} else {
					PelmeVex.initAdController(context, request);
				}
			}
		});

	}
	
	public void show( final Context context , final String target ) {
		
		// A null context or target returns silently, with no onAdUnavailable callback; otherwise
		// the ad is shown in the current task.
		if (context == null) { 
			return;	
		} else if (target == null) {
			return;
		}
		
		show(context, target, false);
	}
	
	public void show( final Context context , final String zone, final boolean newTask ) {
		
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

				final AdState ad = PelmeVex.getAdController(zone);
				if (ad == null) {
					try {
						// A zone with no controller is reported through the same callback used
						// when a load fails.
						listener.onAdUnavailable(zone);
					} catch (Exception e) {
						Loggy.API("problem encountered in user code", e);
					}
					return;
				}
					ad.show(context, newTask);
			}
		});
	}
	
	public void initialize(final Context context, String baseURL, String appID, final IAdEventsListener listener, final boolean listenerOnErrorMonitorAllErrors ) {
		this.listener = listener;
		
		try { 
		
			if (context == null ) {
	
	    		throw new RuntimeException( "Context context cannot be null");
	    		
	    	}  
			
			if(baseURL == null) {
				
				baseURL = "";
				throw new RuntimeException( "String baseURL cannot be null");
				
			} 
				
			if (appID == null) {
				
				appID= "";
				throw new RuntimeException( "String appID cannot be null");
			}
			
			if (listener == null) {
				
	    		throw new RuntimeException( "IAdEventsListener listener cannot be null");
	    		
	    	} 
		
		} catch (Exception e) { 
			
			Loggy.manifest(" problem encountered in initialization, see following message", e);
			// Only a null context or listener aborts. A null baseURL was set to an empty string
			// before the throw and a null appID counts as empty below, so initialization continues
			// with empty values.
			if (context == null || listener == null ) return;
		
		} 	

		// an empty appID also clears the base URL
		final String appID_F;
		final String baseURL_F; 
		
		if (appID == null || appID.length() == 0) {
			appID_F = "";
			baseURL_F = "";
		} else {
			appID_F = appID;
			baseURL_F = baseURL;
		}
		
		
		dispatcher.post(new Runnable() {
			
			@Override
			public void run() {
				_contextForEngineStartOnly = context;
				PelmeVex.deviceInit(context, baseURL_F, appID_F, listenerOnErrorMonitorAllErrors);
			}
		});
	
	}
	
	public void initialize(final Context context, String baseURL, String appID, final IAdEventsListener listener)
	{
		initialize(context, baseURL, appID, listener, true);
	}

	/**
	 * Callback to the PelmeVex API when the device initialization phase has completed
	 */
	@Override
	public void onDeviceInitialized() {

		Loggy.API("on device initialized");
		// This depends on the initialize runnable having already stored the context before it
		// called deviceInit.
		PelmeVex.engineStart(_contextForEngineStartOnly);

	}
	
	/**
	 * Called by the service once it has started. 
	 */
	@Override
	public void onServiceStarted() {
				
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

				try	{
				
					listener.onStarted("started");
				} catch (Exception e) {
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
	}

	
	/**
	 * Called by the service once it has stopped. 
	 */
	@Override
	public void onServiceStopped() {
		Loggy.API("pelmevex service has stopped");
	} 
	
	@Override
	public void onError(final int code, final String message) {
		
			Loggy.API("problem encountered with error code: " + code +  " message: " + message);

	}
	
	@Override
	public void onControllerCreated(final AdState controller) {
		
	
	}
	
	@Override
	public void onAdDidLoad(final AdState controller) {
	
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

					try {
					
						listener.onAdReady(controller.getZone());

					} catch (Exception e) {
						Loggy.API("problem encountered in user code", e);
						
					}
			}
		});
		
	}
	
	@Override
	public void onAdDidFail(final AdState controller) { 
	
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

					try {
						
						listener.onAdUnavailable(controller.getZone());
						
					} catch (Exception e) {
						
						Loggy.API("problem encountered in user code", e);
					}
			}
		});
		
	}
	
	@Override
	public void onAdClosed(final AdState controller, final boolean rewardReceived, final HashMap<String, String> vars) {
		
		// The zone is read once here, before posting, and both runnables below share it.
		final String target = controller.getZone();
		
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

				try {
					
					// The reward is confirmed only when rewardReceived is true, and it is posted
					// separately so an exception here cannot skip the onAdClosed call that
					// follows.
					if (rewardReceived) listener.onAdRewardConfirmation(target); 
				
				} catch (Exception e) {
					
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
		
		dispatcher.post(new Runnable() {

			@Override
			public void run() {

				try {
					
					listener.onAdClosed(target); 
				
				} catch (Exception e) {
					
					Loggy.API("problem encountered in user code", e);
				}
			}
		});
	
		
	}
	
	public void onResume(Context context) {
		
		// Passes this object as the service listener; onPause passes null in its place.
		if (context != null) PelmeVex.setServiceListener(context, this);
	}
	
	public void onPause(Context context) {
		if (context != null) PelmeVex.setServiceListener(context, null);
	
	}
	
	public void onDestroy(Context context) {
		
		// A null context is only logged, and the calls below still run; any exception they throw
		// is caught and logged.
		if (context == null) Loggy.API("error : problem encountered in onDestory(), context cannot be null");
		
		try {
			
			PelmeVex.setServiceListener(context, null);
			PelmeVex.engineStop(context);

		} catch (Exception e) {
			
			Loggy.API("error : problem encountered in onDestory, see following message" , e);
		}
		
	}
	
}

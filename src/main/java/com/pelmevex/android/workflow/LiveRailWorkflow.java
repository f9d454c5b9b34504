/*
 * Plays a LiveRail VPAID ad through the SDK's AdView and reports its progress. process() reads ids
 * from the ad HTML, builds init parameters from the VAST source's request args, then posts work to
 * the main thread that creates the AdView, registers the listeners and initializes it. From there
 * the listeners drive the flow: AdLoaded starts the ad, AdStarted pauses it and reports success,
 * AdError reports failure, and impression, quartile, completion, click and a later AdPlaying event
 * send AppTrak metrics URLs. All listeners read the instance fields set by the latest process()
 * call, and the two flags are never reset in this class, so vidstart is sent at most once per
 * instance.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.liverail.library.AdView;
import com.liverail.library.events.VPAIDEvent;
import com.liverail.library.events.VPAIDEventListener;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.trackers.Macros;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class LiveRailWorkflow extends WorkflowBase  {
    /**
     * Overwritten by every process() call; the posted runnable and the AdLoaded and AdStarted
     * listeners reach the AdView through this field.
     */
    LiveRailAdState state;
	/**
	 * Each pattern captures, as group 1, the quoted value after a key written exactly as key,
	 * quote, space, colon, space. The lazy group stops at the first closing quote, so "euui" :
	 * "77" yields 77.
	 */
	private static final String ORDER_ID_MATCHER_PATTERN = "euui\" : \"(.*?)\"";
	private static final String AD_ID_MATCHER_PATTERN = "adid\" : \"(.*?)\"";
	private static final String CREATIVE_ID_MATCHER_PATTERN = "crid\" : \"(.*?)\"";
	private static final String PRODUCT_TYPE_MATCHER_PATTERN = "product_type\" : \"(.*?)\"";
    public static final String TYPE = "liverailsdk";
    public LiveRailWorkflow() {
        super(TYPE);
    }
	/**
	 * Each instance's listeners track, succeed and fail against the state and runtime of its own
	 * process() call.
	 */
	private LiveRailAdState lastAdState; 
	private PelmeVexRuntime lastRT;
	/**
	 * Lets onAdPlaying skip the first AdPlaying event.
	 */
	boolean firstInit = true;
	/**
	 * Cleared once vidstart has been sent, so later AdPlaying events send nothing.
	 */
	boolean sendVidStartEvent = true;

	@Override
    public AdState process(AdState ad, final PelmeVexRuntime rt) {
		// The cast sits outside the try, so a state of another type throws ClassCastException to
		// the caller instead of failing the workflow.
		this.state = (LiveRailAdState) ad;
		try {

			String html = state.getHtml();
			// getRegEx returns null when the HTML is null or has no match, so any of these ids may
			// be null and is passed on as is to the metrics URLs.
			state.setOrderId(rt.getRegEx(html, ORDER_ID_MATCHER_PATTERN, 1));
			state.setAdId(rt.getRegEx(html, AD_ID_MATCHER_PATTERN, 1));
			state.setCreativeId(rt.getRegEx(html, CREATIVE_ID_MATCHER_PATTERN, 1));
			state.setProductType(rt.getRegEx(html, PRODUCT_TYPE_MATCHER_PATTERN, 1));
			// Saved before the post, so listeners that fire after process() returns use this
			// call's state and runtime.
			lastAdState = state;
			lastRT = rt;
			final Map<String, Object> params = BuildParams(state);
			// A null context makes the next line throw, and the catch below turns that into
			// workflowFailed.
			final Context context = PelmeVexService.getLoadedContext();
			// Bound to the main looper so the AdView is created and wired on the UI thread.
			Handler mHandler = new Handler(context.getMainLooper());
			
			// Added after BuildParams, so it overrides any request arg with the same key.
			params.put("LR_TIMEOUT_STREAM", "0");

			Log.d("LiveRailWorkFlow","InitParams =" + params );
			state.InitAd(params);
			// post() returns at once, so process() returns the state before the AdView exists, and
			// exceptions thrown inside run() are not caught by this method's try.
			mHandler.post(new Runnable() {  
				@Override
				public void run() {				
					
					// Every listener is registered before initAd so that no event raised during
					// initialization is missed.
					state.adView = new AdView(context);					
					state.adView.setDebug(true);
					state.adView.addEventListener("AdLoaded", onAdLoaded);
					state.adView.addEventListener("AdError", onAdError);
					state.adView.addEventListener("AdStarted", onAdStarted);
					state.adView.addEventListener("AdImpression", onAdImpression);
					state.adView.addEventListener("AdVideoStart", onAdVideoStart);
					state.adView.addEventListener("AdVideoFirstQuartile", onAdVideoFirstQuartile);
					state.adView.addEventListener("AdVideoMidpoint", onAdVideoMidpoint);
					state.adView.addEventListener("AdVideoThirdQuartile", onAdVideoThirdQuartile);
					state.adView.addEventListener("AdVideoComplete", onAdVideoComplete);
					state.adView.addEventListener("AdClickThru", onAdClickThru);
					state.adView.addEventListener("AdPlaying", onAdPlaying);
					state.adView.initAd(params);
					// A Handler built without a looper uses the current thread's looper, which is
					// the main looper because this code runs inside the posted runnable.
					Handler handler = new Handler();
					// show and cancel an empty toast after a delay
					handler.postDelayed(new Runnable(){
						public void run() {
					        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);  
					        View view = toast.getView();  
					        // Resource id 0 clears the view's background.
					        view.setBackgroundResource(0);  
					        toast.setView(view);  
					        toast.show();
					        toast.cancel();
						}
					}, 3000);
	
					Log.d("LiveRailWorkFlow","Setup VPAIDEvent" );

				}
            
			});
            
		} catch (Exception e) {
			Loggy.service("LiveRailWorkflow.process() failed", e);
			workflowFailed(state, rt);
		}
        return state;
    }
	
	/**
	 * Resolves each request arg value in turn: the global Macros lookup first, then the state's
	 * own value, then the raw value itself. For example, cb=%RAND% becomes a random value,
	 * fmt=json stays json when no lookup matches, and zone=%ZONE% is dropped if neither lookup
	 * resolves it. A null VAST source returns an empty map.
	 */
	public Map<String, Object> BuildParams(LiveRailAdState state)
	{
		 Map<String, Object> params = new HashMap<String, Object>();
	        VastAdSource source = state.getVastAdSource();
	        if (source == null) {
	            Loggy.log("liverail","cannot map additional request args");
	            return params;
	        }
	        for (Map.Entry<String, String> entry : source.getAdCallRequestArgs().entrySet()) {
	            String v = Macros.getInstance().get(entry.getValue());
	            if (v != null) {
	                params.put(entry.getKey(), v);
	                continue;
	            }
	            // Only tried after the Macros lookup returned null.
	            v = state.get(entry.getValue());
	            if (v != null) {
	                params.put(entry.getKey(), v);
	                continue;
	            }
	            v = entry.getValue();
	            if ("%RAND%".equals(v))
	                v = Macros.random();
	            // An empty value fails the length test and is skipped. So is a lone "%", because
	            // its first and last characters are the same '%'.
	            int length = v.length();
	            // keep literal values; unresolved %MACRO% values are skipped
	            if (length != 0 && (v.charAt(0) != '%' || v.charAt(length-1) != '%')) {
	                params.put(entry.getKey(), v);
	                continue;
	            }
	            Loggy.log("vast","ignoring macro parameter value "+v+" for key " +entry.getKey() + " could not find match");
	        }
		return params ;
		
	}
	
    /**
     * The two flags are instance fields shared by every AdView this workflow creates.
     */
    private final VPAIDEventListener onAdPlaying = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {	
			Loggy.log("LiveRail", "VPAID Event AdPlaying - From Workflow");
			// the first AdPlaying is skipped; the next one reports the video start once
			if (firstInit )
			{
				firstInit = false;
			}else if (sendVidStartEvent )
			{
				sendVidStartEvent = false;
				String metricsTrackUrl = AppTrak.createMetricsUrl("vidstart", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
				AppTrak.trackURL(metricsTrackUrl);
				
			}
        }
    };
	
    /**
     * Pauses the ad as soon as it starts and only then reports success, so playback is held after
     * the workflow completes.
     */
    private final VPAIDEventListener onAdStarted = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			Log.d("LiveRail","VPAID Event AdStarted- from Workflow" );
			
			    state.adView.pauseAd();
				workflowSucceeded(lastAdState, lastRT);
			
        }
    }; 	
   
    /**
     * startAd here is what leads to the AdStarted event handled above.
     */
    private final VPAIDEventListener onAdLoaded = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			Log.d("LiveRail","VPAID Event AdLoaded - from Workflow" );
			Loggy.log("LiveRail", "VPAID Event AdLoaded - From Workflow");
			state.adView.startAd();

        }
    };
    

    private final VPAIDEventListener onAdVideoStart = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			 Log.d("LiveRail","VPAID Event onAdVideoStarted - from Workflow" );
        }
    }; 	
    
    /**** Notification Events  *****/    
    private final VPAIDEventListener onAdError = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event)
		{
			// No guard against repeats: each AdError event calls workflowFailed again.
			Loggy.log("LiveRail","VPAID Event AdError - From Workflow");
			
			workflowFailed(lastAdState, lastRT);
        }
    };
    
    //State Info Events
    private final VPAIDEventListener onAdImpression = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
	
			// Every metrics URL carries the zone and the ids read in process(), taken from
			// lastAdState at the moment the event fires.
			String metricsTrackUrl = AppTrak.createMetricsUrl("impression", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);

        }
    }; 	
    
    /**
     * The quartile, completion and click listeners below differ only in the metric name they send:
     * vid25, vid50, vid75, vidcomplete or click.
     */
    private final VPAIDEventListener onAdVideoFirstQuartile = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			String metricsTrackUrl = AppTrak.createMetricsUrl("vid25", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);
        }
    }; 	
    private final VPAIDEventListener onAdVideoMidpoint = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			String metricsTrackUrl = AppTrak.createMetricsUrl("vid50", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);
        }
    };     
    private final VPAIDEventListener onAdVideoThirdQuartile = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			String metricsTrackUrl = AppTrak.createMetricsUrl("vid75", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);
        }
    }; 
    private final VPAIDEventListener onAdVideoComplete = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) { 
			String metricsTrackUrl = AppTrak.createMetricsUrl("vidcomplete", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);
        }
    };  
    private final VPAIDEventListener onAdClickThru = new VPAIDEventListener() {
		@Override
        public void onEvent(VPAIDEvent event) {
			String metricsTrackUrl = AppTrak.createMetricsUrl("click", "true", lastAdState.getZone(),lastAdState.getOrderId(),lastAdState.getAdId(), lastAdState.getCreativeId(),lastAdState.getProductType());
			AppTrak.trackURL(metricsTrackUrl);
        }
    }; 
}

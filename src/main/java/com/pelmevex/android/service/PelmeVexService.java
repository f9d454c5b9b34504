/*
 * Runs a background Android service that gathers device, app, network and location details for ad
 * targeting and tracking, and loads ads per zone. Callers send actions through the static action
 * helpers, which start the service; each one reaches handleAction through onStartCommand. A
 * "device-init" action collects device details, then runs a geo lookup task, then a device-id
 * task, and that task starts the manifest manager. An "init-ad" action runs an AdLoader that
 * fetches the ad body, works out its type and passes an AdState to a typed workflow or to
 * backfill. Most results are kept in static fields and read through static getters, and ad states
 * are kept per zone in one shared map.
 */
package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelmevex.android.AdvertisingIdClient;
import com.pelmevex.android.GPSHelper;
import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.geography.GeoLookup;
import com.pelmevex.android.service.impl.AppTrak;
import com.pelmevex.android.service.impl.Attribution;
import com.pelmevex.android.service.impl.Delegate;
import com.pelmevex.android.service.impl.DeviceManagerImpl;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.trackers.TrackerManager;
import com.pelmevex.android.workflow.AdLoadRequestEvent;
import com.pelmevex.android.workflow.AdState;
import com.pelmevex.android.workflow.AdStateFactory;
import com.pelmevex.android.workflow.BackfillWorkflow;
import com.pelmevex.android.workflow.PelmeVexRuntime;
import com.pelmevex.android.workflow.Workflow;
import com.pelmevex.android.workflow.WorkflowRegistry;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.util.InetAddressUtils;

import mdos.Identity;
import mdos.Initializer;

/**
 * This service provides the access gateway to a number of information items that will be recorded by the tracking
 * system.
 *
 */
public class PelmeVexService extends Service
{
	/**
	 * Set by the constructor, so it points at the newest service object; setAdState and
	 * getManifestManager do nothing or return null while it is null.
	 */
	public static PelmeVexService instance;
	private final IBinder binder =  new PelmeVexServiceBinder(); 
	
    private static final String IDENTITY = "pelmevex";
    private static final String CLIENT = "mbrix.client.android";

    /**
     * Extra key/value pairs for ad targeting. Features are rebuilt by checkDevicePermissions
     * during device init and can also be replaced through the synchronized setter.
     */
    private static Map<String, String> additionalTargetingKeywords = null;
    private static Map<String, String> additionalTargetingFeatures = null;
    private static String deviceId; // advertising id
    private static String appId; //required
    private static String serverUrl;
    private static String sessionId; // generated automatically
    private static String carrier; // mobile carrier name
    private static String connection; // active network
    private static String screenSize; // screen size
    private static boolean advertisingOptOutEnabled;
    private static String appBundle; // application package name
    private static String appDisplayName;
    private static String appVersion;
    /**
     * Both stay 0 when location permission is missing, no last-known fix exists or the lookup
     * throws.
     */
    public static double latitude; // device latitude
    public static double longitude; // device longitude
    private static boolean geolocation; // device geolocation permission flag
    private static boolean vibrate;// device vibration permission flag
    private static boolean camera;// device camera permission flag
    private static boolean calendar;// device calendar permission flag
    private static String userAgent;
    private static String externalIp;
    private static Address address;
    
    /**
     * Records which id source set deviceId: 1 for the helper's id, 2 for AdvertisingIdClient, 3
     * for the ANDROID_ID fallback; 0 until the id task has run.
     */
    private static int idMethod;
  	//---------------------------------------------------------------------
  	private volatile DeviceManager deviceManager;
  	private volatile ManifestManager manager;
  	/**
  	 * One AdState per zone id, and a new state for a zone replaces the old one. Every accessor
  	 * also locks on this map, so multi-step work such as purging and bulk cleanup sees no changes
  	 * part way through.
  	 */
  	private static ConcurrentHashMap<String, AdState> adStateByZone = new ConcurrentHashMap<String, AdState>();
  	/**
  	 * Context used by the static isTablet; it must be set through setLoadedContext before isTablet
  	 * or deviceTypeName is called.
  	 */
  	private static Context loadedContext;
  	
  	public static Context getLoadedContext()
  	{
  		return loadedContext;
  	}
  	
  	public static void setLoadedContext(Context context)
  	{
  		loadedContext = context;
  	}
  	
  	public class PelmeVexServiceBinder extends Binder  
  	{  
  	    /**
  	     * Package-private, so only code in this package can reach the service object through a
  	     * bound binder.
  	     */
  	    PelmeVexService getService()   
  	    {     
  	      return PelmeVexService.this;   
  	    }
  	}  
  	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Replaced with a new empty map each time a service object is built; getSocialVars hands out
	 * this same map, so callers see later updates.
	 */
	private static volatile HashMap<String, String> socialVars;
	
	public PelmeVexService()
	{
		instance = this;
		socialVars = new HashMap<String, String>();

		// Two 16-digit hex strings give 32 characters, which are cut 8-4-4-4-12. For example,
		// 0123456789ABCDEF plus FEDCBA9876543210 becomes 01234567-89AB-CDEF-FEDC-BA9876543210.
		String s = createRandomLongHexString() + createRandomLongHexString();
		
		sessionId = s.substring(0,8) + "-" + s.substring(8,12) + "-" + s.substring(12,16) + "-" + s.substring(16, 20) + "-" + s.substring(20);
		
		Loggy.service("generated session id: " + s + " mapped to: " + sessionId);
	}

	private String createRandomLongHexString()
	{
		double min = Long.MIN_VALUE;
		double max = Long.MAX_VALUE;
		

		// d lies in [-0.5, 0.5), and the width (max - min) is about 1.84e19, so r spans about the
		// whole signed long range. For example, d = 0.25 gives r of about 4.61e18, and the cast to
		// long truncates it.
		double d = Math.random() - 0.5;
		double r = (max - min) * d;
		long j = (long) r;
				
		// %016X pads to 16 digits, and a negative long prints as its 16-digit two's-complement
		// form, so the result always has 16 digits.
		String s = String.format("%016X", j);

		Loggy.service("partial session id created: " + s);
		
		return s;
	}
	
	public static String getDeviceIdentifier() {
		return deviceId;
	}
  
	public static boolean getAdTrackingOptOutFlag()
    {
	    return advertisingOptOutEnabled;
    }
	
	
    /****************************************************************
     * determine the device id (Google Play services, advertising id
     * or android id as fallback), then start the manifest manager
     ****************************************************************/
	private class GetDeviceIdThenManifest extends AsyncTask<Void, Void, Void>
	{
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground( Void... params )
		{
			try {
				GPSHelper gpsHelper = new GPSHelper();
				
				// First source: the helper's id. If it succeeds, the id and its limit-tracking
				// flag are taken and the other sources are skipped.
				if(gpsHelper.getIdThread(getApplicationContext())){
					deviceId = gpsHelper.getId();
					advertisingOptOutEnabled = gpsHelper.isLimitAdTrackingEnabled();
					idMethod = 1;
					return null;
				}
				
				// Second source: up to three tries with AdvertisingIdClient. A null id or the
				// literal text "null" counts as a miss and is retried.
				for(int i = 0; i < 3; i++)
				{
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					deviceId = adInfo.getId();
					advertisingOptOutEnabled = adInfo.isLimitAdTrackingEnabled();
				
					if (deviceId != null && !deviceId.equals("null"))
					{
						idMethod = 2;
						return null;
					}
				}
				// Third source: the settings ANDROID_ID, with opt-out forced to false because this
				// id carries no limit-tracking flag.
				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				advertisingOptOutEnabled = false;
				idMethod = 3;
				return null;
			}
			catch (Exception e) {
				deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				advertisingOptOutEnabled = false;
				idMethod = 3;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute( Void nothing )
		{
			// Runs on the main thread once an id is known, so the init event and the manifest
			// request both carry deviceId.
			AppTrak.trackURL(AppTrak.createURL("OnInit"));
	    	
			try
			{
				initManifestManager(serverUrl, appId);
			}
			catch(final Exception e1)
			{
				// One retry only, 3 seconds later on the main looper, which is not held meanwhile.
				// If the retry also fails, only the first exception is logged.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try 
						{
							initManifestManager(serverUrl, appId);
						}
						catch(Exception e2)
						{
							Loggy.service("initManifestManager failed", e1);
						}
					}
				}, 3000); // 3 seconds
			}
		}
	}
	 
    public static String getAppId() {
		return appId;
	}
	
	public static String getSessionId() {
		return sessionId;
	}
	
	public static String getCarrier() {
		return carrier;
	}
	
	public static String getConnectionType() {
		return connection;
	}
	
	public static String getScreenSize() {
		return screenSize;
	}
	
	public static String getAppBundle() {
		return appBundle;
	}
	
	public static String getUserAgent()
    {
    	return userAgent;
    }
	public static String getExternalIp()
	{
		return externalIp;
	}

	public static void setExternalIp(String ip)
	{
		externalIp = ip;
	}
	public static void setAddress(Address addy)
	{
		address = addy;
	}

	public static Address getAddress()
	{
		return address;
	}
    @SuppressLint("NewApi")
	public void setUserAgent()
    {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
    		// API 17 and later can read the default user agent without building a view.
    		userAgent = WebSettings.getDefaultUserAgent(getApplicationContext());
		}
		else
		{
        	// Older builds create a short-lived WebView only to read its agent string, then
        	// destroy it. This needs the main thread, which is where onStartCommand, and through
        	// it deviceInit, runs.
        	WebView webViewForUA = new WebView(getApplicationContext());
        	userAgent = webViewForUA.getSettings().getUserAgentString();
        	webViewForUA.destroy();
		}
    }
    
    public static int getIdMethod()
    {
    	return idMethod;
    }
    
	/**
	 * Set the application bundle, display name and version
	 */
	public void setAppInfo()
	{
		// These static fields are written through this, so the values are shared by every caller
		// of the static getters.
		this.appBundle = this.getApplicationContext().getPackageName();
		this.appDisplayName = this.getApplicationContext().getResources()
				.getString(this.getApplicationContext().getApplicationInfo().labelRes);
		try
		{
			this.appVersion =
				this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Loggy.log(IDENTITY, "could not find application version for package name " + this.getPackageName(), e);
			// Falls back to a fixed version string when the package manager cannot find this
			// package.
			this.appVersion = "0.0.0.0";
		}
	}
	public static String getAppVersion()
	{
		return appVersion;
	}
	public static String getAppDisplayName()
	{
		return appDisplayName;
	}
	public static boolean isTablet()
	{
		Context c = PelmeVexService.getLoadedContext();
		// Masks screenLayout down to its size bits; both large and xlarge count as a tablet.
		boolean xlarge =
			((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large =
			((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}
	public static String deviceTypeName()
	{
		if (isTablet())
			return "AndroidTablet";
		return "AndroidPhone";
	}

	public void setScreenSize()
	{
		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// deprecated
		int width = display.getWidth();
		int height = display.getHeight();
		// Height comes first and reflects the orientation at the time of the call, so a portrait
		// 1080-wide, 1920-high display gives "1920x1080".
		screenSize = height + "x" + width;
	}

	// permissions necessary to check active connection
	public void setConnectionType()
	{
		TelephonyManager teleMgr =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// combined network type, wifi, mobile, etc.
		ConnectivityManager conMgr =
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = conMgr.getActiveNetworkInfo();
		// No active network gives "None".
		if (nInfo == null)
		{
			connection = "None";
			return;
		}
		// WIFI
		if (nInfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			connection = "WiFi";
			return;
		}
		// Mobile
		connection = "Mobile " + teleMgr.getNetworkType();
	}

	public void setLocation()
	{
		try
		{
			PackageManager pm = this.getPackageManager();
			// check for coarse or fine location but fine is default...
			boolean coarse =
				(pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION",
					this.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			boolean fine =
				(pm.checkPermission("android.permission.ACCESS_FINE_LOCATION",
					this.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			// Either coarse or fine permission allows the lookup; without both, coordinates are
			// zeroed and geolocation is false.
			if ((coarse || fine) == false)
			{
				longitude = 0; // no lon
				latitude = 0; // no lat
				geolocation = false;
			}
			else
			{
				// grab current location thru the android API
				LocationManager lm =
					(LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// Reads only the network provider's last-known fix. A null fix throws inside the
				// try and ends in the catch, which gives 0,0 and no geolocation.
				Location location =
					lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				longitude = location.getLongitude();
				latitude = location.getLatitude();
				geolocation = true;
			}
		}
		catch (Exception e)
		{
			longitude = 0;
			latitude = 0;
			geolocation = false;
		}
	}

	public static double getLongitude()
	{
		return longitude;
	}

	public static double getLatitude()
	{
		return latitude;
	}

	public void checkDevicePermissions()
	{
		PackageManager pm = this.getPackageManager();
		// Reads geolocation, which setLocation sets, so setLocation must run first; deviceInit
		// calls them in that order.
		vibrate =
			(pm.checkPermission("android.permission.VIBRATE",
				this.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		calendar =
			(pm.checkPermission("android.permission.WRITE_CALENDAR",
				this.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		// check if camera app exists CAMERA permission not required
		Intent takePictureIntent =
			new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Camera support is judged by whether any activity can handle an image-capture intent, not
		// by a permission.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			camera = true;
		}
		else
		{
			camera = false;
		}
		
		ArrayList<String> feat = new ArrayList<String>();
		if (geolocation)
		{
			feat.add("geo");
		}
		if (calendar)
		{
			feat.add("cal");
		}
		if (camera)
		{
			feat.add("cam");
		}
		if (vibrate)
		{
			feat.add("vib");
		}

		// No features clears the map to null, and this overwrites any features set earlier through
		// setAdditionalTargetingFeatures.
		if(feat.size()==0)
		{
		  additionalTargetingFeatures = null;
		  return;
		}
		
		additionalTargetingFeatures = new HashMap<String, String>();

		if(feat.size()==1)
		{
		  additionalTargetingFeatures.put("feat", feat.get(0));
		  return;
		}
		
		// Joins the features with commas in the fixed order geo, cal, cam, vib; for example,
		// geolocation plus vibrate gives feat = "geo,vib".
		StringBuffer out = new StringBuffer();
		for(int i=0; i<feat.size()-1; i++)
		{
			out.append(feat.get(i));
			out.append(",");
		}
		out.append(feat.get(feat.size()-1));
		additionalTargetingFeatures.put("feat", out.toString());
	}

	public static boolean canVibrate()
	{
		return vibrate;
	}

	public static boolean canWriteCalendar()
	{
		return calendar;
	}

	public static boolean canTakePhoto()
	{
		return camera;
	}

	public static String getFirstIPAddress()
	{
		try
		{
			List<NetworkInterface> interfaces =
				Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs =
					Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					// Returns the first non-loopback address in whatever order the interfaces list
					// them, IPv4 or IPv6. An IPv6 address loses its zone suffix, so FE80::1%WLAN0
					// becomes FE80::1.
					if (!addr.isLoopbackAddress())
					{
						String sAddr = addr.getHostAddress().toUpperCase();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4)
							return sAddr;
						int delim = sAddr.indexOf('%'); // drop
						// ip v6 zone
						// suffix
						return delim < 0 ? sAddr : sAddr.substring(0, delim);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Loggy.tracker("unable to read ip address", ex);
		} // for now eat exceptions
		// Returns an empty string when no non-loopback address exists or reading the interfaces
		// throws.
		return "";

	}

    public static String getIPAddress()
    {
    	String ipAddress = "";
    	
    	try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    
            for (NetworkInterface intf : interfaces)
            {
    			List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
    
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress().toUpperCase();
    					boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
    
                        if (isIPv4)
                        {
    						ipAddress = sAddr;
    						return ipAddress;
                        }
                        else
                        {
    		                int delim = sAddr.indexOf('%'); // drop ip v6 zone suffix
    		                ipAddress = delim < 0 ? sAddr : sAddr.substring(0, delim);
    	                }
                    }
    			}
            }
        }
        catch (Exception ex)
        {
            Loggy.tracker("unable to read ip address", ex);
        } // for now eat exceptions
    	return ipAddress;
    }

	/**
	 * Get a set of keywords about the user and device for targeting - carrier - model - os -
	 * connection - manufacturer - language - sdk - deviceId
	 * 
	 * @return The keywords for an ad request, in the form of a map
	 */
	public static Map<String, String> getKeywords()
	{
		// Values read from static fields are null until device init has filled them; HashMap
		// accepts null values.
		Map<String, String> keywords = new HashMap<String, String>();
		keywords.put("carrier", getCarrier());
		keywords.put("device", android.os.Build.MODEL);
		keywords.put("os", "android" + android.os.Build.VERSION.RELEASE);
		keywords.put("connect", getConnectionType());
		keywords.put("manu", android.os.Build.MANUFACTURER);
		keywords.put("lang", Locale.getDefault().getLanguage());
		keywords.put("sdk", "1.7.1");
		keywords.put("deviceid", getDeviceIdentifier());

		return keywords;
	}

	public static AdState getByZone(String zoneId)
	{
		synchronized (adStateByZone)
		{
			return adStateByZone.get(zoneId);
		}
	}

	public static ArrayList<AdState> getRewardedControllers()
	{
		ArrayList<AdState> answer = new ArrayList<AdState>();
		
		synchronized (adStateByZone)
		{
			for(AdState controller : adStateByZone.values())
			{
				// Collects states whose rewarded confirmation is set; the result is a new list, so
				// callers may change it.
				if(controller!=null && controller.hasRewardedConfirmation())
					answer.add(controller);
			}
		}
		
		return answer;
	}

	public static ArrayList<AdState> getClosedControllers()
	{
		Loggy.service("getClosedControllers");
		
		ArrayList<AdState> answer = new ArrayList<AdState>();

		synchronized (adStateByZone)
		{
		
			for(AdState controller : adStateByZone.values())
			{
				if(controller!=null && controller.isClosed())
					answer.add(controller);
			}
		}
		
		return answer;
	}

	public static void purgeClosedControllers()
	{
		Loggy.service("purgeClosedControllers");
		
		synchronized (adStateByZone)
		{
			// Iterates over a copy of the keys, so removing entries inside the loop does not
			// disturb the iteration.
			ArrayList<String> zones = new ArrayList<String>(adStateByZone.keySet());
			for(String zone : zones)
			{
				AdState controller = adStateByZone.get(zone);
				if(controller==null)
				{
					adStateByZone.remove(zone);
					continue;
				}
				else if(controller.isClosed())
				{
					adStateByZone.remove(zone);
					continue;					
				}
			}
		}
	}

	public static void removeByZone(String zoneId)
	{
		Loggy.service("removeByZone " + zoneId);
		
		synchronized (adStateByZone)
		{
			adStateByZone.remove(zoneId);
		}
	}

	public static void removeAll()
	{
		Loggy.service("removeAll");

		synchronized (adStateByZone)
		{
			// Each state is told it will be cleaned up, then destroyed, before the map is emptied.
			for(AdState controller : adStateByZone.values())
			{
				controller.notifyWillCleanup();
				controller.notifyDestroy();
			}
			
			adStateByZone.clear();
		}

	}
	
	public final static void registerBroadcastReceiver(
		Context context, BroadcastReceiver receiver)
	{
		// Receivers get local broadcasts inside this app only. The actions sent from this class
		// are "engine-started", "engine-stopped" and "error", all through notify.
		IntentFilter filter = new IntentFilter();
		filter.addAction("device-initialized");
		filter.addAction("engine-started");
		filter.addAction("engine-stopped");
		filter.addAction("ad-initialized");
		filter.addAction("ad-did-load");
		filter.addAction("ad-did-fail");
		filter.addAction("ad-closed");
		filter.addAction("ad-ready");
		filter.addAction("ad-enter-background");
		filter.addAction("ad-enter-foreground");
		filter.addAction("app-paused");
		filter.addAction("app-resumed");
		filter.addAction("error");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.registerReceiver(receiver, filter);
	}

	public final static void unregisterBroadcastReceiver(
		Context context, BroadcastReceiver receiver)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Loggy.service("onStartCommend: " + intent);
		
		// START_STICKY lets the system restart the service with a null intent, and that case is
		// skipped here. A null action or a missing bundle throws inside handleAction and is caught
		// and logged.
		if (intent != null)
		try
		{
			this.handleAction(intent.getAction(), intent.getExtras());
		}
		catch (Exception e)
		{
			Loggy.service("handleAction failed", e);
			e.printStackTrace();
		}
		return START_STICKY;
	}
	
	public final static void action(Context context, String action)
	{
		// Each call goes through startService, so the service is created if needed and the action
		// runs on its main thread through onStartCommand.
		Intent intent = new Intent(context, PelmeVexService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	public final static void action(Context context, String action, Bundle extras)
	{
		Intent intent = new Intent(context, PelmeVexService.class);
		intent.setAction(action);
		intent.putExtras(extras);
		context.startService(intent);
	}
	
	private void handleAction(String action, Bundle bundle)
	{
		Loggy.service("handleAction:" + action);
		// Assumes a non-null action. Actions not listed here are ignored.
		if (action.equals("device-init"))
		{
			Loggy.service("ACTION_DEVICE_INIT");
			this.deviceInit(
				bundle.getString("server-url"),
				bundle.getString("app-id"),
				bundle.getBoolean("loggy", false));
			// The settings are removed from the bundle after use, so the same bundle does not
			// carry them any further.
			bundle.remove("server-url");
			bundle.remove("app-id");
			bundle.remove("loggy");
		}
		else if (action.equals("engine-start"))
		{
			Loggy.service("ACTION_ENGINE_START");
			this.engineStart();
		}
		else if (action.equals("engine-stop"))
		{
			this.engineStop();
		}
		else if (action.equals("set-social-vars"))
		{
			setSocialVars(bundle);
		}
		else if (action.equals("init-ad"))
		{
			// Loading runs in an AsyncTask, so network and template work stay off the main thread.
			AdLoader adLoader = new AdLoader();
			adLoader.execute(bundle);
		}
		else if ("ad-enter-background".equals(action))
		{
			TrackerManager.getInstance().postEvent("OnAdPause");
		}
		else if ("ad-enter-foreground".equals(action))
		{
			TrackerManager.getInstance().postEvent("OnAdResume");
		}
		else if ("app-paused".equals(action))
		{
			TrackerManager.getInstance().postEvent("OnPause");
		}
		else if ("app-resumed".equals(action))
		{
			TrackerManager.getInstance().postEvent("OnResume");
		}
	}

	public void notifyError(int errorCode, String errorMessage)
	{
		// Sent as a local "error" broadcast carrying the message and the numeric code.
		Bundle messageBundle = new Bundle();
		messageBundle.putString("error-message", errorMessage);
		messageBundle.putInt("error-code", errorCode);
		this.notify("error", messageBundle);
	}

	public boolean isOnline()
	{
		ConnectivityManager cm =
			(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is only connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	public void notify(String action, Bundle messageBundle)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.putExtras(messageBundle);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * 
	 * @param serverUrl
	 *            The server URL provided by PelmeVex
	 * @param appId
	 *            The application Id provided by PelmeVex
	 * @param verbose
	 *            Whether all log output is shown
	 */
	private void deviceInit(String serverUrl, String appId, boolean verbose)
	{
		if (verbose)
			Loggy.showAll();
		else
			Loggy.hideAll();
		// Without external storage, init stops the engine and reports error code 10; no other
		// device data is collected.
		if (!Utils.isSdCardPresent())
		{
			this.engineStop();
			this.notifyError(10,
				"SD card is not mounted");
			return;
		}
		PelmeVexService.appId = appId;
		PelmeVexService.serverUrl = serverUrl;
		carrier =
			((TelephonyManager)this
				.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		// An empty operator name, such as on a device with no SIM, is stored as "no-carrier".
		if (carrier.equals(""))
			carrier = "no-carrier";
		// Order matters: setLocation must run before checkDevicePermissions, which reads the
		// geolocation flag.
		this.setConnectionType();
		this.setScreenSize();
		this.setAppInfo();
		this.setLocation();
		this.checkDevicePermissions();
		this.setUserAgent();
		
		// The device manager must exist before the id task finishes, because initManifestManager
		// reads it; GetAddressTask starts that chain only after this point.
		deviceManager = DeviceManagerImpl.getInstance(instance);
		Initializer.initClient(CLIENT);
		new Identity(IDENTITY).registerService("delegate", new Delegate(this));
		
		new GetAddressTask().execute();
		return;
	}
	
	public static ManifestManager getManifestManager()
	{
		// Null before the service exists, before the manifest manager has started, or after
		// onDestroy has cleared it.
		if (instance == null) {
			return null;
		}
		return instance.manager;
	}
	
	private void initManifestManager(String serverUrl, String appId)
	{
		// Makes sure the base URL ends in a slash before the app id is added, so "srv" with app id
		// "42" gives the server URI "srv/42". An empty URL is left as it is, so the URI is just
		// the app id.
		if (serverUrl.length() > 0
			&& !serverUrl.substring(serverUrl.length() - 1).equals("/"))
		{
			serverUrl = serverUrl + "/";
		}
		// With no device manager, or no manifest manager from it, nothing starts and manager stays
		// null.
		if (deviceManager != null)
		{
			manager = deviceManager.getManifestManager();
			if (manager != null) {
				manager.setAssetBasePath(deviceManager.getStorageManager().getAssetBasePath());
				manager.setAdSourceManager(deviceManager.getAdSourceManager());
				manager.setServerURI(serverUrl + appId);
				manager.setAppId(appId);
				manager.start();
			}	
		}
	}
	
	private static void setSocialVars(Bundle socialVarsBundle)
  {
    // Replaces all earlier values; entries whose value is not a String are dropped.
    socialVars.clear();
    
    for (String key: socialVarsBundle.keySet())
    {
      // If one of the values in the bundle is not a String
      // then the bundle to hashmap code needs to be expanded.
      if (socialVarsBundle.get(key) instanceof String)
      {
        socialVars.put(key, (String) socialVarsBundle.get(key));
      }
    }
  }
	
	public static HashMap<String, String> getSocialVars()
	{
		return socialVars;
	}
	//---------------------------------------------------------------------	
	private class GetAddressTask extends AsyncTask<Void, Void, Address>
	{
		private Exception exception;
		
		@Override
	    protected Address doInBackground(Void... nothing)
	    {
	    	Address addy = null;
			
	    	try
			{
				// A failed lookup is stored in exception, and the task continues with a null
				// address.
				addy = GeoLookup.Find();
			}
			catch(Exception e)
			{
				exception = e;
			}
			return addy;
	    }
		
	    @Override
	    protected void onPostExecute(Address addy)
	    {
	    	// A null address keeps the previous one. Device id lookup starts either way, so
	    	// manifest start-up does not depend on geo lookup succeeding.
	    	if(addy != null)
	    		setAddress(addy);
	        (new GetDeviceIdThenManifest()).execute();
	    }
	}
	//-----------------------------------------------------------------------------
	private class AdLoader extends AsyncTask<Bundle, Void, AdState>
	{
		private static final String DEFAULT_TYPE = "default";
		/**
		 * Captures the value of a comment such as <!-- type = "banner" -->, giving banner.
		 */
		private static final String AD_TYPE_REGEX =  "<!--\\s*type\\s*=\\s*\"(.*)\"\\s*-->" ;

		private BackfillWorkflow backfill;

		/**
		 * Every fallback path goes through here: it posts a provider-change event, tracks a
		 * "Backfill" URL with the state's type, and returns whatever the backfill workflow
		 * produces.
		 */
		protected AdState performBackfillWorkflow(AdState controller, PelmeVexRuntime rt)
		{
			TrackerManager.getInstance().postEvent("OnAdProviderChange", controller);
			AppTrak.trackURL(AppTrak.createURL("Backfill" , controller.getType()));
			
			return backfill.process(controller, rt);
		}
		
		
		@Override
		protected AdState doInBackground(Bundle... initArgs)
		{
			AdLoadRequestEvent request = new AdLoadRequestEvent(initArgs[0]);
	    	// Backfill is built before any path that can fail, so performBackfillWorkflow always
	    	// has it.
	    	backfill = new BackfillWorkflow(request.getZone());	    	
	    	PelmeVexRuntime rt = new PelmeVexRuntime(deviceManager);

	    	// A local AdSourceManager, separate from the service's manifest manager field of the
	    	// same name.
	    	AdSourceManager manager = null;
	    	
	    	try
	    	{
	    		manager = rt.getAdSourceManager();
	    	}
	    	catch(Exception exc)
	    	{
	    		Loggy.service("primary workflow failed", exc);
	    		AdState controller = AdStateFactory.getInstance().createNull(request);
	    		return performBackfillWorkflow(controller, rt); 
	    	}
	    	
			AdSourceProvider provider = manager.getDefaultProvider();
			
			if (provider == null)
			{				
				AdState controller = AdStateFactory.getInstance().createNull(request);
				return performBackfillWorkflow(controller, rt); 
			}
		
	
			String body = null;
			long nanos = 0;
			String typeField = null;
			String actualUrl = null;
			String code = null;
			
			try
			{
				actualUrl = provider.getUrl(rt.getManifestManager().getManifest().getDeveloper().getCode(), request.getZone());

				Loggy.service("ad call url: " + actualUrl);
				AppTrak.trackURL(AppTrak.createURL("AdRequested"));
				TrackerManager.getInstance().postEvent("OnAdRequested");
				
				code = rt.getManifestManager().getManifest().getDeveloper().getCode();
				request.setCode(code);
				
				// Stores the start time negated, so adding the end time later leaves the elapsed
				// time. For example, a start of 1,000,000,000 ns and an end of 1,250,000,000 ns
				// give 250,000,000 ns, logged as 0.25 seconds.
				nanos = -System.nanoTime();
				body = manager.getDefaultProvider().getAd(code, request.getZone());
				 
				// Retrieve the optional "type" field
				typeField = rt.getRegEx(body, AD_TYPE_REGEX, 1);
			}
			catch(Exception exc)
			{
				Loggy.service("primary workflow failed", exc);
				AdState controller = AdStateFactory.getInstance().createNull(request);
				return performBackfillWorkflow(controller, rt); 
			}

				nanos += System.nanoTime();
				Loggy.service("Ad Provider Response Time " + nanos / 1E09F + " seconds. type=" + typeField);

	    	// Ads without a type comment but with an <html id="..."> root are treated as the
	    	// "pelmevex" type.
	    	if (typeField == null)
	    	{
	    		Loggy.service("warning... type field is null... will check for id field assuming old style pelmevex ad...");
				// Retrieve the id field check for old style templates
			    String id = rt.getRegEx(body, "<html\\s*id=\"(.*)\"\\s*>", 1);
	    		if (id != null)
	    		{
		    		typeField = "pelmevex"; // Force this to be a pelmevex ad; support detected	    			
		    		Loggy.service("id found invoking pelmevex workflow for creative: " + id);
	    		}
	    	}
	    	
	    	// Decision order: no type leads to a null state and backfill; "default" leads to a
	    	// default state and backfill; an unknown type leads to a null state and backfill; a
	    	// known type with no workflow leads to that typed state and backfill; otherwise the
	    	// typed workflow runs.
	    	if (typeField == null) 
	    	{
				AdState controller = AdStateFactory.getInstance().createNull(request);
				controller.setHtml(body);
				return performBackfillWorkflow(controller, rt); 
	    	}
	    	else if (DEFAULT_TYPE.equals(typeField))
	    	{
	    		Loggy.service("default ad detected using type field. invoking backfill workflow.");
	    		AdState controller = AdStateFactory.getInstance().createDefault(request);
	    		controller.setHtml(body);
	    		return performBackfillWorkflow(controller, rt); 
	    	}
			else
			{	    		
	    		AdState controller = AdStateFactory.getInstance().create(typeField, request);
	    		
	    		if (controller == null)
	    		{
	    			Loggy.service("this api does not understand template type=" + typeField);
	    			controller = AdStateFactory.getInstance().createNull(request);
	    			controller.setHtml(body);
	    			return performBackfillWorkflow(controller, rt); 
	    		}
	    		else
	    		{
	    			// A typed state gets the provider's logical URL and the ad body before its
	    			// workflow runs.
	    			final String url = manager.getDefaultProvider().getLogicalUrl(code, request.getZone());
	    			controller.setLocalUrl(url);	    		
	    			controller.setHtml(body);
		    		Workflow startFlow = WorkflowRegistry.getInstance().retrieve(typeField);

		    		if (startFlow == null) 
		    		{
		    			Loggy.service("could not find workflow for type=" + typeField);
		    			return performBackfillWorkflow(controller, rt); 
		    		}
		    		else
		    		{	    		
			    		// The workflow gets backfill as its failure path; an exception thrown out
			    		// of process also falls back to backfill here.
			    		startFlow.setFailureWorkflow(backfill);
		    			try
		    			{
		    				startFlow.process(controller, rt);
		    			}
		    			catch(Exception exc)
		    			{
		    				Loggy.service("primary workflow failed", exc);
		    				return performBackfillWorkflow(controller, rt); 
		    			}
		    			
		    			return controller;
		    		}
	    		}
			}
		}
	}
	//------------------------------------------------------------------------------------
	private boolean engineStart()
	{
    	SharedPreferences prefs = getSharedPreferences("com.pelmevex.android", Context.MODE_PRIVATE);
    	// The flag is missing on the first run and defaults to true; attribution is activated
    	// once, and then the flag is saved as false.
    	boolean firstRun = prefs.getBoolean("first_time", true);
    	if (firstRun)
    	{
    		Loggy.service("First Run");
        	
	        Attribution attribution = new Attribution();
	        attribution.activate();
	        
	        SharedPreferences.Editor prefsEditr = prefs.edit();
	        prefsEditr.putBoolean("first_time", false);
	        prefsEditr.commit(); 
    	}
    	
        // Script functions are registered under the "pelmevex" name each time the engine starts.
        ScriptManager.getInstance().register("pelmevex", Logger.class);
        ScriptManager.getInstance().register("pelmevex", DelegateFuncs.class);
        ScriptManager.getInstance().register("pelmevex", VideoFuncs.class);

    	this.notify("engine-started", new Bundle());
        return true;
	}

	public void engineStop()
	{
		Loggy.service("engineStop()");
		
		// Cleanup runs on a new thread, so state callbacks and the broadcast happen off the main
		// thread. stopSelf then leads to onDestroy once nothing is bound.
		Thread thread = new Thread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			PelmeVexService.removeAll();
    			PelmeVexService.this.notify("engine-stopped", new Bundle());

    			PelmeVexService.this.stopSelf();		
    		}
    	});
	
		thread.start();
	}

	@Override
	public void onDestroy()
	{
		Loggy.service("onDestroy()");

		TrackerManager.getInstance().postEvent("OnDestroyed");

	  	// Stop errors are logged and ignored, so storage shutdown and the reset of the fields
	  	// below still happen.
	  	if (manager != null)
	  	{
  			try
  			{
  				manager.stop();
  			}
  			catch(Exception exc)
  			{
  				Loggy.service("error on onDestroy()", exc);
  			}
  			manager = null;
	  	}
		if (deviceManager != null) {
			StorageManager storageManager = deviceManager.getStorageManager();
			if (storageManager != null)
			{
				storageManager.stop();
			}
			
		}
	    deviceManager = null;	    
	}

	public static void setAdState(AdState controller)
	{		
		// Ignored until a service object exists.
		if(instance == null)
		{
			return;
		}
		
		synchronized (adStateByZone)
		{
			adStateByZone.put(controller.getZone(), controller);
		}
	}
	
	public synchronized static void setAdditionalTargetingKeywords(Map<String, String> keywords)
	{
		// A null map is ignored and keeps the current keywords; the setters and getters lock on
		// the class.
		if (keywords == null) {
			return;
		}
		Loggy.log("TARGETING", "keywords set to " + keywords);
		PelmeVexService.additionalTargetingKeywords = keywords;
	}

	public synchronized static void setAdditionalTargetingFeatures(Map<String, String> features)
	{
		if (features == null)
		{
			return;
		}
		Loggy.log("TARGETING", "features set to " + features);
		PelmeVexService.additionalTargetingFeatures = features;
	}
	
	public synchronized static Map<String, String> getAdditionalTargetingKeywords()
	{
		return additionalTargetingKeywords;
	}
	
	public synchronized static Map<String, String> getAdditionalTargetingFeatures()
	{
		return additionalTargetingFeatures;
	}
}

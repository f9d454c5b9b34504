/*
 * Keeps a manifest current by fetching it from a server on a dedicated looper thread, saving each
 * changed copy to the app's private "pelmevex" directory and rescheduling the next run. start()
 * first loads the stored copy, then posts the fetch task. Each run either keeps the current object
 * on HTTP 304 or adopts, commits and prunes against a new one, then waits for the manifest's TTL.
 * Offline runs and failures back off linearly instead. The fetch task reads serverURI,
 * adSourceManager and assetBasePath, so these must be set before start(), and currentManifest is
 * shared between the looper thread and the public getters.
 */
package com.pelmevex.android.service.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.manifest.ManifestRequest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.trackers.TrackerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the manifest on its own looper thread, keeps the last good copy in the private
 * "pelmevex" directory and reschedules itself after every run.
 */
public class ManifestManagerImpl implements ManifestManager {
	/**
	 * Starts as an empty Manifest so the getters and getETag() work before any load; it is
	 * replaced by the stored copy in start() and by each fetched copy.
	 */
	private Manifest currentManifest = new Manifest();

	private String serverURI;
	private final ManifestRequest request;
	private final Context context;
	private Thread looperThread;
	private Handler handler;
	private File assetBasePath;
	private AdSourceManager adSourceManager;
	private static ManifestManagerImpl singleton;
	/**
	 * started lets start() launch only one looper thread per start/stop cycle; deviceInitialized
	 * lets "device-initialized" go out at most once per cycle.
	 */
	final AtomicBoolean started = new AtomicBoolean(false);
	final AtomicBoolean deviceInitialized = new AtomicBoolean(false);
	private static String MBX_SESSION_ID = "MBX-Session"; 
	private static String IF_NONE_MATCH = "If-None-Match";
	private static String ETAG = "ETag";

	/**
	 * Counts consecutive offline or failed runs; the retry delay is QUICK_RETRY_INTERVAL times
	 * this count, so runs 1, 2 and 3 wait 20, 40 and 60 seconds, and a completed run resets it to
	 * zero.
	 */
	private int attempts = 0;
	private static final int QUICK_RETRY_INTERVAL = 20000;
	/**
	 * Once attempts reaches this count no retry is posted until stop() and start(); 20000 × 999
	 * still fits in an int.
	 */
	private static final int MAX_RETRY_ATTEMPTS = 1000;

	public ManifestManagerImpl(Context context) {
		this.request = new ManifestRequest(context);
		this.context = context;
	}

	public void setServerURI(String serverURI) {
		this.serverURI = serverURI;
		Loggy.manifest("server uri set to: " + serverURI);
	}

	/**
	 * Creates one instance lazily and keeps the context from the first call, ignoring later ones;
	 * stop() clears it so the next call builds a fresh instance.
	 */
	public synchronized static ManifestManager getInstance(Context context) {
		if (singleton == null) {
			singleton = new ManifestManagerImpl(context);
		}
		return singleton;
	}

	/**
	 * Returns null before the first getInstance(Context) call and after stop().
	 */
	public synchronized static ManifestManager getInstance() {
		return singleton;
	}
	
	/**
	 * Writes only the ".new" file; changeNewManifestFileToCurrent() must follow, so a half-written
	 * file never takes the place of ".current".
	 */
	private void saveNewManifestFile(Manifest manifest) throws FileNotFoundException, IOException {
		File baseDirectory = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File newManifestFile = new File(baseDirectory, "pelmevex.manifest.new");
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newManifestFile));
		out.writeObject(manifest);
		out.close();
	}
	
	private boolean haveCurrentManifestFile() {
		File baseDirectory = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File currentManifestFile = new File(baseDirectory, "pelmevex.manifest.current");
		return currentManifestFile.exists();
	}
	
	/**
	 * Returns null when no stored file exists; if reading or the cast fails, the file is deleted
	 * so the next start does not hit the same bad copy, and the error is rethrown.
	 */
	private Manifest loadManifestFile() throws Throwable {
		File baseDirectory = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File currentManifestFile = new File(baseDirectory, "pelmevex.manifest.current");
		ObjectInputStream in = null;
		try {
			if (currentManifestFile.exists()) {
				in = new ObjectInputStream( new FileInputStream(currentManifestFile));
				Manifest manifest = (Manifest) in.readObject();
				return manifest;
			}
		} catch (Throwable err) {
			currentManifestFile.delete();
			throw err;
		} finally {
			// in is still null when the file was missing, so this close throws and is swallowed.
			try { in.close(); } catch (Throwable ex) {}
		}
		return null;
	}
	
	/**
	 * Deletes each file in assetBasePath whose name is not an asset id in currentManifest, sparing
	 * the two manifest files; it runs after currentManifest is replaced so pruning follows the new
	 * manifest.
	 */
	private void reconcileAssetDifferences() {
		Loggy.manifest("reconciling assets in base path: " + assetBasePath);

		for (File f : assetBasePath.listFiles()) {
			String creativeId = extractIdFromName(f);
			if ((creativeId != null) &&
					   !"pelmevex.manifest.current".equals(creativeId) &&
					   !"pelmevex.manifest.new".equals(creativeId) &&
					   !currentManifest.isAssetDefined(creativeId)){
				f.delete();
			}
		}
	}

	private String extractIdFromName(File file) {
		return file.getName();
	}
	
	private void changeNewManifestFileToCurrent() {
		File baseDirectory = context.getDir("pelmevex", Context.MODE_PRIVATE);
		File newManifestFile = new File(baseDirectory, "pelmevex.manifest.new");
		File currentManifestFile = new File(baseDirectory, "pelmevex.manifest.current");
		// On rename failure only a log line is written; the previous ".current" file stays on disk
		// while the in-memory manifest still switches.
		if (newManifestFile.renameTo(currentManifestFile)) return;
		Loggy.manifest("problem encountered attempting to rename new manifest to current");
	}
	/**
	 * A fresh Runnable is built for each run because each run decides whether to post a successor:
	 * after a delay on retry, after the TTL on completion, or not at all.
	 */
	private Runnable createFetchTask() {
		return new Runnable() {
			public void run() {
				// Offline runs back off like failed fetches; after the limit, an error reaches the
				// service only if no manifest was loaded in this cycle.
				if (!ManifestManagerImpl.this.isNetworkConnected()) {
					attempts++;
					Loggy.manifest("internet unavailable. will retry in " + QUICK_RETRY_INTERVAL/1000.0f*attempts + " seconds");
					if (attempts < MAX_RETRY_ATTEMPTS) {
						handler.postDelayed(createFetchTask(), QUICK_RETRY_INTERVAL * attempts);
					} else {
						if (!deviceInitialized.get()) {
							PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						}
					}
					return;
				} 
				long diff = -System.currentTimeMillis();
				Manifest manifest = null;
				try {
					// The literal string "null" counts as an unconfigured server: the service gets
					// an error plus "engine-started", and no further run is scheduled.
					if(ManifestManagerImpl.this.serverURI.compareTo("null")==0){
						PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						PelmeVexService.instance.notify("engine-started",new Bundle());
						return;
					} 
					manifest = ManifestManagerImpl.this.fetchNewManifest();				
					diff+=System.currentTimeMillis();
					Loggy.manifest("retrieved new manifest in " + diff/1000.0f + "  seconds");
					if (manifest == null) {
						Loggy.manifest("fetch new manifest returned null... keeping current version...");
					} else {
						if(manifest.getAdSource()==null){
							Loggy.manifest("invalid manifest received... ad_source null");
							PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
							PelmeVexService.instance.notify("engine-started",new Bundle());
							return;
						}
						ManifestManagerImpl.this.adSourceManager.setAdSourceProperties(manifest.getAdSource());
						// fetchNewManifest returns the very same currentManifest object on HTTP
						// 304, so an identity check tells "not modified" apart from a fresh
						// download.
						if (manifest != ManifestManagerImpl.this.currentManifest) {
							saveNewManifestFile(manifest);							
							changeNewManifestFileToCurrent();
							Loggy.manifest("successfully committed creative manifest file");
							ManifestManagerImpl.this.currentManifest = manifest;
							AppTrak.trackURL(AppTrak.createURL("ManifestLoaded", "ext"));
							TrackerManager.getInstance().postEvent("OnInit");
							TrackerManager.getInstance().postEvent("OnManifestLoaded");
							TrackerManager.getInstance().postEvent("OnTargeting");
							reconcileAssetDifferences();
						} else {
							AppTrak.trackURL(AppTrak.createURL("ManifestLoaded", "304"));
							TrackerManager.getInstance().postEvent("OnInit");
							TrackerManager.getInstance().postEvent("OnManifestLoaded");
							TrackerManager.getInstance().postEvent("OnTargeting");
						}
						// getAndSet means only the first successful run, or the stored-manifest
						// load, sends "device-initialized".
						if (!deviceInitialized.getAndSet(true)) {
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						}
					}
					// Also reached when the fetch returned null, so the current manifest's TTL,
					// taken as milliseconds by postDelayed, times the next run.
					attempts = 0;
					handler.postDelayed(createFetchTask(), ManifestManagerImpl.this.currentManifest.getTTL());
				} catch (IllegalStateException e) {
					Loggy.manifest("Malformed url",e);
					PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
					PelmeVexService.instance.notify("engine-started",new Bundle());
					return;
				} catch(URISyntaxException e){
					Loggy.manifest("URI Syntax",e);
					PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
					PelmeVexService.instance.notify("engine-started",new Bundle());
					return;
				} catch (Throwable err) {
					attempts++;
					Loggy.manifest("problem encountered attempting fetch.  we will retry in " + QUICK_RETRY_INTERVAL/1000.0f*attempts + " seconds", err);
					if (attempts < MAX_RETRY_ATTEMPTS) {
						handler.postDelayed(createFetchTask(), QUICK_RETRY_INTERVAL * attempts);
					} else {
						if (!deviceInitialized.get()) {
							PelmeVexService.instance.notifyError(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
						}
					}
				} finally {
					// Adopts any non-null fetched manifest on every exit path, including the early
					// returns and exceptions thrown after the fetch.
					ManifestManagerImpl.this.currentManifest = (manifest == null ? ManifestManagerImpl.this.currentManifest : manifest);
				}
			}
		};
	}
	/**
	 * Checks only the first Content-Encoding header, ignoring case.
	 */
	private boolean isGzipped(HttpResponse response) {
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			return true;
		} 
		return false;
	}
	
	private boolean isDeflated(HttpResponse response){
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate")) {
			return true;
		} 
		return false;
	}

	/**
	 * Builds a new TrackerManager from the response's "trackers" array and installs it only if
	 * configure succeeds; a missing array or bad entry is logged and the previous configured
	 * instance stays.
	 */
	public void configureTrackerManager(JSONObject responseObject) {
		JSONArray trackers;
		try {
			trackers = responseObject.getJSONArray("trackers");
			TrackerManager manager = TrackerManager.newInstance();
			manager.configure(trackers);
			TrackerManager.setConfiguredInstance(manager);
		} catch (Exception e) {
			Loggy.log("TRACKERS", "problem encountered configuring tracker manager", e);
		}
	}

	/**
	 * Connect timeout is 120 s and socket read timeout 60 s.
	 */
	@TargetApi(9)
	public Manifest fetchNewManifest() throws Throwable {
		String jsonData = "";
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		HttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost();
		post.setHeader("Accept", "application/json; charset=UTF-8");
		post.setHeader("Accept-Encoding", "gzip, deflate");
		post.setHeader("Accept-Language", "en-US,en;q=0.8");

		// Sends the current manifest's ETag as If-None-Match so the server can answer 304, in
		// which case the current object is returned unchanged.
		String etag = currentManifest.getETag();
		if (etag != null) {
			post.setHeader(IF_NONE_MATCH, etag);
		}
		post.setURI(new URI(this.serverURI));
		
		StringEntity se = new StringEntity(getPostData());
		post.setEntity(se);
		HttpResponse response = client.execute(post);
		Header etagHeader = response.getLastHeader(ETAG);

		// These headers are read before the status check, so even a 304 response updates the
		// external IP and unset coordinates.
		Header latHeader = response.getLastHeader("MBX-Lat");
		Header lngHeader = response.getLastHeader("MBX-Long");
		Header externalIp = response.getLastHeader("MBX-ClientIp");
		if (externalIp != null) {
			PelmeVexService.setExternalIp(externalIp.getValue());
		}
		// A coordinate within 0.00001 of zero counts as unset here and is taken from the response
		// header.
		if ((Math.abs(PelmeVexService.getLatitude()) < 0.00001) && (latHeader != null)) {
			Loggy.manifest("setting latitude from manifest " + latHeader.getValue());
			PelmeVexService.latitude = Double.valueOf(latHeader.getValue());
		}
		// Longitude follows the same rule: a stored -0.000003 is replaced by the MBX-Long value,
		// while -0.2 is kept.
		if ((Math.abs(PelmeVexService.getLongitude()) < 0.00001) && (lngHeader != null)) {
			Loggy.manifest("setting longitude from manifest " + lngHeader.getValue());
			PelmeVexService.longitude = Double.valueOf(lngHeader.getValue());
		}
		if (response.getStatusLine().getStatusCode() == 304) {
			Loggy.manifest("manifest not modified - returning current...");
			return currentManifest;
		}


		// The body is unwrapped by Content-Encoding (gzip, or deflate as zlib data) or read as is;
		// the reader uses the platform default charset.
		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (isGzipped(response)) {
			is = new GZIPInputStream(entity.getContent());
		} 
		else if(isDeflated(response)){
			is = new InflaterInputStream(entity.getContent());				
		}
		else {
			is = entity.getContent();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringWriter writer = new StringWriter();

		// Reads 4096-char chunks until read() returns -1, so the whole body sits in memory before
		// parsing.
		char[] buffer = new char[4096];
		int len = in.read(buffer);
		while (len >= 0) {
			writer.write(buffer, 0, len);
			len = in.read(buffer);
		}
		in.close();
		jsonData = writer.toString();

		Loggy.manifest("retrieved manifest - " + jsonData); 
		Manifest newManifest = new Manifest();
		JSONObject jo = new JSONObject(jsonData);
		newManifest.read(jo);
		// Storing the response ETag on the new manifest lets the next request be conditional.
		if (etagHeader != null) {
			newManifest.setETag(etagHeader.getValue());
		}
		// Trackers are configured from the same JSON before returning, even though the caller may
		// still reject this manifest for a missing ad source.
		configureTrackerManager(jo);
		return newManifest;
	}

	/**
	 * Puts the service's current session id on the request before it is serialized as the POST
	 * body.
	 */
	private String getPostData() {
		if(currentManifest != null)
			request.setSessionId(PelmeVexService.getSessionId());


		return request.toString();
	}

	public Manifest getCurrentManifest() {
		return currentManifest;
	}

	/**
	 * Resets both flags so a later start() runs again and re-sends "device-initialized", drops
	 * all queued fetch tasks and ends the looper thread.
	 */
	public void stop() {
		this.started.set(false);
		this.deviceInitialized.set(false);
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			this.handler.getLooper().quit();
		}
		singleton = null;
		attempts = 0;
	}

	/**
	 * Loads the stored manifest on the looper thread before any network fetch, so the ad source
	 * and "device-initialized" are available without connectivity; handler is created after
	 * Looper.prepare() so every fetch task runs on this thread.
	 */
	public void start() {
		if (started.compareAndSet(false, true)) {
			looperThread = new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					handler = new Handler();
					Manifest manifest = null;
					if(ManifestManagerImpl.this.haveCurrentManifestFile()){
						try {
							manifest = ManifestManagerImpl.this.loadManifestFile();
							// An error here is only logged; a manifest already read is still
							// adopted below.
							ManifestManagerImpl.this.adSourceManager.setAdSourceProperties(manifest.getAdSource());
							AppTrak.trackURL(AppTrak.createURL("ManifestLoaded", "int"));
						} catch (Throwable e) {
							Loggy.manifest("problem encountered loading stored manifest file", e);
						}
					} 
					if (manifest == null) {
						Loggy.manifest("no former manifest to load or could not be read");
					} else {
						ManifestManagerImpl.this.currentManifest = manifest;
						if (!deviceInitialized.getAndSet(true)) {
							PelmeVexService.instance.notify("device-initialized", new Bundle());
						}
						Loggy.manifest("persisted current manifest file read...");
					} 
					// The first fetch is posted at once; Looper.loop() then blocks until stop()
					// quits the looper.
					handler.post(createFetchTask());
					Looper.loop();
				}
			});
			// A daemon thread does not keep the process alive.
			looperThread.setDaemon(true);
			looperThread.setPriority(Thread.MIN_PRIORITY);
			looperThread.start();
		} 
	}

	public void setAppId(String appId) {
		this.request.setApplicationId(appId);
		Loggy.manifest("app id set to: " + appId);
	}

	public void setAssetBasePath(File baseDirectory) {
		this.assetBasePath = baseDirectory;
	}

	public void setAdSourceManager(AdSourceManager adSourceManager) {
		this.adSourceManager = adSourceManager;
	}

	/**
	 * Long.decode accepts decimal, hex with 0x or #, and octal with a leading 0, so "0x10" and
	 * "16" both name creative 16; null is returned for a bad format or unknown id.
	 */
	public Map<String, Asset> getAssetsForCreativeId(String creativeId) {
		try {
			Long id = Long.decode(creativeId);
			Creative creative = currentManifest.getCreative(id);
			if (creative == null) {
				Loggy.manifest("could not find creative with id " + id + " in manifest");
				return null;
			}
			return creative.getAssets(currentManifest);
		} catch (NumberFormatException err) {
			Loggy.manifest("invalid id format", err);
		}
		return null;
	}
	
	/**
	 * True only when an active network exists and reports connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return ((info!=null) && info.isConnected());
	}
	
	public Manifest getManifest() {
		return this.currentManifest;
	}
}

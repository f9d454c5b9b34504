/*
 * Records ad-click attribution on external storage and reports it over HTTP. appendAttributionData
 * stores a click record under the target app id in a per-target file, then posts the previous
 * click and the new one together with device attributes. activate, run in the target app, reads
 * and deletes the file named for its own app id, adds activation data, and posts the result. Each
 * file holds one JSON object, written as a single Java String through object streams. Both POSTs
 * go through AppTrak's looper thread.
 */
package com.pelmevex.android.service.impl;

import android.os.Environment;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attribution{
	
	private static final String ACTIVATIONSTOREURL = "http://cpi.attribution.example/cpi/activation";
	private static final String ATTRIBUTIONSTOREURL = "http://cpi.attribution.example/cpi/attribution";
	
	/**
	 * These are read once, when the class is initialised, and are never refreshed afterwards.
	 */
	private static String guid = PelmeVexService.getDeviceIdentifier();
	private static String appID = PelmeVexService.getAppId();
	private static String sessionID = PelmeVexService.getSessionId();
	
	/**
	 * Returns seconds since the epoch, unlike AppTrak, which uses milliseconds.
	 */
	private static long timeStamp(){
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
	}
	
	
	// Get the path to the attribution file
	private File attributionFile(String trg){
		// There is one file per target app: trg "123" gives ".atrb123" in the temp folder of
		// external storage. mkdirs creates that folder when it is missing, and its return value is
		// not checked.
		String filename = ".atrb" + trg;
	    String tempDir = Environment.getExternalStorageDirectory() + "/temp";
	    (new File(tempDir)).mkdirs();
	    return new File(tempDir,filename);
	}
	
	
	// Load the attribution file from disk or return a new empty JSON Object
	private JSONObject  readJSONFile(File attributionFile){
		JSONObject result = null;
		// A missing file yields an empty object. A read or parse failure deletes the file and also
		// yields an empty object. Callers therefore always get a non-null result.
		if(attributionFile.exists()){
			try {
				FileInputStream fis = new FileInputStream(attributionFile);
				// The file only ever holds a single String, so no class is resolved.
				ObjectInputStream jsonInputStream = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						throw new InvalidClassException(desc.getName(), "unexpected class in attribution data");
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("unexpected proxy class in attribution data");
					}
				};
				String json = (String) jsonInputStream.readObject();
				jsonInputStream.close();
				result =  new JSONObject(json);
			} catch (Exception e) {
				//An unreadable file is discarded.
				Loggy.tracker("Error reading attribution",e);
				attributionFile.delete();
			}
		}
		else{
			result = new JSONObject();
		}
		// Reached on the catch path, where result was never assigned.
		if(result == null){	
			result = new JSONObject();
		}
		return result;
	}
	
	
	// Cache the current attribution information
	private boolean writeJSONFile(JSONObject attributionData, File attributionFile){
		// Creates the file when it is absent and then overwrites it completely. The method returns
		// false on any create or write failure and leaves deleting the file to the caller.
		boolean result = true;
		if(!attributionFile.exists()){
			try {
				attributionFile.createNewFile();
				
			} catch (IOException e) { 
				result = false;
			}
		}
		if(result){
			try {
				FileOutputStream fileOutStream = new FileOutputStream(attributionFile);
				ObjectOutputStream objOutStream = new ObjectOutputStream(fileOutStream);
				objOutStream.writeObject(attributionData.toString());
				objOutStream.close();
				fileOutStream.close();
			}
			catch (FileNotFoundException e) {
				Loggy.tracker("Error writing attribution",e);
				result = false;
			} catch (IOException e) {
				Loggy.tracker("Error writing attribution",e);
				result = false;
			}
		}
		return result;
	}
	
	
	//Load any attribution data about THIS app and remove it from cache
	private JSONObject popThisAppsAttributionFromStorageIfThere(){
		// Reads the file named after this app's id, in which the entry is also keyed by that id.
		File atrbFile = attributionFile(appID);
		JSONObject allAttributionData = readJSONFile(atrbFile);
		JSONObject result = (JSONObject) allAttributionData.remove(appID);
		// The file is deleted whether or not an entry was found, so stored attribution is consumed
		// at most once.
		atrbFile.delete();
		return result;
	}
	
	
	/**
	 * When no stored click exists, a fresh object is made with the current time and this session
	 * as its transaction. In both cases the device attributes, the activation time and this app's
	 * id are then added.
	 */
	private JSONObject addActivationData(JSONObject atrb){
		try {
			if(atrb == null || atrb.length() == 0){
				atrb = new JSONObject();
				atrb.putOpt("ts",timeStamp());
				atrb.putOpt("transaction",sessionID);
			}
			atrb.putOpt("attrs",createDeviceIDAttributes());
			atrb.putOpt("activationts",timeStamp());
			atrb.putOpt("trg",appID);
			
		}
		catch (JSONException e) {
			Loggy.tracker("CPI - JSON Error ",e);
		}
		return atrb;
	}
	
	
	/**
	 * Builds name/value pairs for guid, screen and ipaddress. putOpt skips a null value, so an
	 * unknown value leaves that pair holding only its name.
	 */
	private JSONArray createDeviceIDAttributes() throws JSONException {
		JSONArray attrs = new JSONArray();
		
		JSONObject uniqueid = new JSONObject();
		uniqueid.putOpt("name","guid");
		uniqueid.putOpt("value",guid);			
		attrs.put(uniqueid);
		
		JSONObject size = new JSONObject();
		size.putOpt("name","screen");
		size.putOpt("value",PelmeVexService.getScreenSize());			
		attrs.put(size);

		JSONObject ipadd = new JSONObject();
		ipadd.putOpt("name","ipaddress");
		ipadd.putOpt("value",PelmeVexService.getIPAddress());			
		attrs.put(ipadd);
		
		return attrs;	
	}
	
	/**
	 * Uses the same dispatcher handshake as AppTrak.trackURL: at most one 5000 ms wait on
	 * AppTrak.monitor, then it gives up if no Handler exists yet.
	 */
	private static void postURL(final String uri, final JSONObject json){

		synchronized (AppTrak.monitor) {
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					AppTrak.monitor.wait(5000);
				} catch (InterruptedException ie) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return; //BAIL. Failing to deliver is a reasonable response.
				}
			}
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return; // BAIL.
			}
		}

		AppTrak.dispatcher.post(new Runnable(){
			public void run() {
				Loggy.tracker("Sending CPI " + json.toString());
				URL url = null;
				try {
					url = new URL(uri);
				} catch (MalformedURLException mue) {
					Loggy.tracker("Failed to parse URL: " + uri, mue);
					return; //Nothing to post to without a valid URL.
				}

				HttpURLConnection urlConnection = null;
				DataOutputStream wr = null;
				try {
					 /* First open the connection */
					urlConnection = (HttpURLConnection) url.openConnection();
					// POST with output enabled sends the JSON text as the request body.
					urlConnection.setDoOutput(true);
					urlConnection.setConnectTimeout(240000); //milliseconds
					urlConnection.setReadTimeout(240000); //milliseconds
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", "");
					urlConnection.setRequestProperty("Content-Type","application/json");
					urlConnection.setRequestProperty("Accept","application/json");
					urlConnection.connect();
				
					wr = new DataOutputStream (urlConnection.getOutputStream ());
					// writeBytes writes only the low byte of each char, so the body comes out as
					// intended only for ASCII text.
					wr.writeBytes(json.toString());
					wr.flush ();
					wr.close ();
					// getResponseCode completes the exchange; the response body is not read.
					Loggy.tracker("CPI Response: " + urlConnection.getResponseCode());
				} catch (Exception e) {
					try{wr.flush(); wr.close();} catch (Exception ignored) {}
					Loggy.tracker("Failed to complete CPI", e);
				} 
				finally {
					urlConnection.disconnect();
				}
			}
		});
	}
	
	
	/*******************
	 * Public
	 * *****************/
	
	public boolean appendAttributionData(String trg,String cr_id,String transaction,String li_id,String or_id,String cu0,String cu1,String cu2,String cu3) {
		
		// trg, cr_id and transaction must be non-empty. The other fields may be null, in which
		// case putOpt leaves them out. Without an SD card nothing is stored or sent, yet the
		// method still returns true for valid arguments.
		boolean result = (trg != null && !trg.equals("")) && (cr_id != null && !cr_id.equals("")) && (transaction != null && !transaction.equals(""));
		if(result && Utils.isSdCardPresent()){
			File atrbFile = attributionFile(trg);
			JSONObject allAttributionData = readJSONFile(atrbFile);
			JSONObject existing = null;
			JSONObject current = new JSONObject();
			try {
				
				// Only one earlier click is kept per target. The previous entry is taken out and
				// replaced by the new one, and both go into this POST.
				existing =  (JSONObject) allAttributionData.remove(trg);
				
				//Add the new attribution line items;
				current.putOpt("cr_id",cr_id);
				current.putOpt("or_id",or_id);
				current.putOpt("li_id", li_id);
				current.putOpt("ts",timeStamp());
				current.putOpt("src", appID);					//The source is the current app id
				current.putOpt("transaction", transaction);
				current.putOpt("cu0",cu0);
				current.putOpt("cu1",cu1);
				current.putOpt("cu2",cu2);
				current.putOpt("cu3",cu3);
				allAttributionData.putOpt(trg,current);
				
			}
			catch (JSONException e) {
				result = false;
			}
			
			//Write the new attribution file.
			if(result){
				result = writeJSONFile(allAttributionData,atrbFile);
			}
			
			// Any failure after reading deletes the whole file, which drops the earlier click for
			// this target as well.
			if(!result){
				//remove the attribution file because it could be tainted.
				atrbFile.delete();
			}
			
			//Post
			if(result){
				// The body has the form {"attrs":[...],"trg":trg,"clicks":[previous if any,
				// current]}.
				JSONObject body = new JSONObject();
				JSONArray clicks = new JSONArray();
				
				//Existing
				if(existing != null){
					clicks.put(existing);
				}
				
				//Add current
				clicks.put(current);
				
				try {
					//Device attributes
					body.putOpt("attrs",createDeviceIDAttributes());
					body.putOpt("trg",trg);
					body.putOpt("clicks",clicks);
				}
				catch (JSONException e) {
					result = false;
				}
				
				if(result){
					// The return value covers storing the click and building the body only. The
					// POST is queued, and its outcome is never reported back.
					postURL(ATTRIBUTIONSTOREURL,body);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * addActivationData always returns an object, so this method always returns true.
	 */
	public boolean activate(){
		JSONObject activation = addActivationData(popThisAppsAttributionFromStorageIfThere()); 
		if(activation != null && activation.length() != 0){ //No need to call the URL if there is no attribution
			postURL(ACTIVATIONSTOREURL,activation);
		}	
		return activation != null;
	}
}

/*
 * Keeps a JSON array of closed-ad records in userprofile.json and uploads it. addRecordForAd
 * appends a record under a static lock by reading, extending and rewriting the whole file.
 * updateBackendIfNeeded takes a snapshot, waits up to 5 s for AppTrak's dispatcher and posts the
 * upload there. On a 2xx reply the sent records are cut from the front of the file, keeping any
 * appended meanwhile.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.PelmeVexService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a record of each ad the user closed in the app's private storage and posts the kept
 * records to the user profile backend, on AppTrak's dispatcher, clearing them once sent.
 */
public class UserProfile {

	private static final String USERPROFILESTOREURL = "http://metrics.analytics.example/userprofile";
	/**
	 * Static, so all instances share it; every read and rewrite of the file here happens under it,
	 * keeping read-modify-write steps apart.
	 */
	private static final Object lock = new Object();
	private final File file;

	public UserProfile(Context context) {
		file = new File(context.getDir("pelmevex", Context.MODE_PRIVATE), "userprofile.json");
	}

	private JSONArray readRecords() {
		if (file.exists()) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				// The file is read whole and decoded as UTF-8, matching how writeRecords encodes
				// it.
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				in.close();
				return new JSONArray(new String(data, "UTF-8"));
			} catch (Exception e) {
				// An unreadable file is discarded.
				Loggy.tracker("Error reading UserProfile", e);
				// Deleting the file lets the next append start a fresh array instead of failing
				// again.
				file.delete();
			}
		}
		return new JSONArray();
	}

	private void writeRecords(JSONArray records) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(records.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// A write failure is only logged; callers are not told.
			Loggy.tracker("Error writing UserProfile", e);
		}
	}

	public void addRecordForAd(String zone, String orderId, String lineItemId, String localAdId) {
		JSONObject record = new JSONObject();
		try {
			// putOpt skips null values, so a null argument leaves its key out of the record.
			record.putOpt("zone", zone);
			record.putOpt("or_id", orderId);
			record.putOpt("li_id", lineItemId);
			record.putOpt("ad_id", localAdId);
			// Timestamp in whole seconds: 5123 ms becomes 5.
			record.putOpt("ts", AppTrak.getUtcTimeMilliseconds() / 1000);
		} catch (JSONException e) {
			Loggy.tracker("UserProfile - JSON Error ", e);
			return;
		}
		synchronized (lock) {
			JSONArray records = readRecords();
			records.put(record);
			writeRecords(records);
		}
	}

	/**
	 * Posts the kept records when there are any; the ones sent are removed once the backend
	 * accepted them.
	 */
	public void updateBackendIfNeeded() {
		final JSONArray records;
		synchronized (lock) {
			// The snapshot is taken under the lock, but the upload runs outside it, so records may
			// be appended while it is in flight.
			records = readRecords();
		}
		if (records.length() == 0)
			return;
		final JSONObject body = new JSONObject();
		try {
			body.putOpt("guid", PelmeVexService.getDeviceIdentifier());
			body.putOpt("app", PelmeVexService.getAppId());
			body.putOpt("transaction", PelmeVexService.getSessionId());
			body.putOpt("records", records);
		} catch (JSONException e) {
			Loggy.tracker("UserProfile - JSON Error ", e);
			return;
		}

		synchronized (AppTrak.monitor) {
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					// wait releases the monitor for up to 5000 ms; the second check below decides,
					// since waking does not prove the dispatcher is set.
					AppTrak.monitor.wait(5000);
				} catch (InterruptedException ie) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}
			if (AppTrak.dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send UserProfile");
				return;
			}
		}

		// The upload runs on the dispatcher's thread, not the caller's.
		AppTrak.dispatcher.post(new Runnable() {
			public void run() {
				Loggy.tracker("Sending UserProfile " + body.toString());
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) new URL(USERPROFILESTOREURL).openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setConnectTimeout(240000); //milliseconds
					urlConnection.setReadTimeout(240000); //milliseconds
					urlConnection.setUseCaches(false);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", "");
					urlConnection.setRequestProperty("Content-Type", "application/json");
					urlConnection.setRequestProperty("Accept", "application/json");
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.writeBytes(body.toString());
					wr.flush();
					wr.close();
					int code = urlConnection.getResponseCode();
					Loggy.tracker("UserProfile Response: " + code);
					// Any 2xx code counts as accepted: 204 / 100 is 2, 301 / 100 is 3; other codes
					// keep the file as is.
					if (code / 100 == 2) {
						synchronized (lock) {
							JSONArray kept = readRecords();
							JSONArray rest = new JSONArray();
							// Drops as many leading records as were sent, since appends only add
							// at the end. Example: 3 sent, 5 now stored, so the records at index 3
							// and 4 are kept.
							for (int i = records.length(); i < kept.length(); i++)
								rest.put(kept.get(i));
							writeRecords(rest);
						}
					}
				} catch (Exception e) {
					// A failed upload leaves the file unchanged, so the same records go out on the
					// next call.
					Loggy.tracker("Failed to complete UserProfile", e);
				} finally {
					if (urlConnection != null)
						urlConnection.disconnect();
				}
			}
		});
	}
}

/*
 * A single shared object per process that gives access to the storage, manifest and ad-source
 * managers. Each of those is itself a shared instance obtained with the Context saved when this
 * object was first created. The device id is read from the service on every call rather than kept.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

public class DeviceManagerImpl implements DeviceManager {



	private final Context context;
	String sessionId;
	private static DeviceManagerImpl instance;



	/**
	 * get a singleton reference to DeviceManager
	 * @return singleton
	 */
	public static synchronized DeviceManagerImpl getInstance(Context ctx) {
		// Only the first call's Context is kept; later Context arguments are ignored.
		if(instance == null)
			instance = new DeviceManagerImpl(ctx);
		return instance;
	}

	private DeviceManagerImpl(Context ctx) {
		this.context = ctx;
	}

	public void close() {

	}

	@Override
	public void finalize() throws Throwable {
	}

	public String getDeviceId() {
		return PelmeVexService.getDeviceIdentifier();
	}


	public StorageManager getStorageManager() {
		return StorageManagerImpl.getInstance(this.context);
	}


	public ManifestManager getManifestManager() {
		return ManifestManagerImpl.getInstance(this.context);
	}


	public AdSourceManager getAdSourceManager() {
		return AdSourceManagerImpl.getInstance(this.context);
	}


}

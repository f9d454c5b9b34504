/*
 * Combines the proxy and local device manager contracts, adding the device id and access to
 * storage, manifest and ad source managers.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.DeviceManagerLocal;

import mdos.ProxyInterface;

public interface DeviceManager extends ProxyInterface, DeviceManagerLocal {

	public String getDeviceId();
	public StorageManager getStorageManager();
	public ManifestManager getManifestManager();
	public AdSourceManager getAdSourceManager();

}

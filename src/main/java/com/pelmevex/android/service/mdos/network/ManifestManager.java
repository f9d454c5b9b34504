/*
 * Fetches and keeps the manifest for one app id. The setters supply the asset directory, the ad
 * source manager, the server URI and the app id that start works with, and stop ends that work.
 * getAssetsForCreativeId maps a creative to its assets.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.Asset;
import com.pelmevex.android.service.manifest.Manifest;

import java.io.File;
import java.util.Map;

/**
 * Fetches and keeps the manifest for one app id from the ad server.
 */
public interface ManifestManager {

	public void setAssetBasePath(File baseDirectory);
	public void setAdSourceManager(AdSourceManager adSourceManager);
	public void setServerURI(String serverURI);
	public void setAppId(String appId);
	public void start();
	public void stop();
	public Manifest getManifest();
	public Map<String, Asset> getAssetsForCreativeId(String creativeId);

}

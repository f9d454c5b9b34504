/*
 * Downloads ad assets into a base directory on the device. fetch runs a DownloadSet in the
 * background, and stop ends the storage work.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;

/**
 * Keeps the downloaded ad assets on the device.
 */
public interface StorageManager {

	public File getAssetBasePath();
	/**
	 * The directory assets are written to, or "" when no storage is available.
	 */
	public String baseDir();
	/**
	 * Downloads every item of the set in the background, then proceeds with the set's success or
	 * failure continuation.
	 */
	public void fetch(DownloadSet items);
	public void stop();

}

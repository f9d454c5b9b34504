/*
 * Process-wide singleton from getInstance. fetch queues each DownloadSet on a single-thread
 * executor, so sets run one after another and items within a set run in order. An item already
 * present is skipped; otherwise it is streamed to a .part file and renamed into place. The set's
 * success continuation runs after all items, the failure one after the first exception. stop shuts
 * the executor and releases the singleton.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.StorageManager;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;
import com.pelmevex.android.workflow.PelmeVexRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps ad assets in the private "pelmevex" directory, next to the stored manifest files, and
 * downloads them one set at a time on its own thread.
 */
public class StorageManagerImpl implements StorageManager {

	private static StorageManagerImpl singleton;
	private final Context context;
	/**
	 * One worker thread, so this instance runs one set at a time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final PelmeVexRuntime http = new PelmeVexRuntime(null);

	/**
	 * stop() clears the singleton, so the next call builds a new instance.
	 */
	public static synchronized StorageManager getInstance(Context context) {
		if (singleton == null) {
			singleton = new StorageManagerImpl(context);
		}
		return singleton;
	}

	private StorageManagerImpl(Context context) {
		this.context = context;
	}

	public File getAssetBasePath() {
		// getDir creates the directory when it is missing.
		return context.getDir("pelmevex", Context.MODE_PRIVATE);
	}

	public String baseDir() {
		if (!Utils.isSdCardPresent()) {
			// Without an SD card the base is the empty string rather than the directory path.
			return "";
		}
		return getAssetBasePath().getAbsolutePath();
	}

	public void fetch(final DownloadSet items) {
		executor.execute(new Runnable() {
			public void run() {
				try {
					for (DownloadItem item : items.getItems()) {
						download(item);
					}
				} catch (Exception e) {
					Loggy.storage("download failed", e);
					items.getFailure().proceed();
					return;
				}
				items.getSuccess().proceed();
			}
		});
	}

	/**
	 * A file already on disk with the expected size (or any size when it is unknown) is kept.
	 */
	private void download(DownloadItem item) throws Exception {
		File target = new File(item.getPath());
		// A negative size means unknown. Example: a 1200-byte file is kept for size 1200 or -1,
		// but fetched again for size 1500.
		if (target.exists() && (item.getSize() < 0 || target.length() == item.getSize())) {
			Loggy.storage("already stored: " + item.getUrl());
			return;
		}
		Loggy.storage("downloading " + item.getUrl() + " to " + target);
		// Renaming only after the stream ends means a cut-off download never sits at the target
		// path.
		File part = new File(target.getPath() + ".part");
		InputStream in = http.doStreamGet(new URI(item.getUrl()), null);
		// An existing .part file is truncated and written from the start.
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		// A failed rename becomes an exception, which sends the set to its failure continuation.
		if (!part.renameTo(target)) {
			throw new Exception("could not store " + target);
		}
	}

	public void stop() {
		// shutdownNow drops queued sets, whose continuations then never run, and interrupts the
		// running task.
		executor.shutdownNow();
		synchronized (StorageManagerImpl.class) {
			// Clears the singleton only if it is still this instance, so stopping an old instance
			// leaves a newer one in place.
			if (singleton == this) singleton = null;
		}
	}
}

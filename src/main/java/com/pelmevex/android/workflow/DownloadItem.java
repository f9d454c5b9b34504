/*
 * A value object: all three fields are final and set only in the constructor, with no check on the
 * URL, path or size.
 */
package com.pelmevex.android.workflow;

/**
 * One file to download: its URL, the local path it is written to and its size as the manifest
 * gives it (-1 when unknown).
 */
public class DownloadItem {

	private final String url;
	private final String path;
	private final long size;

	public DownloadItem(String url, String path, long size) {
		this.url = url;
		this.path = path;
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}
}

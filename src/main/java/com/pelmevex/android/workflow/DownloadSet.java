/*
 * Collects download items in the order they are added and holds the success and failure
 * continuations for whatever runs the downloads.
 */
package com.pelmevex.android.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * The files a workflow needs, with what to do once all are on disk and what to do if one fails.
 */
public class DownloadSet {

	private final Continuation success;
	private final Continuation failure;
	private final List<DownloadItem> items = new ArrayList<DownloadItem>();

	public DownloadSet(Continuation success, Continuation failure) {
		this.success = success;
		this.failure = failure;
	}

	public void add(DownloadItem item) {
		items.add(item);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show up here.
	 */
	public List<DownloadItem> getItems() {
		return items;
	}

	public Continuation getSuccess() {
		return success;
	}

	public Continuation getFailure() {
		return failure;
	}
}

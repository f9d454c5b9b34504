/*
 * Common base for ad providers. It keeps the typed source properties that the manager hands to
 * each provider, and it fetches a URL through Fetcher.get with headers the caller supplies.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.Map;

/**
 * Implements the adprovider stuff that is common to all ad providers.
 *
 */
public abstract class AdProviderBase<T> implements AdSourceProvider<T> {

	protected T props = null;

	public void setAdSourceProperties(T props) {
		this.props = props;
	}

	public String retrieve(String url, Map<String,String> headers) {
		return Fetcher.get(url, headers);
	}

}

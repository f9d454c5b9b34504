/*
 * Resolves an ad URL by looking up the zone in the mapped ad source's zone-to-URI table and
 * fetches that URI; the code argument is ignored, and both calls return null while props is unset.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.MappedAdSource;

public class MappedAdProvider extends AdProviderBase<MappedAdSource> {

	public String getAd(String code, String zone) {
		if (props == null) {
			Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
			return null;
		}
		String uri = getUrl(code, zone);
		return retrieve(uri, null);
	}

	public String getUrl(String code, String zone) {
		if (props == null) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}
		// Null when the zone has no mapping.
		return props.getUriMapping().get(zone);
	}

	/**
	 * Mapped sources use the same URL as both logical and actual.
	 */
	public String getLogicalUrl(String code, String zone) {
		return getUrl(code, zone);
	}
}

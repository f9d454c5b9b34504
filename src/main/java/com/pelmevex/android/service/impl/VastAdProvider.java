/*
 * Builds the VAST ad call URL for a zone from the VastAdSource properties held in the base class's
 * props, and fetches the ad body through the base class's retrieve. getAd and getUrl both log and
 * return null while props is unset, and getLogicalUrl returns whatever getUrl does.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.workflow.UrlEncodeQuery;

public class VastAdProvider extends AdProviderBase<VastAdSource> {

	@Override
	public String getAd(String code, String zone) {
		if (null == this.props) {
			Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
			return null;
		}
		return this.retrieve(this.getUrl(code, zone), null);
	}

	/**
	 * base_uri, then uri_properties, the zone, the keywords and a random cache buster as query
	 * items.
	 */
	@Override
	public String getUrl(String code, String zone) {
		if (null == this.props) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}
		UrlEncodeQuery encoded = new UrlEncodeQuery();
		encoded.parseItems(this.props.getUriProperties());
		encoded.setItem("zone", zone);
		encoded.setItems(PelmeVexService.getKeywords());
		encoded.setUrl(this.props.getBaseURI());
		// A fresh cache buster on every call: Math.random() is in [0, 1), so the product cast to
		// long is a non-negative value no larger than Long.MAX_VALUE.
		encoded.setItem("rnd", (long) (Math.random() * Long.MAX_VALUE));
		return encoded.toString();
	}

	@Override
	public String getLogicalUrl(String code, String zone) {
		// The logical URL is the fetch URL itself, random "rnd" item included, so two calls for
		// the same zone almost always differ.
		return this.getUrl(code, zone);
	}
}

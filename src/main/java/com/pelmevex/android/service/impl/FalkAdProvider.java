/*
 * Builds ad request urls for one ad source from its configured base uri, uri properties, the
 * zone's placement id and the service keywords, and fetches the ad with the device identifier sent
 * as a uuid cookie. Every public method returns null when the ad source properties are unset.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.FalkAdSource;
import com.pelmevex.android.workflow.UrlEncodeQuery;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class FalkAdProvider extends AdProviderBase<FalkAdSource> {

	@Override
	public String getAd(String code, String zone) {

		if (null == this.props) {
			Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
			return null;
		}

		String url = this.getUrl(code, zone);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", String.format("uuid=%s", PelmeVexService.getDeviceIdentifier()));
		return this.retrieve(url, headers);
	}

	@Override
	public String getUrl(String code, String zone) {

		if (null == this.props) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}

		UrlEncodeQuery encoded = new UrlEncodeQuery();
		encoded.parseItems(this.props.getUriProperties());

		String plc = this.props.lookupZone(zone);
		if (null == plc) {
			Loggy.adprovider("unable to lookup placement id plc for zone " + zone);
			return null;
		}
		// Order matters: a later setItem with an existing name, such as a keyword named plc,
		// overwrites that value but keeps its earlier position. rnd is set last through the long
		// overload, so it is URL-encoded too.
		encoded.setItem("type", "ifr");
		encoded.setItem("plc", plc);
		encoded.setItems(PelmeVexService.getKeywords());
		encoded.setUrl(this.props.getBaseURI());
		encoded.setItem("rnd", this.getRandomizer());

		return encoded.toString();
	}

	private long getRandomizer() {
		return (long) (Math.random() * Long.MAX_VALUE);
	}

	@Override
	public String getLogicalUrl(String code, String zone) {

		if (null == this.props) {
			Loggy.adprovider("unable to fetch logical url for zone " + zone + " ad source properties unset");
			return null;
		}

		URL url = null;
		try {
			// Only the host of the base uri is kept; the scheme is always http and the path is
			// built from code, zone and the configured size.
			url = new URL(this.props.getBaseURI());
			return String.format(Locale.US, "http://%s/pelmevex/adi/%s/%s;%s", url.getHost(), code, zone, this.props
					.getSize());
		} catch (MalformedURLException e) {
			Loggy.adprovider("problem parsing base uri for 'falk' ad_source", e);
		}
		return null;
	}

}

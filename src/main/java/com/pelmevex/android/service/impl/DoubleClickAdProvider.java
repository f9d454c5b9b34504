package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.DfpAdSource;

import java.util.Locale;

public class DoubleClickAdProvider extends AdProviderBase<DfpAdSource> {

	@Override
	public String getAd(String code, String zone) {

		if (null == this.props) {
			Loggy.adprovider("unable to fetch ad for zone " + zone + " ad source properties unset");
			return null;
		}

		String url = getUrl(code, zone);
		return this.retrieve(url, null);
	}

	@Override
	public String getUrl(String code, String zone) {

		if (null == this.props) {
			Loggy.adprovider("unable to fetch url for zone " + zone + " ad source properties unset");
			return null;
		}

		String url = this.props.getBaseURI();
		// Produces base + "code/zone;" + uri properties + "ord=" + random number. Any separator
		// before ord must come from the uri properties. Locale.US keeps the digits ASCII.
		url = String.format(Locale.US, "%s%s/%s;%sord=%d", url, code, zone, this.props.getUriProperties(),
				this.getRandomizer());

		return url;
	}

	private long getRandomizer() {
		// Math.random is in [0,1), so ord is never negative.
		return (long) (Math.random() * Long.MAX_VALUE);
	}

	@Override
	public String getLogicalUrl(String code, String zone) {
		// This includes a fresh ord, so two calls return different strings.
		return this.getUrl(code, zone);
	}

}

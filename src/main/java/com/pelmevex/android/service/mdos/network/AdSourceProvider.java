/*
 * T is the ad source properties type a provider reads, such as VastAdSource for VastAdProvider.
 */
package com.pelmevex.android.service.mdos.network;

/**
 * Builds a zone's ad URL from the manifest's ad source properties and retrieves the ad body.
 */
public interface AdSourceProvider<T> {

	public String getAd(String code, String zone);
	public String getUrl(String code, String zone);
	public String getLogicalUrl(String code, String zone);
	public void setAdSourceProperties(T props);

}

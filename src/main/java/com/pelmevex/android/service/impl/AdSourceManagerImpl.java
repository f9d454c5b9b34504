/*
 * Maps a source-type string to one of a fixed set of provider instances, which the constructor of
 * a single shared manager creates once. A lookup by creative id first asks the manifest for the
 * creative and then uses its source type as the key. Ad requests, URL requests and property
 * updates are passed on to the matching provider. Every lookup logs and returns null for an
 * unknown key, so callers must check the result. getDefaultProvider stays null until
 * setAdSourceProperties has succeeded at least once.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;

import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.Creative;
import com.pelmevex.android.service.manifest.Manifest;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.AdSourceProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages AdSourceProvider(s)
 *
 */
public class AdSourceManagerImpl implements AdSourceManager {

	/**
	 * Keys are the source_type strings that appear in the manifest. "vast" and "liverailsdk" get
	 * two separate VastAdProvider instances, so each keeps its own properties.
	 */
	final ConcurrentMap<String, AdSourceProvider> providers = new ConcurrentHashMap<String, AdSourceProvider>();
	AdSourceProvider defaultProvider;

	/**
	 * Set only inside the synchronized getInstance, so the constructor runs once per process.
	 */
	static AdSourceManager singleton = null;

	private AdSourceManagerImpl(Context context) {
		providers.put("doubleclick", new DoubleClickAdProvider());
		providers.put("vast", new VastAdProvider());
		providers.put("liverailsdk", new VastAdProvider());
		providers.put("mapped", new MappedAdProvider());
		providers.put("falk", new FalkAdProvider());
	}

	/**
	 *
	 * @return the default provider impl
	 */
	public AdSourceProvider getDefaultProvider(){
		return this.defaultProvider;
	}


	/**
	 * Get the ad provider impl for the creative type that matches the provided id.
	 *
	 * @param id - id of the candidate creative
	 * @param manifest - to look up the creative type
	 * @return the provider impl or null
	 */
	public AdSourceProvider getAdProviderByCreativeId(Long id, Manifest manifest) {

		Creative creative = manifest.getCreative(id);
		if (creative == null) {
			Loggy.adsource("unable to find creative for id " + id + " - ad source not found");
			return null;
		}

		String source = creative.getSourceType();

		AdSourceProvider provider = providers.get(source);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + source + " - ad provider not found");
			return null;
		}

		return provider;
	}

	/**
	 *
	 * @param sourceType
	 * @return the ad provider impl for the indicated ad type
	 */
	public AdSourceProvider getAdProviderBySourceType(String sourceType) {
		return providers.get(sourceType);
	}

    /**
     * Only the first call builds the instance; the Context passed to later calls has no effect.
     */
    public static synchronized AdSourceManager getInstance(Context context) {
        if (singleton == null) {
			singleton = new AdSourceManagerImpl(context);
		}
		return singleton;
    }

	public String getAd(String sourceType, String code, String zone) {

		AdSourceProvider provider = providers.get(sourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType);
			return null;
		}

		return provider.getAd(code, zone);
	}

	public void setAdSourceProperties(AdSource props) {


		AdSourceProvider provider = providers.get(props.getSourceType());
		if (provider == null) {
			Loggy.adsource("unable to register ad_source properties for source_type " + props.getSourceType());
			return;
		}

		// The default becomes whichever provider was configured most recently, and only when its
		// source type was found.
		defaultProvider = provider;
		provider.setAdSourceProperties(props);

		Loggy.adprovider("set adsource properties - " + props);

	}

	public String getUrlForAdSource(String sourceType, String code, String zone) {

		AdSourceProvider provider = providers.get(sourceType);
		if (provider == null) {
			Loggy.adsource("unable to find ad provider for source_type " + sourceType);
			return null;
		}

		return provider.getUrl(code, zone);
	}

}

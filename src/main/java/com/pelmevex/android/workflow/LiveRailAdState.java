/*
 * Extends the base ad state with tracking ids and a macro lookup: get answers macro names from the
 * base zone, order and line item plus this class's own ids. The manifest's VAST source is fetched
 * from the service on each call rather than kept in the state.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;

import com.liverail.library.AdView;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.manifest.AdSource;
import com.pelmevex.android.service.manifest.VastAdSource;
import com.pelmevex.android.service.mdos.network.ManifestManager;

import java.util.Map;

/**
 * Ad state for the "liverailsdk" workflow: the LiveRail AdView that plays it, the tracking ids
 * read from the ad body and the init params it was given.
 */
public class LiveRailAdState extends AdState {
	/**
	 * Marked transient, so Java serialization of the state leaves the view out and it comes back
	 * null.
	 */
	public transient AdView adView;
	private String adId;
	private String creativeId;
	private String productType;
	Map<String, Object> initParams;

	public LiveRailAdState(AdLoadRequestEvent request) {
		super(request, LiveRailWorkflow.TYPE);
	}

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getCreativeId() {
		return creativeId;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	/**
	 * The manifest's ad source when it is a VAST one, else null.
	 */
	public VastAdSource getVastAdSource() {
		ManifestManager manager = PelmeVexService.getManifestManager();
		// A missing manager or a manifest not yet present gives null rather than throwing.
		AdSource source = manager == null || manager.getManifest() == null ? null : manager.getManifest().getAdSource();
		// A source of another kind also gives null, as does a null source, since instanceof is
		// false for null.
		return source instanceof VastAdSource ? (VastAdSource) source : null;
	}

	/**
	 * The value this state holds for a macro name, e.g. "%ZONE%", else null.
	 */
	public String get(String name) {
		// Names must match exactly, percent signs and case included; "zone" or "%zone%" gives
		// null.
		if ("%ZONE%".equals(name))
			return getZone();
		if ("%ORDERID%".equals(name))
			return getOrderId();
		if ("%LINEITEMID%".equals(name))
			return getLineItemId();
		if ("%ADID%".equals(name))
			return adId;
		if ("%CREATIVEID%".equals(name))
			return creativeId;
		if ("%PRODUCTTYPE%".equals(name))
			return productType;
		return null;
	}

	/**
	 * Only stores the map reference, uncopied, in the package-visible field.
	 */
	public void InitAd(Map<String, Object> params) {
		this.initParams = params;
	}

	@Override
	protected Intent showIntent(Context context, boolean newTask) {
		// Keeps everything the base intent carries and only adds the AdType extra.
		Intent intent = super.showIntent(context, newTask);
		intent.putExtra("AdType", "LiveRail");
		return intent;
	}
}

/*
 * Carries a zone and its page variables from the host to the service; toBundle and the Bundle
 * constructor are inverses over zone and vars.
 */
package com.pelmevex.android.workflow;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A host's request to load the ad of one zone, with the variables the ad page reads. It travels
 * to the service as the "init-ad" extras (toBundle) and is read back there (AdLoadRequestEvent(Bundle)).
 */
public class AdLoadRequestEvent {
	private final String zone;
	private final HashMap<String, String> vars;
	private String code;

	public AdLoadRequestEvent(String zone, HashMap<String, String> vars) {
		this.zone = zone;
		this.vars = vars;
	}

	@SuppressWarnings("unchecked")
	public AdLoadRequestEvent(Bundle bundle) {
		// Unchecked cast: vars must have been stored as a HashMap<String, String>, as toBundle
		// does. A missing key gives a null zone or null vars.
		this(bundle.getString("zone"), (HashMap<String, String>) bundle.getSerializable("vars"));
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("zone", zone);
		bundle.putSerializable("vars", vars);
		return bundle;
	}

	public String getZone() {
		return zone;
	}

	public HashMap<String, String> getVars() {
		return vars;
	}

	public void setCode(String code) {
		// code is not written by toBundle, so it does not survive the trip through a Bundle.
		this.code = code;
	}
}

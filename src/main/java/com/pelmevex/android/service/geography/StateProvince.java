/*
 * Plain holder whose strings and names map start empty, so an absent state or province reads as
 * empty values, not null.
 */
package com.pelmevex.android.service.geography;

import java.util.HashMap;
import java.util.Map;

/**
 * The state or province part of a geolocation <code>Address</code>, as <code>Address.read</code> sets it.
 */
public class StateProvince {
	public String geoNameId = "";
	public String name = "";
	public String isoCode = "";
	public Map<String, String> names = new HashMap<String, String>();
}

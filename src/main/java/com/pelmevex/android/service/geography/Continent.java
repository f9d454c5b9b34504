/*
 * Plain holder whose strings and names map start empty, so an absent continent reads as empty
 * values, not null.
 */
package com.pelmevex.android.service.geography;

import java.util.HashMap;
import java.util.Map;

/**
 * The continent part of a geolocation <code>Address</code>, as <code>Address.read</code> sets it.
 */
public class Continent {
	public String isoCode = "";
	public String geoNameId = "";
	public String name = "";
	public Map<String, String> names = new HashMap<String, String>();
}

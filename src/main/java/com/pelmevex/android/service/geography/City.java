/*
 * Plain holder whose strings and names map start empty, so unset parts read as empty values rather
 * than null.
 */
package com.pelmevex.android.service.geography;

import java.util.HashMap;
import java.util.Map;

/**
 * The city part of a geolocation <code>Address</code>, as <code>Address.read</code> sets it.
 */
public class City {
	public String geoNameId = "";
	public String name = "";
	public Map<String, String> names = new HashMap<String, String>();
}

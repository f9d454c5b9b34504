package com.pelmevex.android.service.geography;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>Address</code> contains the output from a call to <code>/geoencode</code>.
 * 
 */
public class Address {
	
	/**
	 * Every field starts as an empty string or an empty object, so read never leaves a null
	 * behind. Anything read does not find keeps its default.
	 */
	public String ipAddress;
	public Continent continent;
	public Country country;
	public City city;
	public StateProvince stateProvince;
	public Location location;
	public String postalCode;
	
	
	public Address() {
		ipAddress = "";
		continent = new Continent();
		country = new Country();
		city = new City();
		stateProvince = new StateProvince();
		location = new Location();
		postalCode = "";
	}
	
	/**
	 * Reads the geolocation data from the given JSONObject
	 * 
	 * @param jObject
	 * @throws JSONException
	 */
	public void read(JSONObject jObject) throws JSONException
	{
		JSONObject properties;
		JSONObject address;
		
		// Start Here. All the info we're looking for lives in the properties object
		if (jObject.has("properties")) {
			properties = jObject.getJSONObject("properties");
		}
		else {
			// Without a properties object nothing is changed. Read only overwrites the sections
			// present, so a reused Address keeps earlier values for absent sections.
			return;
		}
		
		// First get the IpAddress, if present.
		if (properties.has("IpAddress")) {
			ipAddress = properties.getString("IpAddress");
		}
		
		// All other properties under the Address sub-object.
		if (properties.has("Address")) {
			address = properties.getJSONObject("Address");
		}
		else {
			// Without an Address sub-object, only ipAddress may have been updated.
			return;
		}
		
		// Pull the Continent's properties
		if (address.has("Continent")) {
			JSONObject section = address.getJSONObject("Continent");
			// Missing keys give empty strings, but a section holding a non-object value makes
			// getJSONObject throw JSONException.
			continent.isoCode = readString(section, "IsoCode");
			continent.geoNameId = readString(section, "GeoNameId");
			continent.name = readString(section, "Name");
			// Names are merged into the existing map: matching keys are overwritten and other keys
			// remain.
			readMap(section, "names", continent.names);
		}
		
		// Pull the Country's properties
		if (address.has("Country")) {
			JSONObject section = address.getJSONObject("Country");
			country.isoCode = readString(section, "IsoCode");
			country.geoNameId = readString(section, "GeoNameId");
			country.name = readString(section, "Name");
			readMap(section, "names", country.names);
		}
		
		// Pull the City's properties
		if (address.has("City")) {
			JSONObject section = address.getJSONObject("City");
			city.geoNameId = readString(section, "GeoNameId");
			city.name = readString(section, "Name");
			readMap(section, "names", city.names);
		}
		
		// Pull the State's properties
		if (address.has("StateProvince")) {
			JSONObject section = address.getJSONObject("StateProvince");
			stateProvince.geoNameId = readString(section, "GeoNameId");
			stateProvince.name = readString(section, "Name");
			stateProvince.isoCode = readString(section, "IsoCode");
			readMap(section, "names", stateProvince.names);
		}
		
		// Pull the postal properties
		if (address.has("Postal")) {
			JSONObject section = address.getJSONObject("Postal");
			postalCode = readString(section, "Code");
		}
		
		// And finally the location properties
		if (address.has("Location")) {
			JSONObject section = address.getJSONObject("Location");
			location.longitude = readString(section, "Longitude");
			location.latitude = readString(section, "Latitude");
			location.metroCode = readString(section, "MetroCode");
			location.timeZone = readString(section, "TimeZone");
		}
	}
	
	/**
	 * Returns an empty string for an absent key instead of throwing.
	 */
	private String readString(JSONObject jObject, String name) throws JSONException
	{
		if (jObject.has(name)) {
			return jObject.getString(name);
		}
		return "";
	}
	
	private void readMap(JSONObject jObject, String name, Map<String, String> dict) throws JSONException
	{
		if (!jObject.has(name)) {
			return;
		}
		
		// Step down by looking up the names object
		JSONObject namesObject = jObject.getJSONObject(name);
		
		// Get the keys of the names object
		JSONArray namesArrayObject = namesObject.names();
		// names() returns null for an empty object, so there is nothing to copy.
		if (namesArrayObject == null) {
			return;
		}
		
		for (int i = 0; i < namesArrayObject.length(); i++) {
			String key = namesArrayObject.getString(i);
			String value = namesObject.getString(key);
			dict.put(key, value);
		}
		
	}
}

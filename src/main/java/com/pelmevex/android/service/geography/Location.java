/*
 * Coordinates, metro code and time zone are all kept as strings, each starting empty.
 */
package com.pelmevex.android.service.geography;

/**
 * The location part of a geolocation <code>Address</code>, as <code>Address.read</code> sets it.
 */
public class Location {
	public String longitude = "";
	public String latitude = "";
	public String metroCode = "";
	public String timeZone = "";
}

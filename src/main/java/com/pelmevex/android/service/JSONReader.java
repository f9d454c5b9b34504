/*
 * Counterpart of StringifiedJSON: read sets an object's fields from a JSONObject and may throw
 * JSONException.
 */
package com.pelmevex.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills an object from its JSON form.
 */
public interface JSONReader {

    public void read(JSONObject json) throws JSONException;

}

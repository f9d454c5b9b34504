/*
 * Two forms: one writes into a JSONObject the caller supplies, the other returns a JSONObject;
 * both may throw JSONException.
 */
package com.pelmevex.android.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes an object in its JSON form.
 */
public interface StringifiedJSON {

    public void toJSON(JSONObject json) throws JSONException;

    public JSONObject toJSON() throws JSONException;

}

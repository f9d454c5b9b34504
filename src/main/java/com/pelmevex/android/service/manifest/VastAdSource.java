/*
 * Holds the settings of the vast ad source. base_uri and uri_properties are what VastAdProvider
 * turns into the ad call URL, and ad_call_request_args maps request arg names to macro names or
 * literals. read sets a field only when its key is present, and toJSON writes only the fields that
 * are set or non-empty. A round trip therefore keeps absent keys absent.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "vast" (and "liverailsdk") ad source: where the VAST ad call goes, and the LiveRail ad call
 * request args, whose values are %MACRO% names or literals.
 */
public class VastAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = 5870163745409137431L;

    public final static String TYPE = "vast";

    /**
     * Starts as an empty map; getAdCallRequestArgs still recreates it if it is null.
     */
    private HashMap<String, String> adCallRequestArgs;

    private String baseURI;

    /**
     * A query string that VastAdProvider parses into query items with UrlEncodeQuery.parseItems.
     */
    private String uriProperties;

    public VastAdSource() {
        super(TYPE);
        this.adCallRequestArgs = new HashMap<String, String>();
    }

    public String getBaseURI() {
        return this.baseURI;
    }

    public String getUriProperties() {
        return this.uriProperties;
    }

    /**
     * Never returns null, even when the json had no ad_call_request_args.
     */
    public Map<String, String> getAdCallRequestArgs() {
        if (this.adCallRequestArgs == null) {
            this.adCallRequestArgs = new HashMap<String, String>();
        }
        return this.adCallRequestArgs;
    }

    @Override
    public void read(final JSONObject json) throws JSONException {
        super.read(json);

        // An absent key leaves the previous value in place, so reading into an object already in
        // use can mix old and new settings.
        if (json.has("base_uri")) {
            this.baseURI = json.getString("base_uri");
        }

        if (json.has("uri_properties")) {
            this.uriProperties = json.getString("uri_properties");
        }

        if (json.has("ad_call_request_args")) {
            // Replaced as a whole when the key is present, which drops any earlier args.
            this.adCallRequestArgs = new HashMap<String, String>();
            JSONObject o = json.getJSONObject("ad_call_request_args");
            JSONArray names = o.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    this.adCallRequestArgs.put(key, o.getString(key));
                }
            }
        }
    }

    @Override
    public void toJSON(final JSONObject json) throws JSONException {
        super.toJSON(json);

        if (this.baseURI != null) {
            json.put("base_uri", this.baseURI);
        }

        if (this.uriProperties != null) {
            json.put("uri_properties", this.uriProperties);
        }

        // An empty map is left out rather than written as {}; reading the result back gives the
        // same empty map the constructor makes.
        if (this.adCallRequestArgs != null && this.adCallRequestArgs.size() > 0) {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<String, String> kv : this.adCallRequestArgs.entrySet()) {
                o.put(kv.getKey(), kv.getValue());
            }
            json.put("ad_call_request_args", o);
        }
    }
}

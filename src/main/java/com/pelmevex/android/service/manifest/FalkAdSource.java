/*
 * Ad source of type "falk". It adds a base URI, a URI properties string, a size string and a zone
 * mapping to the AdSource fields. read and toJSON extend the base class methods, and each extra
 * key is optional in both directions. lookupZone turns a zone name into its mapped value through
 * that mapping.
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

public class FalkAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = -9010636302584664165L;

    public final static String TYPE = "falk";

    private HashMap<String, String> zoneMapping;
    
    private String baseURI;

    private String uriProperties;
    
    /**
     * Kept as the string from the JSON, without parsing.
     */
    private String size;

    public FalkAdSource() {
        super(TYPE);
        this.zoneMapping = new HashMap<String, String>();
    }

    public String getBaseURI() {
        return this.baseURI;
    }

    /**
     * Returns the stored value as read. Unlike DfpAdSource, no targeting keywords are appended.
     */
    public String getUriProperties() {
        return this.uriProperties;
    }

    public Map<String, String> getZoneMapping() {
        // Ensures callers always get a non-null map they can read from or add to.
        if (this.zoneMapping == null) {
            this.zoneMapping = new HashMap<String, String>();
        }
        return this.zoneMapping;
    }

    @Override
    public void read(final JSONObject json) throws JSONException {
        super.read(json);

        if (json.has("base_uri")) {
            this.baseURI = json.getString("base_uri");
        }

        if (json.has("uri_properties")) {
            this.uriProperties = json.getString("uri_properties");
        }
        
        if (json.has("size")) {
            this.size = json.getString("size");
        }

        if (json.has("zone_mapping")) {
            // Replaces the current map, so zones from an earlier read do not survive a new
            // "zone_mapping".
            this.zoneMapping = new HashMap<String, String>();
            JSONObject o = json.getJSONObject("zone_mapping");
            JSONArray names = o.names();
            // names() is null for an empty mapping
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    String value = o.getString(key);
                    this.zoneMapping.put(key, value);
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
        
        if (this.size != null) {
            json.put("size", this.size);
        }

        // An empty map is left out of the JSON, and reading it back gives an empty map again.
        if (this.zoneMapping != null && this.zoneMapping.size() > 0) {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<String, String> kv : this.zoneMapping.entrySet()) {
                o.put(kv.getKey(), kv.getValue());
            }
            json.put("zone_mapping", o);
        }
    }
    
    /**
     * Goes through getZoneMapping, so the map is never null here. With the mapping {"top":"123"},
     * "top" gives "123" and any unmapped zone gives null.
     */
    public String lookupZone(String zone) {
        return getZoneMapping().get(zone);
    }
    
    public String getSize() {
        return size;
    }
}

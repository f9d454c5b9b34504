/*
 * Ad source of type "doubleclick". It adds a base URI, a raw URI properties string and a
 * string-to-string URI mapping to the AdSource fields. read and toJSON extend the base class
 * methods for the extra keys. getUriProperties does not return the stored string: on each call it
 * appends the current targeting keywords from PelmeVexService, encoded by DfpEncodeQuery. toJSON
 * still writes the raw stored value.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.workflow.DfpEncodeQuery;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DfpAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = 212264964251945848L;

    public final static String TYPE = "doubleclick";

    /**
     * Replaced in read only when "uri_mapping" is present. Otherwise the existing map is kept.
     */
    private HashMap<String, String> uriMapping;

    private String baseURI;

    private String uriProperties;

    public DfpAdSource() {
        super(TYPE);
        this.uriMapping = new HashMap<String, String>();
    }

    public String getBaseURI() {
        return this.baseURI;
    }

    /**
     * Rebuilt on every call from the service's current keywords. The base keywords go in first,
     * then the additional targeting keywords and then the features, each added only when it is not
     * null. The result is the stored prefix, then the encoded query, then ";". A null stored value
     * counts as "".
     */
    public String getUriProperties() {
        DfpEncodeQuery dfp = new DfpEncodeQuery();
        dfp.setItems(PelmeVexService.getKeywords());
        Map<String, String> keywords = PelmeVexService.getAdditionalTargetingKeywords();
        if (keywords != null) {
            dfp.setItems(keywords, false);
        }
        Map<String, String> features = PelmeVexService.getAdditionalTargetingFeatures();
        if (features != null) {
            dfp.setItems(features, false);
        }
        return (this.uriProperties == null ? "" : this.uriProperties) + dfp.toString() + ";";
    }

    public Map<String, String> getUriMapping() {
        // Ensures callers always get a non-null map. Changes they make to it go straight into this
        // source.
        if (this.uriMapping == null) {
            this.uriMapping = new HashMap<String, String>();
        }
        return this.uriMapping;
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

        if (json.has("uri_mapping")) {
            // A new map replaces the one from the constructor, so entries from an earlier read are
            // dropped.
            this.uriMapping = new HashMap<String, String>();
            JSONObject o = json.getJSONObject("uri_mapping");
            JSONArray names = o.names();
            // names() returns null for an empty object. An empty "uri_mapping" therefore leaves an
            // empty map.
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    this.uriMapping.put(key, o.getString(key));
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

        // An empty map is left out. Reading that output back still gives an empty map from the
        // constructor.
        if (this.uriMapping != null && this.uriMapping.size() > 0) {
            final JSONObject o = new JSONObject();
            for (final Map.Entry<String, String> kv : this.uriMapping.entrySet()) {
                o.put(kv.getKey(), kv.getValue());
            }
            json.put("uri_mapping", o);
        }
    }
}

/*
 * Holds one creative from the manifest. Its assets are kept as ids derived from their URLs, not as
 * Asset objects. getAssets resolves those ids against a Manifest when they are needed. read parses
 * the JSON, where "product_type", "last_modified" and "source_type" are optional and the other
 * keys are required. toJSON writes the same keys, with the asset ids in place of the URLs.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;
import com.pelmevex.android.service.impl.Loggy;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Creative implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = 2816338122112235144L;

    Long id;

    String productType;

    String name;
    
    String sourceType;

    Calendar lastModified;

    Calendar offlineExpiration;

    /**
     * A set of asset ids, so a URL listed twice in a creative is stored once.
     */
    HashSet<String> assets;

    public Creative() {
        this.assets = new HashSet<String>();
    }

    public Long getId() {
        return this.id;
    }

    public String getProductType() {
        return this.productType;
    }

    public String getName() {
        return this.name;
    }
    
    public String getSourceType() {
    	return this.sourceType;
    }

    public Calendar getLastModified() {
        return this.lastModified;
    }

    public Calendar getOfflineExpiration() {
        return this.offlineExpiration;
    }

    /**
     * Builds a new map on each call, with one entry per stored id and the value taken from
     * manifest.getAsset. The creative's own set is not changed.
     */
    public Map<String, Asset> getAssets(Manifest manifest) {
        HashMap<String, Asset> assets = new HashMap<String, Asset>();
        for (String id : this.assets) {
            assets.put(id, manifest.getAsset(id));
        }
        return assets;
    }

    public void read(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.productType = json.has("product_type") ? json.getString("product_type") : null;
        this.name = json.getString("name");
        // Left null when absent, and toJSON then omits it.
        this.lastModified = json.has("last_modified") ? Manifest.parseDatetime(json.getString("last_modified")) : null;
        // Required: getString throws when "offline_expiration" is missing.
        this.offlineExpiration = Manifest.parseDatetime(json.getString("offline_expiration"));
        JSONArray array = json.getJSONArray("assets");
        // Defaults to "doubleclick", the same string as DfpAdSource.TYPE. A creative without
        // "source_type" therefore reads back with "doubleclick".
        this.sourceType = json.has("source_type") ? json.getString("source_type") : "doubleclick";
        // Replaced rather than cleared, so calling read again drops the ids from an earlier read.
        assets = new HashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            String aurl = array.getString(i);
            try {
                this.assets.add(Manifest.createIdFromURL(aurl));
            }
            catch (MalformedURLException e) {
                // A bad URL is logged and skipped, and the creative still loads with its remaining
                // assets. Asset.read instead fails on a bad URL.
                Loggy.manifest("malformed asset url in creative " + this.id + " url " + aurl);
            }
        }
    }

    public void toJSON(JSONObject json) throws JSONException {
        json.put("id", this.id);
        if(this.productType != null) {
            json.put("product_type", this.productType);
        }
        // Always written. After read it is never null, thanks to the default.
        json.put("source_type", this.sourceType);
        json.put("name", this.name);
        if(this.lastModified != null) {
            json.put("last_modified", Manifest.toDateString(this.lastModified));
        }
        json.put("offline_expiration", Manifest.toDateString(this.offlineExpiration));
        // Serialises the stored ids, not the URLs that came in under "assets".
        JSONArray array = new JSONArray(this.assets);
        json.put("assets", array);
    }

    public JSONObject toJSON() throws JSONException {
        final JSONObject o = new JSONObject();
        this.toJSON(o);
        return o;
    }

    @Override
    public String toString() {
        try {
            return this.toJSON().toString();
        }
        catch (Exception e) {
            return "<invalid json>";
        }

    }

}

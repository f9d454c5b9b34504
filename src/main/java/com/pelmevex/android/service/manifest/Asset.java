/*
 * Describes a downloadable file listed in the manifest. read parses its fields from JSON and
 * derives the id from the URL with Manifest.createIdFromURL. toJSON writes the fields back,
 * including that id. Dates pass through Manifest.parseDatetime and Manifest.toDateString. The
 * downloaded flag is runtime state: setDownloaded changes it, and neither JSON method touches it.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;
import com.pelmevex.android.service.StringifiedJSON;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = -3221329198240778668L;

    /**
     * Built from url in read rather than read from the JSON, so equal URLs give equal ids.
     */
    String id;

    String url;

    String contentType;

    long size;

    boolean alwaysCache;

    Calendar expirationDate;

    Calendar lastModified;

    /**
     * Not part of the JSON form, so it resets to false whenever an Asset is rebuilt from JSON.
     */
    boolean downloaded;

    public Asset() {
    }

    public String getId() {
        return this.id;
    }

    public String getUrl() {
        return this.url;
    }

    public String getContentType() {
        return this.contentType;
    }

    public long getSize() {
        return this.size;
    }

    public boolean isAlwaysCache() {
        return this.alwaysCache;
    }

    public Calendar getExpirationDate() {
        return this.expirationDate;
    }

    public Calendar getLastModified() {
        return this.lastModified;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void read(JSONObject json) throws JSONException {
        this.url = json.getString("url");
        try {
            // A malformed URL is turned into a JSONException. Callers then deal with one failure
            // type, and the whole asset is rejected.
            this.id = Manifest.createIdFromURL(url);
        }
        catch (MalformedURLException e) {
            throw new JSONException("malformed url for asset " + this.url);
        }
        this.contentType = json.getString("content_type");
        this.size = json.getLong("size");
        // Read as a number. Only exactly 1 counts as true, so 0 and 2 both give false.
        long value = json.getLong("always_cache");
        this.alwaysCache = value == 1;

        // Both dates are required, and a missing key throws before the asset is complete.
        this.expirationDate = Manifest.parseDatetime(json.getString("expiration_date"));
        this.lastModified = Manifest.parseDatetime(json.getString("last_modified"));
    }

    public void toJSON(JSONObject json) throws JSONException {
        json.put("id", this.id);
        json.put("url", this.url);
        json.put("content_type", this.contentType);
        json.put("size", this.size);
        // Written back as 1 or 0, which matches the rule read applies.
        json.put("always_cache", this.alwaysCache ? 1 : 0);
        json.put("expiration_date", Manifest.toDateString(this.expirationDate));
        json.put("last_modified", Manifest.toDateString(this.lastModified));
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        this.toJSON(o);
        return o;
    }

    @Override
    public String toString() {
        return null;
    }

}

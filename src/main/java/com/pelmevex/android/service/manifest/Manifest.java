/*
 * Holds one parsed manifest, along with helpers that turn asset urls into ids and read and write
 * its UTC dates. read fills in the developer code, the ad source through AdSourceFactory, the
 * creatives and assets keyed by their ids, and the ttl; the getters then look these up. The etag
 * is never taken from the json and is only set through setETag. Since the class is Serializable, a
 * stored manifest keeps its maps when restored.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.JSONReader;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manifest the ad server sends for one app id: the developer's code, the ad source, the
 * creatives, their assets and how long to keep it before fetching again. Every key is optional;
 * a manifest without "ad_source" is treated as invalid by ManifestManagerImpl.
 */
public class Manifest implements JSONReader, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Used when the manifest has no positive "ttl": one hour, in milliseconds.
     */
    public static final long DEFAULT_TTL = 3600 * 1000L;

    /**
     * The 'T' and 'Z' are quoted literals, so 'Z' is matched as a character and not as a zone;
     * this is why both date methods force UTC on the format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static class Developer implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Package-private so read can set it directly; it stays null when the developer object or
         * its code is missing.
         */
        String code;

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Created up front so getDeveloper never returns null, even before read or when the json has
     * no developer.
     */
    private Developer developer = new Developer();

    /**
     * Null until read runs, and also after read when "ad_source" is absent or its type is unknown.
     */
    private AdSource adSource;

    /**
     * Keyed by creative id; a later creative with the same id replaces an earlier one.
     */
    private HashMap<Long, Creative> creatives = new HashMap<Long, Creative>();

    /**
     * Keyed by the asset's id; a later asset with the same id replaces an earlier one.
     */
    private HashMap<String, Asset> assets = new HashMap<String, Asset>();

    private long ttl = DEFAULT_TTL;

    private String etag;

    public Developer getDeveloper() {
        return this.developer;
    }

    public AdSource getAdSource() {
        return this.adSource;
    }

    public Creative getCreative(Long id) {
        return this.creatives.get(id);
    }

    public Asset getAsset(String id) {
        return this.assets.get(id);
    }

    public boolean isAssetDefined(String id) {
        return this.assets.containsKey(id);
    }

    /**
     * Milliseconds until the manifest is fetched again.
     */
    public long getTTL() {
        return this.ttl;
    }

    public String getETag() {
        return this.etag;
    }

    public void setETag(String etag) {
        this.etag = etag;
    }

    /**
     * "ttl" is in seconds. An ad source of unknown type is read as null (AdSourceFactory).
     */
    public void read(JSONObject json) throws JSONException {
        JSONObject dev = json.optJSONObject("developer");
        if (dev != null) {
            // The null default leaves code null, rather than a placeholder string, when the key is
            // missing.
            this.developer.code = dev.optString("code", null);
        }
        JSONObject source = json.optJSONObject("ad_source");
        this.adSource = source == null ? null : AdSourceFactory.getInstance().create(source);
        JSONArray array = json.optJSONArray("creatives");
        // The loop test also covers an absent array. Entries are added to the existing map, not a
        // fresh one, so a second read on the same object keeps the earlier creatives.
        for (int i = 0; array != null && i < array.length(); i++) {
            Creative creative = new Creative();
            creative.read(array.getJSONObject(i));
            this.creatives.put(creative.getId(), creative);
        }
        array = json.optJSONArray("assets");
        for (int i = 0; array != null && i < array.length(); i++) {
            Asset asset = new Asset();
            asset.read(array.getJSONObject(i));
            this.assets.put(asset.getId(), asset);
        }
        // A missing, zero or negative ttl falls back to DEFAULT_TTL. For example, "ttl": 300 gives
        // 300000 ms and "ttl": 0 gives 3600000 ms.
        long seconds = json.optLong("ttl", 0);
        this.ttl = seconds > 0 ? seconds * 1000 : DEFAULT_TTL;
    }

    /**
     * The asset's id and its file name in storage: host, port and path of the url with every
     * character other than letters, digits, '.', '-' and '_' turned into '_'. The query is left
     * out.
     */
    public static String createIdFromURL(String url) throws MalformedURLException {
        // Throws MalformedURLException for text with no known protocol.
        URL u = new URL(url);
        // getPort is -1 when the url names no port, so no port part is added. For example, host h,
        // port 8080 and path /a/b.png give "h:8080/a/b.png", which the next line turns into
        // h_8080_a_b.png.
        String id = u.getHost() + (u.getPort() >= 0 ? ":" + u.getPort() : "") + u.getPath();
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Reads a UTC date in the form 2015-06-30T12:00:00Z.
     */
    public static Calendar parseDatetime(String text) throws JSONException {
        try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-lenient, so out-of-range fields such as month 13 throw instead of rolling over
            // into the next year.
            format.setLenient(false);
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            calendar.setTime(format.parse(text));
            return calendar;
        }
        catch (ParseException e) {
            // Rethrown as JSONException so callers reading json handle a bad date like any other
            // malformed input; the ParseException cause is not kept.
            throw new JSONException("invalid date " + text);
        }
    }

    public static String toDateString(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Always writes in UTC, whatever the calendar's own zone is, which matches what
        // parseDatetime reads.
        return format.format(calendar.getTime());
    }
}

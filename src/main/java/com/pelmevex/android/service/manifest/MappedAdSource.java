/*
 * The "mapped" ad source. The base class reads and writes the common AdSource fields; this class
 * adds a zone-to-url map, read from "uri_mapping" and written back out under the same key in
 * toJSON.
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
 * An ad source whose "uri_mapping" gives each zone the full url of its ad.
 */
public class MappedAdSource extends AdSource implements JSONReader, StringifiedJSON, Serializable {
    private static final long serialVersionUID = 1L;

    public final static String TYPE = "mapped";

    /**
     * Never null: it starts empty and is only ever replaced by a new map.
     */
    private HashMap<String, String> uriMapping = new HashMap<String, String>();

    public MappedAdSource() {
        super(TYPE);
    }

    public Map<String, String> getUriMapping() {
        return this.uriMapping;
    }

    @Override
    public void read(final JSONObject json) throws JSONException {
        super.read(json);

        if (json.has("uri_mapping")) {
            // Each read that has the key starts a fresh map, so earlier entries are dropped; when
            // the key is absent the old map stays as it was.
            this.uriMapping = new HashMap<String, String>();
            JSONObject o = json.getJSONObject("uri_mapping");
            JSONArray names = o.names();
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
        // Always writes "uri_mapping", as an empty object when the map is empty.
        json.put("uri_mapping", new JSONObject(this.uriMapping));
    }
}

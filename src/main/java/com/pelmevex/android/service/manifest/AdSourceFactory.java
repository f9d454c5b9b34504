package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.impl.Loggy;

import org.json.JSONObject;

/** this class returns the correct AdSource given the json object passed in.
 *
 *
 */
public class AdSourceFactory {

    /**
     * Built eagerly when the class loads. There is no per-call state, so all callers share this
     * instance.
     */
    private final static AdSourceFactory instance = new AdSourceFactory();

    public final static AdSourceFactory getInstance() {
        return instance;
    }

    private AdSourceFactory() {
    }

    /**
     * @param jo a json object describing the AdSource object
     * @return an AdSource instance of the appropriate type initialized from the json object. Null if problem or unknown AdSource type.
     */
    public AdSource create(final JSONObject jo) {
        // Any exception is logged and turns into a null result, so callers must check for null.
        // This covers a missing source_type and a failure inside a subclass read.
        try {
            final String type = jo.getString("source_type");
            if (DfpAdSource.TYPE.equals(type)) {
                final DfpAdSource s = new DfpAdSource();
                s.read(jo);
                return s;
            }

            if ("vast".equals(type)) {
                final VastAdSource s = new VastAdSource();
                s.read(jo);
                return s;
            }

            // LiveRail VAST source:
            if ("liverailsdk".equals(type)) {
                final VastAdSource s = new VastAdSource();
                s.read(jo);
                return s;
            }

            if (FalkAdSource.TYPE.equals(type)) {
                final FalkAdSource s = new FalkAdSource();
                s.read(jo);
                return s;
            }
            
            if ("mapped".equals(type)) {
                final MappedAdSource s = new MappedAdSource();
                s.read(jo);
                return s;
            }
        }
        catch (final Exception e) {
            Loggy.manifest("problem encountered attempting to parse ad_source json " + jo, e);
            return null;
        }

        // Reached only when the type matches none of the branches above.
        Loggy.manifest("warning unknown ad_source type... returning null " + jo);
        return null;
    }
}

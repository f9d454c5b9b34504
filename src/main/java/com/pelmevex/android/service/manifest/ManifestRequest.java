/*
 * Builds the JSON body posted for the manifest. It holds the app and session ids set before
 * posting, plus a DeviceInfo made from the context captured at construction; toString assembles
 * the body.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body posted to the ad server for the manifest: the app id, the session id and the device
 * facts.
 */
public class ManifestRequest {

    private final DeviceInfo deviceInfo;

    private String applicationId;

    private String sessionId;

    public ManifestRequest(final Context context) {
        this.deviceInfo = new DeviceInfo(context);
    }

    public void setApplicationId(final String applicationId) {
        this.applicationId = applicationId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Device facts are read at each call, so every post carries the current ones.
     */
    @Override
    public String toString() {
        try {
            final JSONObject json = new JSONObject();
            // putOpt skips a null value, so an unset application or session id is left out of the
            // body instead of being sent as null.
            json.putOpt("application_id", this.applicationId);
            json.putOpt("session_id", this.sessionId);
            json.put("device", this.deviceInfo.toJSON());
            return json.toString();
        }
        catch (final JSONException e) {
            // A JSON failure yields an empty object as the body rather than an exception.
            return "{}";
        }
    }
}

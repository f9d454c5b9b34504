/*
 * Gathers device, platform and network facts into a flat JSON object. The static facts come from
 * android.os.Build, Locale and PelmeVexService. The screen, carrier and connection facts need the
 * Context and return null when it is null. toJSON uses putOpt, which skips null values, so a
 * missing context leaves out those keys rather than writing nulls.
 */
package com.pelmevex.android.service.manifest;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.StringifiedJSON;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements StringifiedJSON {

    /**
     * May be null. Each Context-based getter checks it first.
     */
    final Context context;

    public DeviceInfo(final Context context) {
        this.context = context;
    }

    public String getSystemAPI() {
        // Converts the SDK level to a string, for example 21 becomes "21".
        return "" + Build.VERSION.SDK_INT;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
    public String getModel() {
        return Build.MODEL;
    }

    public String getSystemName() {
        return "Android";
    }

    public String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public String getUID() {
        return PelmeVexService.getDeviceIdentifier();
    }

    /**
     * Reverses the opt-out flag: an opted-out user gives 0, and everyone else gives 1.
     */
    public int getTrackingFlag() {
        if (PelmeVexService.getAdTrackingOptOutFlag()) {
            return 0;
        }

        return 1;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getConnectionType() {
        if (this.context == null) {
            return null;
        }
        final TelephonyManager teleMgr = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        final ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nInfo = conMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        if (nInfo == null) {
            // No connection at all
            return "None";
        }
        final int netType = nInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        }

        // Any active type other than WiFi, Ethernet included, is labelled "Mobile". The label is
        // followed by the integer code from TelephonyManager.getNetworkType().
        return "Mobile " + teleMgr.getNetworkType();
    }

    public String getScreenSize() {
        if (this.context == null) {
            return null;
        }
        // The mask keeps only the size bits of screenLayout, which also packs other flags. Size
        // values not listed fall through to "unknown".
        switch (this.context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
        case Configuration.SCREENLAYOUT_SIZE_SMALL:
            return "small";
        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            return "normal";
        case Configuration.SCREENLAYOUT_SIZE_LARGE:
            return "large";
        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            return "xlarge";
        default:
            return "unknown";
        }
    }

    public String getScreenDPI() {
        if (this.context == null) {
            return null;
        }
        // Reports the density bucket as a string, for example 480 becomes "480".
        return "" + this.context.getResources().getDisplayMetrics().densityDpi;
    }
    
    public String getCarrier() {
        if (this.context == null) {
            return null;
        }
        
        final TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }

    @Override
    public void toJSON(final JSONObject json) throws JSONException {

        // putOpt leaves out a key whose value is null. Each getter here that can return null
        // therefore drops its key instead of failing.
        json.putOpt("system_API", getSystemAPI());
        json.putOpt("system_name", getSystemName());
        json.putOpt("system_version", getSystemVersion());
        json.putOpt("model", getModel());
        json.putOpt("UID", getUID());
        // Always present, because the tracking flag is an int that is never null.
        json.putOpt("trk", getTrackingFlag());
        json.putOpt("screen_size", getScreenSize());
        json.putOpt("screen_DPI", getScreenDPI());
        json.putOpt("carrier", getCarrier());
        json.putOpt("connection_type", getConnectionType());
        json.putOpt("language", getLanguage());
        json.putOpt("manufacturer", getManufacturer());
        json.putOpt("latitude", PelmeVexService.getLatitude());
        json.putOpt("longitude", PelmeVexService.getLongitude());
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        this.toJSON(json);
        return json;

    }

}

/*
 * Reads the licence answer with opt getters, so missing fields give false or "" instead of
 * throwing; LicenceCheckManager's isEmpty checks rely on that.
 */
package com.albelix.utils;

import org.json.JSONObject;

/**
 * The licence server's answer.
 */
public class LicenceResponse {
    public final boolean granted;
    public final String grantAction;
    public final String topupUrl;
    public final String title;
    public final String message;

    public LicenceResponse(JSONObject json) {
        granted = json.optBoolean("granted");
        grantAction = json.optString("grantAction");
        topupUrl = json.optString("topupUrl");
        title = json.optString("title");
        message = json.optString("message");
    }
}

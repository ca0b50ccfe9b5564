/*
 * A GET of "config" whose parse, on the request thread, copies three fields into Config's
 * preferences and stamps the sync time. It then answers with the Config singleton.
 */
package com.albelix.config;

import com.albelix.api.BaseApiClient;

import org.json.JSONObject;

/**
 * Fetches the club's config and keeps its active club, language and theme colour in Config.
 */
public class ConfigSync extends BaseApiClient {

    public ConfigSync(Listener<Config> listener) {
        super("config", null, listener);
    }

    @Override
    protected Object parse(Object json) {
        // A non-object answer throws ClassCastException here, which becomes an error before
        // anything is stored.
        JSONObject config = (JSONObject) json;
        // A field missing from the answer gives null, and putString with null removes the key, so
        // its getter then returns null.
        Config.getInstance().prefs().edit()
                .putString("activeClub", config.optString("activeClub", null))
                .putString("language", config.optString("language", null))
                .putString("themeColor", config.optString("themeColor", null))
                .apply();
        Config.getInstance().updateConfigLastSync();
        return Config.getInstance();
    }
}

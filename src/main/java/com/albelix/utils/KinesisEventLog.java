/*
 * Builds one JSON header per event and appends it to a JSON array stored as text under "records"
 * in the "events" SharedPreferences. That array is the whole queue. pending and drop reread and
 * rewrite the text each time. PendingTasksManager sends pending() and, once the records are
 * accepted, drops that many from the front, so records added in between stay queued.
 */
package com.albelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event record for the backend's event stream. save() queues it on the device;
 * PendingTasksManager sends the queue.
 */
public class KinesisEventLog {

    public enum ServerLogEventType {
        APP_OPEN, APP_REOPEN, APP_CLOSE;

        /**
         * The constant's own name, e.g. APP_REOPEN sends "APP_REOPEN".
         */
        public String getValue() {
            return name();
        }
    }

    private final JSONObject header = new JSONObject();

    public void addHeaderParam(String key, Object value) {
        try {
            // A null value removes the key instead; the checked JSONException is rethrown
            // unchecked so callers need no try.
            header.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void save() {
        // Added at save time, overwriting any same keys set before.
        addHeaderParam("sessionGUID", Config.getInstance().getSessionGUID());
        addHeaderParam("installationId", Config.getSLAppInstallationId());
        addHeaderParam("time", System.currentTimeMillis());
        JSONArray records = pending();
        records.put(header);
        queue().edit().putString("records", records.toString()).apply();
    }

    /** The records saved and not yet accepted by the backend, oldest first. */
    static JSONArray pending() {
        try {
            return new JSONArray(queue().getString("records", "[]"));
        } catch (JSONException e) {
            // Stored text that is not a JSON array reads as an empty queue, which the next save or
            // drop overwrites.
            return new JSONArray();
        }
    }

    /** Drops the oldest count records, once the backend has accepted them. */
    static void drop(int count) {
        JSONArray records = pending();
        JSONArray rest = new JSONArray();
        // With 5 records, drop(3) keeps the last two; a count of 5 or more keeps none.
        for (int i = count; i < records.length(); i++) {
            rest.put(records.opt(i));
        }
        queue().edit().putString("records", rest.toString()).apply();
    }

    private static SharedPreferences queue() {
        return App.instance().getSharedPreferences("events", Context.MODE_PRIVATE);
    }
}

/*
 * GET of the given path whose parse turns a JSON array into PCMessage objects in array order. The
 * AppSync providers extend it, adding their own step after super.parse.
 */
package com.albelix.utils;

import com.albelix.api.BaseApiClient;
import com.albelix.personalComm.PCMessage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Reads conversation messages from the backend's AppSync messages.
 */
class AppSyncMessagesRequest extends BaseApiClient {

    AppSyncMessagesRequest(String path, Listener<ArrayList<PCMessage>> listener) {
        super(path, null, listener);
    }

    @Override
    protected Object parse(Object json) throws JSONException {
        // A non-array answer throws ClassCastException, and a non-object element makes
        // getJSONObject throw; both reach the listener as errors.
        JSONArray array = (JSONArray) json;
        ArrayList<PCMessage> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            messages.add(new PCMessage(array.getJSONObject(i)));
        }
        return messages;
    }
}

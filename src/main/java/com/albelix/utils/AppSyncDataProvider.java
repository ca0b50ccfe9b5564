/*
 * Singleton cache of the full message list. getMessages answers from the cache on the caller's
 * thread. Otherwise it queues a fetch on the AppSync executor, whose parse stores the list before
 * the listener gets it on the main thread. clear makes the next call fetch.
 */
package com.albelix.utils;

import com.albelix.api.BaseApiClient;
import com.albelix.personalComm.PCMessage;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The conversation messages, fetched from the backend once and cached until cleared.
 */
public class AppSyncDataProvider {
    private static final AppSyncDataProvider instance = new AppSyncDataProvider();
    private volatile ArrayList<PCMessage> messages;

    public static AppSyncDataProvider getInstance() {
        return instance;
    }

    /** Answers the cached messages, fetched first when there are none or reload is asked. */
    public void getMessages(boolean reload, BaseApiClient.Listener<ArrayList<PCMessage>> listener) {
        if (messages != null && !reload) {
            // The cached answer passes null as the client.
            listener.onSuccessResponse(null, messages);
            return;
        }
        AppSyncClientFactory.getClient().execute(new AppSyncMessagesRequest("messages", listener) {
            @Override
            protected Object parse(Object json) throws JSONException {
                // The cache is replaced only on a successful parse, so a failed reload keeps the
                // old list.
                return messages = (ArrayList<PCMessage>) super.parse(json);
            }
        });
    }

    public void clear() {
        messages = null;
    }
}

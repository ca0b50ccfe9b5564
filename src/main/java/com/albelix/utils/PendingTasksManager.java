/*
 * run posts the whole queue as one JSON array to "events". On a success answer it drops as many
 * records from the queue's front as were sent. On error the queue stays for a later run, and an
 * empty queue sends nothing.
 */
package com.albelix.utils;

import android.app.Activity;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;

import org.json.JSONArray;

/**
 * Sends the queued event records to the backend's event stream and drops them once accepted.
 */
public class PendingTasksManager {
    private static final PendingTasksManager instance = new PendingTasksManager();

    public static PendingTasksManager getInstance() {
        return instance;
    }

    public void run(Activity activity) {
        JSONArray records = KinesisEventLog.pending();
        if (records.length() == 0) {
            return;
        }
        new BaseApiClient("events", records.toString(), new BaseApiClient.Listener<Object>() {
            @Override
            public void onSuccessResponse(BaseApiClient baseApiClient, Object response) {
                // The count comes from the snapshot that was sent, so a record saved during the
                // request survives: 3 sent, 1 added, 1 left.
                KinesisEventLog.drop(records.length());
            }

            @Override
            public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {
                // Kept for the next run.
            }
        }).fire();
    }
}

/*
 * Singleton poll for new conversation messages. restartSubscription schedules, on
 * AppSyncClientFactory's thread, a request for the messages after newest. Each run waits until 3 s
 * after the previous one ended. Its parse raises newest to the latest createdTime seen, so the
 * next poll asks only for later messages. Results reach the listener on the main thread, which
 * passes each to the current subscriber. newest starts at the provider's creation time, so older
 * messages come only through the list fetch.
 */
package com.albelix.utils;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.personalComm.PCMessage;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The subscription to new conversation messages: asks the backend every few seconds for the
 * messages newer than the newest one seen and hands them to the subscriber on the main thread.
 */
public class AppSyncConversationMessageProvider {
    private static final long POLL_SECONDS = 3;
    private static final AppSyncConversationMessageProvider instance = new AppSyncConversationMessageProvider();

    public interface Subscriber {
        void onMessage(PCMessage message);
    }

    /** Who gets the new messages; none while no screen shows them. */
    public Subscriber subscriber;
    /**
     * Written by parse and read to build the next path, both on the executor thread.
     */
    private volatile long newest = System.currentTimeMillis();
    private ScheduledFuture<?> subscription;

    private final BaseApiClient.Listener<ArrayList<PCMessage>> listener = new BaseApiClient.Listener<ArrayList<PCMessage>>() {
        @Override
        public void onSuccessResponse(BaseApiClient baseApiClient, ArrayList<PCMessage> messages) {
            for (PCMessage message : messages) {
                // With no subscriber the message is dropped, and newest has already passed it, so
                // the poll won't fetch it again.
                if (subscriber != null) {
                    subscriber.onMessage(message);
                }
            }
        }

        @Override
        public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {
            // The next poll asks again.
        }
    };

    public static AppSyncConversationMessageProvider getInstance() {
        return instance;
    }

    public synchronized void restartSubscription() {
        if (subscription != null) {
            // The old poll is cancelled first, interrupting one in progress, so only one poll is
            // ever scheduled.
            subscription.cancel(true);
        }
        // Each run builds a fresh request and calls run() synchronously on the executor thread, so
        // the delay counts from the end of the request; the first run starts at once.
        subscription = AppSyncClientFactory.getClient().scheduleWithFixedDelay(() -> new AppSyncMessagesRequest("messages?after=" + newest, listener) {
            @Override
            protected Object parse(Object json) throws JSONException {
                ArrayList<PCMessage> messages = (ArrayList<PCMessage>) super.parse(json);
                for (PCMessage message : messages) {
                    // For example, with newest at 1000 and messages at 1500 and 1200, newest
                    // becomes 1500.
                    newest = Math.max(newest, message.realmGet$createdTime().getTime());
                }
                return messages;
            }
        }.run(), 0, POLL_SECONDS, TimeUnit.SECONDS);
    }
}

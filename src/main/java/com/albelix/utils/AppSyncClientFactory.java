/*
 * Keeps one lazily made single-thread scheduled executor, shared by the list fetch and the poll,
 * so their requests run one after another. Both methods lock the class, so a clear cannot
 * interleave with a creation.
 */
package com.albelix.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The client that the AppSync requests (the conversation messages) go through: one thread of its
 * own, made when first needed.
 */
public class AppSyncClientFactory {
    private static ScheduledExecutorService client;

    static synchronized ScheduledExecutorService getClient() {
        if (client == null) {
            client = Executors.newSingleThreadScheduledExecutor();
        }
        return client;
    }

    /** Drops the client with the requests and the subscription that run on it. */
    public static synchronized void clear() {
        if (client != null) {
            // Interrupts the running task and drops queued and scheduled ones; the next getClient
            // makes a new executor, with no poll until restartSubscription runs again.
            client.shutdownNow();
            client = null;
        }
    }
}

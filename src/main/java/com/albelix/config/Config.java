/*
 * Wraps the "config" SharedPreferences file behind a singleton. It holds the session and
 * installation ids, the flags for pending app-open events, and the time the app went to the
 * background. It also holds the club fields that ConfigSync writes and whose age didExpireConfig
 * checks. Every write uses apply(), so later reads in this process see the new value at once while
 * the disk write finishes in the background.
 */
package com.albelix.config;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.service.notification.StatusBarNotification;

import com.albelix.myfitapplib.App;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;

import java.util.Locale;
import java.util.UUID;

/**
 * The app's settings and the synced club config, kept in the app's SharedPreferences.
 */
public class Config {
    /** Tag of the notifications that show conversation messages. */
    public static final String CONVERSATION_NOTIFICATION_TAG = "conversation";
    /** How long a synced config stays valid. */
    private static final long CONFIG_VALIDITY = 60 * 60 * 1000;

    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    /**
     * Package-private so ConfigSync can write the club fields directly; it needs App.onCreate to
     * have run, since it goes through App.instance().
     */
    SharedPreferences prefs() {
        return App.instance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * A new random id on every call; getSessionGUID returns null until the first call.
     */
    public void setSessionGUID() {
        prefs().edit().putString("sessionGUID", UUID.randomUUID().toString()).apply();
    }

    public String getSessionGUID() {
        return prefs().getString("sessionGUID", null);
    }

    /** Made once, the first time it is asked for. */
    public static synchronized String getSLAppInstallationId() {
        SharedPreferences prefs = getInstance().prefs();
        // The class lock makes the contains-then-put check atomic. Without it, two first callers
        // could each store a different id and get different answers.
        if (!prefs.contains("installationId")) {
            prefs.edit().putString("installationId", UUID.randomUUID().toString()).apply();
        }
        return prefs.getString("installationId", null);
    }

    public void setAppOpenedEventPending(boolean pending) {
        prefs().edit().putBoolean("appOpenedEventPending", pending).apply();
    }

    public void setAppReOpenedEventPending(boolean pending) {
        prefs().edit().putBoolean("appReOpenedEventPending", pending).apply();
    }

    /** Logs the pending app-open event, APP_REOPEN when a re-open is pending, and clears both. */
    public void sendAppOpenEvent() {
        // A pending re-open wins: when both flags are set, APP_REOPEN is logged.
        boolean reopened = prefs().getBoolean("appReOpenedEventPending", false);
        if (reopened || prefs().getBoolean("appOpenedEventPending", false)) {
            KinesisEventLog eventLog = new KinesisEventLog();
            eventLog.addHeaderParam("sourceTypeId", EventSourceType.NATURAL.getValue());
            eventLog.addHeaderParam("eventType", (reopened ? KinesisEventLog.ServerLogEventType.APP_REOPEN
                    : KinesisEventLog.ServerLogEventType.APP_OPEN).getValue());
            eventLog.save();
        }
        // Both flags are cleared even when nothing was pending, so each pending open is logged at
        // most once.
        setAppOpenedEventPending(false);
        setAppReOpenedEventPending(false);
    }

    public void setAppCloseTime() {
        prefs().edit().putLong("appCloseTime", System.currentTimeMillis()).apply();
    }

    /** When the app last went to the background, 0 before it ever did. */
    public long getAppCloseTime() {
        return prefs().getLong("appCloseTime", 0);
    }

    public void setUpdateUser(boolean updateUser) {
        prefs().edit().putBoolean("updateUser", updateUser).apply();
    }

    public void clearAllConversationNotification() {
        NotificationManager manager = App.instance().getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            // Only notifications with the conversation tag are cancelled; all others stay.
            if (CONVERSATION_NOTIFICATION_TAG.equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    public boolean didExpireConfig() {
        // configLastSync reads 0 before any sync, so the config counts as expired until the first
        // one. A sync 3,600,001 ms ago is also expired.
        return System.currentTimeMillis() - prefs().getLong("configLastSync", 0) > CONFIG_VALIDITY;
    }

    public void updateConfigLastSync() {
        prefs().edit().putLong("configLastSync", System.currentTimeMillis()).apply();
    }

    public String getActiveClub() {
        return prefs().getString("activeClub", null);
    }

    public String getSelectedLanguage() {
        return prefs().getString("language", null);
    }

    /** The club's theme colour, "#RRGGBB", or null when the config has none. */
    public String getThemeColor() {
        return prefs().getString("themeColor", null);
    }

    /** The context in the selected language; the base itself when none is selected. */
    public Context setLocale(Context base) {
        String language = getSelectedLanguage();
        if (language == null) {
            return base;
        }
        // Works on a copy, so base's own configuration is left unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        // Returns a new context; the caller has to use it in place of base for the language to
        // apply.
        return base.createConfigurationContext(configuration);
    }
}

/*
 * Tests app lifecycle tracking through the "config" preferences (appOpenedEventPending,
 * updateUser, appCloseTime, language) and the queued "events" records. A fresh launch, a move to
 * the background and returns before and after 10 s are driven with activity controllers. The long
 * absence is faked by backdating both the stored appCloseTime and the tracker's lastPausedTime
 * through reflection. The rooted case makes checkIfRooted succeed by pointing SU_PATHS[0] at a
 * temp file, and restores it afterwards.
 */
package com.albelix.myfitapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.albelix.AppTest;
import com.albelix.config.Config;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.splash.SplashActivity;
import com.albelix.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CompletableFuture;

public class AppLifecycleTrackerTest extends AppTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the same file that Config is read from.
     */
    private static SharedPreferences config() {
        return App.instance().getSharedPreferences("config", 0);
    }

    @Test
    public void freshLaunchLeavesAppOpenPendingUntilSplashSyncsConfig() throws Exception {
        CompletableFuture<String> config = new CompletableFuture<>();
        // Every request blocks its server thread on the same future, so the splash's config sync
        // cannot finish until the test completes it.
        answer = uri -> config.join();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(config().getBoolean("appOpenedEventPending", false));
        assertFalse(events().contains("APP_OPEN"));

        // Releases the held request. Later requests get "{}" at once, because join on a completed
        // future returns immediately.
        config.complete("{}");
        waitFor(splash::isFinishing);
        assertFalse(config().getBoolean("appOpenedEventPending", false));
        // The quoted form matches the exact event type rather than any longer type that starts
        // with it.
        assertTrue(events().contains("\"APP_OPEN\""));
        assertFalse(events().contains("APP_REOPEN"));
        assertTrue(config().getBoolean("updateUser", false));
    }

    @Test
    public void backgroundSavesCloseEventWithForegroundDuration() throws Exception {
        answer = uri -> "{}";
        long before = System.currentTimeMillis();
        ActivityController<MessageListActivity> messages = openMessages();
        // Keeps the app in the foreground for at least 300 ms, which is the lower bound checked on
        // the duration.
        Thread.sleep(300);
        messages.pause().stop();
        long after = System.currentTimeMillis();

        JSONArray records = new JSONArray(events());
        JSONObject close = records.getJSONObject(records.length() - 1);
        assertEquals("APP_CLOSE", close.getString("eventType"));
        // The duration must lie between 300 ms and the time measured around the whole sequence. If
        // that span is 450 ms, any value from 300 to 450 passes.
        assertTrue(close.getLong("duration") >= 300 && close.getLong("duration") <= after - before);
        assertTrue(Config.getInstance().getAppCloseTime() >= after - 300);
    }

    @Test
    public void returnKeepsSessionWithin10sAndRunsPendingTasksAfter10s() throws Exception {
        answer = uri -> uri.startsWith("messages") ? "[]" : "{}";
        ActivityController<MessageListActivity> messages = openMessages();
        String session = Config.getInstance().getSessionGUID();
        NotificationManager notifications = App.instance().getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(App.instance(), "messages").build();
        notifications.notify(Config.CONVERSATION_NOTIFICATION_TAG, 1, notification);
        // Three notifications are posted: one with the conversation tag, one untagged with id 237,
        // and one tagged "other". Only the last is expected to survive a return.
        notifications.notify(237, notification);
        notifications.notify("other", 2, notification);

        messages.pause().stop();
        // Poll count is taken before leaving, so the waitFor below can see that polling resumed.
        long polls = requestsTo("messages?after");
        // Written while the app is away, it is expected to be applied as the locale on return.
        config().edit().putString("language", "ar").commit();
        messages.restart().resume();
        assertEquals("ar", App.instance().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(session, Config.getInstance().getSessionGUID());
        assertTrue(events().contains("\"APP_REOPEN\""));
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals("other", notifications.getActiveNotifications()[0].getTag());
        waitFor(() -> requestsTo("messages?after") > polls);
        settle();
        // A quick return uploads nothing.
        assertEquals(0, requestsTo("events"));

        messages.pause().stop();
        // 11 s ago puts the absence past the 10 s threshold.
        long away = System.currentTimeMillis() - 11 * 1000;
        config().edit().putLong("appCloseTime", away).commit();
        // The tracker keeps its own pause time apart from the stored appCloseTime, so both are
        // backdated to the same value.
        ReflectionHelpers.setField(ReflectionHelpers.getField(App.instance(), "lifecycleTracker"), "lastPausedTime", away);
        messages.restart().resume();
        assertNotEquals(session, Config.getInstance().getSessionGUID());
        // The queue emptying to "[]" shows the pending events were sent; the next line checks that
        // the close event was in that upload.
        waitFor(() -> events().equals("[]"));
        assertTrue(requests.stream().anyMatch(request -> request.startsWith("events") && request.contains("APP_CLOSE")));
    }

    @Test
    public void rootedDeviceIsNotTracked() throws Exception {
        File su = File.createTempFile("rooted", "su");
        String path = Utils.SU_PATHS[0];
        Utils.SU_PATHS[0] = su.getPath();
        try {
            // The splash is created and started but never resumed, then stopped.
            Robolectric.buildActivity(SplashActivity.class).create().start().pause().stop();
            assertNull(Config.getInstance().getSessionGUID());
            assertFalse(config().contains("appOpenedEventPending"));
            assertEquals("[]", events());
        } finally {
            // Restoring the shared static array in finally keeps later tests in the same JVM from
            // seeing a rooted device.
            Utils.SU_PATHS[0] = path;
            su.delete();
        }
    }
}

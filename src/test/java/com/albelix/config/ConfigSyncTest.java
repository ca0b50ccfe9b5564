/*
 * Every test starts with openAndLeave. The backend there answers config with the current config
 * field, messages with [] and anything else with {}. The screen is then stopped and configLastSync
 * is moved back so the config counts as expired. Restarting and resuming the controller stands for
 * a return to the app. The tests check what such a return fetches and stores, how a failed or
 * offline sync behaves, and that the licence refresh goes out without a broadcast.
 */
package com.albelix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albelix.AppTest;
import com.albelix.myfitapplib.App;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.utils.Constants;
import com.albelix.utils.MFStyle;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Config sync and licence refresh, as a return to the app runs them.
 */
public class ConfigSyncTest extends AppTest {
    /**
     * Volatile because server threads read it while a test replaces it between leaving the app and
     * returning.
     */
    private volatile String config = "{\"activeClub\":\"club-1\"}";

    /** Opens the app (the splash syncs the config), leaves it and lets the config expire. */
    private ActivityController<MessageListActivity> openAndLeave() throws InterruptedException {
        // "messages" is checked as a prefix first, so polls also get [], while only the exact
        // "config" path gets the config.
        answer = uri -> uri.startsWith("messages") ? "[]" : uri.equals("config") ? config : "{}";
        ActivityController<MessageListActivity> messages = openMessages().pause().stop();
        // commit() writes synchronously, so the backdated value is in place before any return. A
        // last sync at 1 ms past the epoch is older than any expiry window.
        Config.getInstance().prefs().edit().putLong("configLastSync", 1).commit();
        return messages;
    }

    @Test
    public void returnWithExpiredConfigFetchesIt() throws Exception {
        ActivityController<MessageListActivity> messages = openAndLeave();
        // Changed while the app is away, so the values asserted below can only come from a fetch
        // made on return.
        config = "{\"activeClub\":\"club-2\",\"language\":\"ar\",\"themeColor\":\"#000000\"}";
        messages.restart().resume();
        // Expiry clearing is the sign that the sync on return has finished.
        waitFor(() -> !Config.getInstance().didExpireConfig());
        assertEquals("club-2", Config.getInstance().getActiveClub());
        assertEquals("ar", Config.getInstance().getSelectedLanguage());
        // "#000000" carries no alpha digits and parses as opaque, 0xFF000000, which equals
        // Color.BLACK.
        assertEquals(Color.BLACK, MFStyle.getInstance().getThemeColor());
    }

    @Test
    public void configIsNotFetchedUnlessExpiredAndOnline() throws Exception {
        ActivityController<MessageListActivity> messages = openAndLeave();
        // Marks the config fresh, so the first return finds nothing to fetch.
        Config.getInstance().updateConfigLastSync();
        messages.restart().resume().pause().stop();
        // A null active network makes the app see itself as offline before the config is expired
        // again.
        shadowOf(App.instance().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Config.getInstance().prefs().edit().putLong("configLastSync", 1).commit();
        messages.restart().resume();
        settle();
        // The only config request is the one the splash made, so neither the fresh return nor the
        // offline one fetched. Exactly one licence request was sent across both returns.
        assertEquals(1, requestsTo("config "));
        assertEquals(1, requestsTo("licence"));
    }

    @Test
    public void failedSyncMovesLastSyncOnlyWithActiveClub() throws Exception {
        ActivityController<MessageListActivity> messages = openAndLeave();
        // From here every request gets a 503.
        answer = uri -> null;
        messages.restart().resume();
        // Even though the sync failed, expiry clears while an active club is stored.
        waitFor(() -> !Config.getInstance().didExpireConfig());

        messages.pause().stop();
        Config.getInstance().prefs().edit().remove("activeClub").putLong("configLastSync", 1).commit();
        messages.restart().resume();
        // Three config requests in total: the splash's, the first failed return's and this
        // return's.
        waitFor(() -> requestsTo("config ") == 3);
        settle();
        assertNull(Config.getInstance().getActiveClub());
        // Without an active club, the failed sync leaves both the club and the expiry unchanged.
        assertTrue(Config.getInstance().didExpireConfig());
    }

    @Test
    public void licenceRefreshIsRefusedAndNothingIsBroadcast() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the test reads
        // afterwards.
        boolean[] received = {false};
        LocalBroadcastManager.getInstance(App.instance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = true;
            }
        }, new IntentFilter(Constants.NotificationName.familyAccessDataReceived));
        openAndLeave().restart().resume();
        waitFor(() -> requestsTo("licence") == 1);
        // Gives a reply and any resulting local broadcast time to arrive before the absence of a
        // broadcast is asserted.
        settle();
        String request = requests.stream().filter(r -> r.startsWith("licence ")).findFirst().get();
        assertTrue(request.contains("\"licence\":\"appRefresh\""));
        assertTrue(request.contains(Config.getSLAppInstallationId()));
        assertFalse(received[0]);
    }
}

/*
 * Tracks when the app as a whole moves between foreground and background by counting activities
 * that have started but not yet stopped. When that count rises from zero it resets session state
 * (session id unless opened immediately, AppSync clients and data, conversation notifications and
 * subscription). It then either leaves the app-open event pending for a splash-screen launch, or
 * sends it and refreshes config and licence for any other activity. When the count falls back to
 * zero it saves an app-close event with the time spent in the foreground. Pause timestamps let a
 * return after more than ten seconds run pending tasks.
 */
package com.albelix.myfitapplib;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.config.ConfigSync;
import com.albelix.splash.SplashActivity;
import com.albelix.utils.AppSyncClientFactory;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.AppSyncDataProvider;
import com.albelix.utils.Constants;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LicenceCheckManager;
import com.albelix.utils.LicenceResponse;
import com.albelix.utils.NetworkUtils;
import com.albelix.utils.PendingTasksManager;
import com.albelix.utils.Utils;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Number of activities started but not yet stopped; a move from 0 to 1 marks the app coming to
     * the foreground and from 1 to 0 marks it leaving. When activity A opens B, B starts (count 2)
     * before A stops (count 1), so in-app navigation never triggers either transition.
     */
    private int numStarted = 0;
    /**
     * Last activity passed to a pause, stop or destroy callback.
     */
    Activity prevActivity;
    /**
     * Most recent activity seen in create, start, resume or pause; refreshApp uses it as its
     * context.
     */
    Activity currentActivity;
    /**
     * Wall-clock time in milliseconds when the count last rose from zero; the close event's
     * duration is measured from it.
     */
    private long userEnteredTime;
    /**
     * Time of the most recent pause in milliseconds; 0 means no activity has paused since this
     * tracker was created, so the pending-task check is skipped.
     */
    private long lastPausedTime =0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // When Utils.checkIfRooted returns true, the method returns before any session work and
        // before numStarted is incremented.
        if(Utils.checkIfRooted(activity)) {
            return;
        }
        if (numStarted == 0) {
            Log.d("AppLifecycleTracker", "onActivityStarted");

            userEnteredTime = System.currentTimeMillis();

            // A new session id is set unless App reports that the app was opened immediately.
            if (!App.instance().isAppOpenedImmediately()) {
                Config.getInstance().setSessionGUID();
            }
            AppSyncClientFactory.clear();
            AppSyncDataProvider.getInstance().clear();

            Config.getInstance().clearAllConversationNotification();

            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under id 237.
            notificationManager.cancel(237);

            AppSyncConversationMessageProvider.getInstance().restartSubscription();

            if (activity instanceof SplashActivity) {

                // Fresh launch through the splash screen: the app-open event is left pending
                Config.getInstance().setAppOpenedEventPending(true);
                Config.getInstance().setAppReOpenedEventPending(false);
            } else {

                // Returning from the background: send the app-open event now and refresh config and licence
                Config.getInstance().setAppOpenedEventPending(false);
                Config.getInstance().setAppReOpenedEventPending(true);
                Config.getInstance().sendAppOpenEvent();
                syncAppConfig();
                refreshApp();
            }

            Config.getInstance().setUpdateUser(true);
            App.updateAppLocaleContext();

            // Example: a pause 15 s before this start gives diff 15000, above the 10000 ms
            // threshold, so pending tasks run; a 4 s gap gives 4000 and they are skipped.
            if (lastPausedTime != 0) {
                long diff = System.currentTimeMillis() - lastPausedTime;
                Log.d("AppLifecycleTracker", Long.toString(diff));
                long maxThreshold = 10 * 1000;
                if (diff > maxThreshold) {
                    PendingTasksManager.getInstance().run(activity);
                }
            }
        }
        numStarted++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.d("AppLifecycleTracker", "onActivityResumed");
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

        currentActivity = activity;
        prevActivity = activity;
        Log.d("AppLifecycleTracker", "onActivityPaused");
        lastPausedTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {

        prevActivity = activity;
        Log.d("AppLifecycleTracker", "onActivityStopped");

        numStarted--;
        // Only the last stop sends the close event; its duration is the foreground time, e.g.
        // entered at 1000 ms and stopped at 61000 ms gives 60000.
        if (numStarted == 0) {
            long diff =  System.currentTimeMillis() - userEnteredTime;
            sendAppCloseEvent(diff);
            Config.getInstance().setAppCloseTime();
        }
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.d("AppLifecycleTracker", "onActivityDestroyed");
        prevActivity = activity;
    }

    /**
     * Builds an app-close event with the natural source type and the given duration in
     * milliseconds, then saves it through KinesisEventLog.
     */
    public void sendAppCloseEvent(long diff) {
        KinesisEventLog eventLog = new KinesisEventLog();
        eventLog.addHeaderParam("sourceTypeId", EventSourceType.NATURAL.getValue());
        eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.APP_CLOSE.getValue());
        eventLog.addHeaderParam("duration", diff);
        eventLog.save();
    }

    public void syncAppConfig() {
        // A sync fires only when Config reports the stored config as expired and a network is
        // available; otherwise nothing happens.
        if (Config.getInstance().didExpireConfig() && NetworkUtils.isNetworkAvailable()) {
            ConfigSync configSync = new ConfigSync(new BaseApiClient.Listener<Config>() {
                @Override
                public void onSuccessResponse(BaseApiClient baseApiClient, Config config) {

                }

                @Override
                public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {

                    // On failure the last-sync time is still updated when an active club is set;
                    // success needs no extra handling here.
                    if (Config.getInstance().getActiveClub() != null) {
                        Config.getInstance().updateConfigLastSync();
                    }
                }
            });

            configSync.fire();
        }
    }

    /**
     * Runs an app-refresh licence check with the installation id, using currentActivity as
     * context. Only a successful grant has an effect, a local familyAccessDataReceived broadcast;
     * the other listener callbacks are empty.
     */
    void refreshApp(){

        if(Utils.checkIfRooted(currentActivity)) {
            return;
        }
        LicenceCheckManager.getInstance().licenceCheck(currentActivity, Constants.Licenses.appRefresh, Config.getSLAppInstallationId(), null, new LicenceCheckManager.LicenceListener() {
            @Override
            public void onGrantActionSuccess(LicenceResponse licenceResponse) {
                Intent intent = new Intent(Constants.NotificationName.familyAccessDataReceived);
                LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(intent);
            }

            @Override
            public void showLoader(boolean isLoading) {

            }

            @Override
            public void onGrantAction(String grantAction) {

            }

            @Override
            public void onLicenceCancel() {
            }

            @Override
            public void showUserMessage(String title, String message) {
            }

            @Override
            public void openPayWall(String topupUrl) {

            }


        });
    }
}

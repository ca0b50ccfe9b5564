/*
 * Application subclass that publishes itself as a static instance in onCreate, for code that has
 * no Context of its own. It also registers a lifecycle tracker for its activities. It judges a
 * quick return from the background by the close time stored in Config. It copies the selected
 * language into the application's resources.
 */
package com.albelix.myfitapplib;

import android.app.Application;
import android.content.res.Resources;

import com.albelix.config.Config;

public class App extends Application {
    /** A return to the foreground this soon after going to the background keeps the session. */
    private static final long REOPEN_IMMEDIATELY_MS = 10 * 1000;
    private static App instance;
    private final AppLifecycleTracker lifecycleTracker = new AppLifecycleTracker();

    public static App instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // App.instance() returns null until this runs.
        instance = this;
        registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    /** True when the app went to the background less than 10 s ago. */
    public boolean isAppOpenedImmediately() {
        long closeTime = Config.getInstance().getAppCloseTime();
        // A close time of 0 means never backgrounded and gives false; backgrounded 4,000 ms ago
        // gives true, 12,000 ms ago false.
        return closeTime != 0 && System.currentTimeMillis() - closeTime < REOPEN_IMMEDIATELY_MS;
    }

    /** Puts the application's resources in the selected language. */
    public static void updateAppLocaleContext() {
        Resources resources = instance.getResources();
        // Copies the configuration of the language context into the app's own resources; with no
        // language selected it is the app's unchanged configuration.
        resources.updateConfiguration(Config.getInstance().setLocale(instance).getResources().getConfiguration(), resources.getDisplayMetrics());
    }
}

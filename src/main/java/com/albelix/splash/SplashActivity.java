/*
 * Launcher screen that fires a config sync and does the same thing whether it succeeds or fails.
 * It logs any pending app-open event and replaces itself with the message list. Both callbacks
 * come on the main thread after the request ends, so the splash stays up for the request's time.
 */
package com.albelix.splash;

import android.content.Intent;
import android.os.Bundle;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.config.Config;
import com.albelix.config.ConfigSync;
import com.albelix.module.Module;
import com.albelix.myfitapplib.BaseActionBarActivity;
import com.albelix.myfitapplib.R;
import com.albelix.personalComm.MessageListActivity;

import org.parceler.Parcels;

/**
 * The launcher: syncs the club's config, sends the app-open event and opens the messages.
 */
public class SplashActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ConfigSync(new BaseApiClient.Listener<Config>() {
            @Override
            public void onSuccessResponse(BaseApiClient baseApiClient, Config config) {
                openMessages();
            }

            @Override
            public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {
                // A failed sync still goes on, with whatever config was stored before.
                openMessages();
            }
        }).fire();
    }

    private void openMessages() {
        Config.getInstance().sendAppOpenEvent();
        Module module = new Module();
        module.title = getString(R.string.messages_title);
        // The Module travels under "Module_PARCEL_KEY"; finish() keeps Back from returning to the
        // splash.
        startActivity(new Intent(this, MessageListActivity.class).putExtra("Module_PARCEL_KEY", Parcels.wrap(module)));
        finish();
    }
}

/*
 * licenceCheck posts the licence name, installation id and any extra fields as one JSON body to
 * "licence". The answer leads to exactly one listener action. With no network it only calls
 * onLicenceCancel. Otherwise the loader shows before the request and is hidden first in either
 * callback. The answer is checked in a fixed order: granted, then a top-up url for the pay wall,
 * then a grant action, else the title and message. Errors show the error's message with no title.
 */
package com.albelix.utils;

import android.app.Activity;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the licence server whether a licence is granted to this installation and tells the
 * listener what follows from the answer.
 */
public class LicenceCheckManager {
    private static final LicenceCheckManager instance = new LicenceCheckManager();

    public interface LicenceListener {
        void onGrantActionSuccess(LicenceResponse licenceResponse);

        void showLoader(boolean isLoading);

        void onGrantAction(String grantAction);

        void onLicenceCancel();

        void showUserMessage(String title, String message);

        void openPayWall(String topupUrl);
    }

    public static LicenceCheckManager getInstance() {
        return instance;
    }

    /** extraParams: further fields of the request, or null. */
    public void licenceCheck(Activity activity, String licence, String installationId, JSONObject extraParams, LicenceListener listener) {
        if (!NetworkUtils.isNetworkAvailable()) {
            // The loader is never shown on this path.
            listener.onLicenceCancel();
            return;
        }
        // A null licence or installationId leaves that key out, as put removes a key given null.
        JSONObject request;
        try {
            // A copy, so that the caller's extraParams stay as they were.
            request = new JSONObject(extraParams != null ? extraParams.toString() : "{}")
                    .put("licence", licence).put("installationId", installationId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        listener.showLoader(true);
        new BaseApiClient("licence", request.toString(), new BaseApiClient.Listener<LicenceResponse>() {
            @Override
            public void onSuccessResponse(BaseApiClient baseApiClient, LicenceResponse response) {
                listener.showLoader(false);
                if (response.granted) {
                    listener.onGrantActionSuccess(response);
                } else if (!response.topupUrl.isEmpty()) {
                    listener.openPayWall(response.topupUrl);
                } else if (!response.grantAction.isEmpty()) {
                    listener.onGrantAction(response.grantAction);
                } else {
                    // Missing fields read as "", so both title and message may be empty here.
                    listener.showUserMessage(response.title, response.message);
                }
            }

            @Override
            public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {
                listener.showLoader(false);
                listener.showUserMessage(null, error.message);
            }
        }) {
            @Override
            protected Object parse(Object json) {
                // Runs on the request thread; a non-object answer becomes an error.
                return new LicenceResponse((JSONObject) json);
            }
        }.fire();
    }
}

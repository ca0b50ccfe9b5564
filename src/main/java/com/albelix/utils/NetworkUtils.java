/*
 * True only when there is an active network and it reports itself connected.
 */
package com.albelix.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albelix.myfitapplib.App;

public class NetworkUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = App.instance().getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

/*
 * Detects a rooted device by probing fixed su locations: checkIfRooted returns true at the first
 * path that exists as a file and false when none does.
 */
package com.albelix.utils;

import android.app.Activity;

import java.io.File;

public class Utils {
    /** Where an su binary stands on a rooted device. */
    public static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su"};

    public static boolean checkIfRooted(Activity activity) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

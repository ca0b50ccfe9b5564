/*
 * Holds string keys in nested classes grouped by use: licence names and local notification names.
 */
package com.albelix.utils;

public class Constants {

    public static class Licenses {
        /** The licence asked for when the app returns to the foreground. */
        public static final String appRefresh = "appRefresh";
    }

    public static class NotificationName {
        /** Broadcast locally once the licence server grants the family access data. */
        public static final String familyAccessDataReceived = "familyAccessDataReceived";
    }
}

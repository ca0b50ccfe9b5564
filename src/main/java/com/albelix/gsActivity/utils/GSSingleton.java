/*
 * Singleton handing out the system sans-serif family in regular and bold weights; each call asks
 * Typeface.create again.
 */
package com.albelix.gsActivity.utils;

import android.graphics.Typeface;

/**
 * Shared typefaces: Android's Roboto, as its sans-serif family.
 */
public class GSSingleton {
    private static final GSSingleton instance = new GSSingleton();

    public static GSSingleton getInstance() {
        return instance;
    }

    public Typeface getRobotoRegular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public Typeface getRobotoBold() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }
}

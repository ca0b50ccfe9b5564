/*
 * Parceler generates the wrapper; SplashActivity sets title for the message screen.
 */
package com.albelix.module;

import org.parceler.Parcel;

/**
 * A part of the app that a screen shows, handed to the screen in its intent.
 */
@Parcel
public class Module {
    public String title;
}

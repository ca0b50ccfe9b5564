/*
 * Singleton giving the theme colour and a colour readable on it. The theme colour is the synced
 * "#RRGGBB" from Config when there is one, else the app's resource colour.
 */
package com.albelix.utils;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

public class MFStyle {
    private static final MFStyle instance = new MFStyle();

    public static MFStyle getInstance() {
        return instance;
    }

    /** The synced theme colour, else the app's own. */
    public int getThemeColor() {
        String themeColor = Config.getInstance().getThemeColor();
        return themeColor != null ? Color.parseColor(themeColor) : App.instance().getColor(R.color.theme_color);
    }

    /** White on a dark theme colour, black on a light one. */
    public int getThemeContrastColor() {
        // Luminance runs from 0 to 1: pure black gives white text, pure white gives black.
        return ColorUtils.calculateLuminance(getThemeColor()) < 0.5 ? Color.WHITE : Color.BLACK;
    }
}

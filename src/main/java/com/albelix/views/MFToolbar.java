/*
 * A Toolbar that is inflated from XML and can recolour its content in one call: setItemColor sets
 * the title text colour and tints both icons with the same value.
 */
package com.albelix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class MFToolbar extends Toolbar {

    public MFToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colours the title and the navigation and overflow icons. */
    public void setItemColor(int color) {
        setTitleTextColor(color);
        for (Drawable icon : new Drawable[]{getNavigationIcon(), getOverflowIcon()}) {
            // An icon the toolbar does not have comes back as null and is skipped.
            if (icon != null) {
                icon.setTint(color);
            }
        }
    }
}

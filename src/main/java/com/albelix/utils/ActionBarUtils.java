/*
 * Static helper that installs the layout's R.id.toolbar as an AppCompat activity's action bar. The
 * activity's content view must already be set for the toolbar to be found.
 */
package com.albelix.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.albelix.myfitapplib.R;

public class ActionBarUtils {

    /** Makes the screen's toolbar its action bar; showBack shows the up arrow. */
    public static void setActionBar(AppCompatActivity activity, boolean showBack) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
    }
}

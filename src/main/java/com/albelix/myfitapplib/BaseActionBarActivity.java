/*
 * Base activity that applies the selected language's locale and layout direction and offers
 * helpers that tint the action bar, toolbar, container, menu icons and navigation spinner with
 * MFStyle theme colours. The action bar and the module are fetched lazily on first use and cached
 * in fields.
 */
package com.albelix.myfitapplib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.MFStyle;
import com.albelix.views.MFToolbar;

import org.parceler.Parcels;

public class BaseActionBarActivity extends AppCompatActivity {
    private ActionBar actionBar = null;
    protected Module module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null language leaves the window's layout direction unchanged; "ar" selects
        // right-to-left and any other value left-to-right.
        String language = Config.getInstance().getSelectedLanguage();
        if (language != null) {
            if ("ar".equals(language)) {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            } else {
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        Log.d("BaseActionBarActivity", "attachBaseContext");
        // Wraps the base context with Config's locale before super attaches it, so this activity's
        // resources resolve in the selected language; this runs before onCreate.
        super.attachBaseContext(Config.getInstance().setLocale(base));
    }

    public void updateActionBar() {
        // Action bar colouring failures are printed and ignored, so the toolbar and container are
        // still themed.
        try {
            getActiveActionBar().setBackgroundDrawable(new ColorDrawable(MFStyle.getInstance().getThemeColor()));
        } catch (Exception exe) {
            exe.printStackTrace();
        }

        MFToolbar toolbar = findViewById(com.albelix.timeoutfitness.R.id.toolbar);
        toolbar.setItemColor(MFStyle.getInstance().getThemeContrastColor());

        // In layouts without view_container, findViewById returns null and the resulting
        // NullPointerException is swallowed.
        try {
            ViewGroup bg = findViewById(R.id.view_container);
            bg.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        } catch (NullPointerException npe) {

        }
    }

    public void updateMenuColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            try {
                Drawable drawable = menu.getItem(i).getIcon();
                if (drawable != null) {
                    // Icons are wrapped before tinting with the theme contrast colour; items
                    // without an icon are skipped, and an exception on one item does not stop the
                    // loop.
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable, MFStyle.getInstance().getThemeContrastColor());
                    menu.getItem(i).setIcon(drawable);
                }
            } catch (Exception exe) {

            }
        }
    }

    public ActionBar getActiveActionBar() {


        // ActionBarUtils.setActionBar runs only on the first call; later calls return the cached
        // bar.
        if (actionBar == null) {
            ActionBarUtils.setActionBar(this, false);
            actionBar = getSupportActionBar();
        }

        return actionBar;

    }


    public Module getModule() {

        // Unwrapped from the intent extra Module_PARCEL_KEY on first use; while the field stays
        // null, each call reads the intent again.
        if (module == null) {
            module = Parcels.unwrap(getIntent().getParcelableExtra("Module_PARCEL_KEY"));
        }

        return module;
    }

    public void updateRefreshColor(SwipeRefreshLayout swipeRefreshLayout) {
            swipeRefreshLayout.setColorSchemeResources(R.color.android_violet_dark, R.color.android_red, R.color.android_green_dark);
    }

    public Spinner getActionBarSpinner() {
        return findViewById(R.id.spinner_nav);

    }

    /**
     * Applies the same visibility to the spinner and its wrapper, and re-tints the spinner
     * background with the theme contrast colour on every call.
     */
    public void setActionBarSpinnerVisibility(int visibility) {
        Spinner spinner = findViewById(R.id.spinner_nav);
        spinner.setVisibility(visibility);
        spinner.getBackground().setColorFilter(MFStyle.getInstance().getThemeContrastColor(), PorterDuff.Mode.SRC_ATOP);
        RelativeLayout spinnerWrapper = findViewById(R.id.spinner_wrapper);
        spinnerWrapper.setVisibility(visibility);
    }


}

/*
 * Checks that screens take the synced config. The locale and layout direction follow "language",
 * and the toolbar and container take "themeColor". The title and menu icon take a contrasting
 * colour, and the refresh colours and hidden spinners come from the screen. Native graphics mode
 * makes drawing into a Bitmap produce real pixels, which the icon tint check samples. Each
 * scenario sets answer and opens the messages screen through AppTest.openMessages.
 */
package com.albelix.myfitapplib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.albelix.AppTest;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.utils.MFStyle;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseActionBarActivityTest extends AppTest {

    @Test
    public void screensFollowTheSyncedLanguage() throws Exception {
        // Robolectric's starting locale: a config without "language" must leave it unchanged.
        Locale initial = App.instance().getResources().getConfiguration().getLocales().get(0);
        // Each case gives a config body, the expected locale string and the expected layout
        // direction.
        String[][] cases = {{"{}", initial.toString(), "LTR"}, {"{\"language\":\"en\"}", "en", "LTR"}, {"{\"language\":\"ar\"}", "ar", "RTL"}};
        for (String[] languageCase : cases) {
            // The loop variable is effectively final in each iteration, so the lambda captures
            // that iteration's case. Every other path gets "[]".
            answer = uri -> uri.equals("config") ? languageCase[0] : "[]";
            ActivityController<MessageListActivity> messages = openMessages();
            MessageListActivity screen = messages.get();
            assertEquals(languageCase[1], screen.getResources().getConfiguration().getLocales().get(0).toString());
            int direction = languageCase[2].equals("RTL") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
            assertEquals(direction, screen.getWindow().getDecorView().getLayoutDirection());
            // Destroying each screen makes the next case start again from the splash and its
            // config sync.
            messages.pause().stop().destroy();
        }
    }

    @Test
    public void screenTakesTheThemeAndTheModule() throws Exception {
        answer = uri -> uri.equals("config") ? "{\"themeColor\":\"#112233\"}" : "[]";
        MessageListActivity screen = openMessages().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // "#112233" has no alpha digits and parses as opaque, 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFF112233, ((ColorDrawable) screen.findViewById(R.id.view_container).getBackground()).getColor());

        assertEquals(screen.getString(R.string.messages_title), screen.getSupportActionBar().getTitle());
        TextView title = ReflectionHelpers.getField(toolbar, "mTitleTextView");
        // Toolbar keeps its title view in a private field, so it is read by reflection; white is
        // expected on this dark theme.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        Drawable icon = toolbar.getMenu().findItem(R.id.refresh).getIcon();
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        // The menu icon is drawn at 48 by 48 and its centre pixel at (24, 24) is sampled, which
        // tests the applied tint rather than the drawable's setting.
        icon.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(24, 24));

        // The SwipeRefreshLayout's progress drawable is read by reflection to check its
        // three-colour scheme.
        CircularProgressDrawable progress = ReflectionHelpers.getField(screen.findViewById(R.id.swipe_refresh), "mProgress");
        assertArrayEquals(new int[]{screen.getColor(R.color.android_violet_dark), screen.getColor(R.color.android_red),
                screen.getColor(R.color.android_green_dark)}, progress.getColorSchemeColors());
        assertEquals(View.GONE, screen.findViewById(R.id.spinner_nav).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.spinner_wrapper).getVisibility());

        // No sync runs between this write and the next line, so the contrast colour must follow
        // the stored themeColor directly.
        App.instance().getSharedPreferences("config", 0).edit().putString("themeColor", "#EEEEEE").commit();
        assertEquals(Color.BLACK, MFStyle.getInstance().getThemeContrastColor());
    }
}

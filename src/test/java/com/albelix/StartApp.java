/*
 * Unlike the AppTest subclasses it starts no server, so it talks to whatever backend listens on
 * the configured port, and it borrows AppTest's static waitFor and settle. It resolves the
 * launcher from the package manager instead of naming an activity. It then rebuilds the message
 * list from the Intent the launcher started and waits for rows. Each row is rendered through a
 * detached view holder and flattened to text. Last, the window is drawn into a bitmap that is
 * written as a PNG.
 */
package com.albelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.personalComm.MessageListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android's launcher does, against the running stand-in backend, follows it to
 * the message list, prints what it shows and saves its picture. Run by the README, not the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        App app = App.instance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so this line needs one.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the launch Intent gives the activity the same action and categories that a real
        // launch gives it.
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        AppTest.waitFor(splash::isFinishing);
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.message_list);
        // An empty message list never satisfies this, so waitFor fails after its 10 s limit.
        AppTest.waitFor(() -> list.getAdapter().getItemCount() > 0);

        System.out.println("# " + screen.getSupportActionBar().getTitle());
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A section header is printed before row 0 and wherever the header id changes. Header
            // ids 5, 5 and 7 would print headers before rows 0 and 2.
            if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                System.out.println("== " + adapter.getItem(i).getSectionTitle());
            }
            // The raw Adapter type lets the row be held as a plain RecyclerView.ViewHolder. Every
            // row uses view type 0 and a fresh holder that is never attached to the list.
            RecyclerView.ViewHolder row = ((RecyclerView.Adapter) adapter).createViewHolder(list, 0);
            ((RecyclerView.Adapter) adapter).bindViewHolder(row, i);
            System.out.println(text(row.itemView));
        }

        // Lets requests still under way finish and be applied, so the picture shows their results.
        AppTest.settle();
        View view = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view, which the w360dp-h1000dp qualifier fixes. A
        // zero size would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or the stream fails to open.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Walks the view tree depth first. A TextView, which includes a Button, yields its text, an
     * ImageView yields a marker, and any other leaf yields "". A group holding an ImageView and
     * then a TextView "Hi" gives "[image] | Hi | ".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        if (view instanceof ImageView) {
            return "[image] | ";
        }
        String text = "";
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop and returns "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}

/*
 * open serves a fixed messages body on the exact "messages" path, [] on polls and {} elsewhere,
 * then waits until the adapter has rows. bind creates and binds a detached holder for one position
 * and returns its content area, so tests can inspect the views built for each message part. The
 * tests cover ordering and day headers, the rendering of each part type, link taps, and polling
 * appends followed by a refresh reload.
 */
package com.albelix.personalComm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.albelix.AppTest;
import com.albelix.myfitapplib.R;

import org.junit.Test;

public class MessageListTest extends AppTest {
    /**
     * Five parts, bound in order. They render as eight children: title, text, separator, image,
     * separator, Book button, separator, Call button. The title HTML is expected to come out as
     * plain "Hello club", with tags, style and outer spaces gone.
     */
    private static final String PARTS = "[{\"type\":\"Title\",\"title\":\"-\",\"contentInHtml\":"
            + "\"<p style='font-family: Arial; text-align: center;'> Hello <b>club</b> </p>\"},"
            + "{\"type\":\"Text\",\"text\":\"Open daily\"},"
            + "{\"type\":\"Image\",\"thumb\":\"http://localhost:8080/pool.png\",\"width\":1200,\"height\":600},"
            + "{\"type\":\"Button\",\"label\":\"Book\",\"url\":\"http://localhost:8080/book\"},"
            + "{\"type\":\"ActionButton\",\"label\":\"Call\",\"url\":\"tel:123\"}]";
    /**
     * Served out of order as c, a, b, while createdTime orders them a, b, c. b and c are 7,200,000
     * ms apart and a is 82,800,000 ms before b; the test expects only b and c to share a day. c's
     * single Video part is the unsupported kind.
     */
    private static final String MESSAGES = "[" + message("c", 1797339600000L, "[{\"type\":\"Video\"}]") + ","
            + message("a", 1797249600000L, PARTS) + "," + message("b", 1797332400000L, "[]") + "]";

    private static String message(String id, long createdTime, String parts) {
        return "{\"id\":\"" + id + "\",\"createdTime\":" + createdTime + ",\"messageParts\":" + parts + "}";
    }

    private MessageListActivity screen;
    private RecyclerView list;
    private MessageListAdapter adapter;

    private void open(String messages) throws InterruptedException {
        // The exact "messages" path is the full load, and the "messages?" prefix catches polls,
        // which find nothing new here.
        answer = uri -> uri.equals("messages") ? messages : uri.startsWith("messages?") ? "[]" : "{}";
        screen = openMessages().get();
        list = screen.findViewById(R.id.message_list);
        adapter = (MessageListAdapter) list.getAdapter();
        // The load is applied on the main looper, so this waits until the rows appear.
        waitFor(() -> adapter.getItemCount() > 0);
    }

    private LinearLayout bind(int position) {
        // A fresh holder of view type 0 for each call, never attached to the list.
        MessageListAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.mf_message_list_item_contentArea);
    }

    @Test
    public void messagesAreSortedByDateUnderDayHeaders() throws Exception {
        open(MESSAGES);
        // The adapter sorts rows by createdTime ascending, whatever order the server sent.
        assertEquals("a", adapter.getItem(0).realmGet$id());
        assertEquals("b", adapter.getItem(1).realmGet$id());
        assertEquals("c", adapter.getItem(2).realmGet$id());
        assertNotEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        MessageListAdapter.ViewHolder header = adapter.onCreateHeaderViewHolder(list);
        adapter.onBindHeaderViewHolder(header, 1);
        assertEquals(adapter.getItem(1).getSectionTitle(), ((TextView) header.itemView.findViewById(R.id.sectionTitle)).getText());
        // Exactly one item decoration is attached to the list.
        assertEquals(1, list.getItemDecorationCount());
    }

    @Test
    public void eachPartKindIsShownAndAnUnknownOneIsNot() throws Exception {
        open(MESSAGES);
        LinearLayout parts = bind(0);
        assertEquals(8, parts.getChildCount());
        assertEquals("Hello club", ((TextView) parts.getChildAt(0)).getText().toString());
        assertEquals("Open daily", ((TextView) parts.getChildAt(1)).getText().toString());
        for (int line : new int[]{2, 4, 6}) {
            // Children 2, 4 and 6 are the 1 px tall separators.
            assertEquals(1, parts.getChildAt(line).getLayoutParams().height);
        }
        ImageView image = (ImageView) parts.getChildAt(3);
        MessageListAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        // Expected height is minImageHeightRatio times the screen width less 112 sp, truncated by
        // the int cast. With a width of 300 px and a ratio of 0.5, the height would be 150.
        int width = holder.getScreenWidth() - holder.spToPx(112, screen);
        assertEquals((int) (MessageListAdapter.minImageHeightRatio * width), image.getLayoutParams().height);
        assertEquals("Book", ((Button) parts.getChildAt(5)).getText().toString());
        assertEquals("Call", ((Button) parts.getChildAt(7)).getText().toString());

        // Position 2 is c. Its Video part produces one placeholder text instead of a view.
        LinearLayout unsupported = bind(2);
        assertEquals(1, unsupported.getChildCount());
        assertEquals(screen.getString(R.string.un_supported_mesage_parts_text), ((TextView) unsupported.getChildAt(0)).getText().toString());
        // The created-time view sits in the row, one level above the content area.
        TextView time = ((View) unsupported.getParent()).findViewById(R.id.mf_message_list_item_created_time);
        assertEquals(adapter.getItem(2).getCreatedTimeToDisplay(), time.getText().toString());
    }

    @Test
    public void tappingAnImageOrAButtonOpensItsLink() throws Exception {
        open(MESSAGES);
        LinearLayout parts = bind(0);
        // Tapping the image opens its thumb URL with ACTION_VIEW.
        parts.getChildAt(3).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8080/pool.png", opened.getDataString());
        parts.getChildAt(5).performClick();
        assertEquals("http://localhost:8080/book", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void newMessagesAreAppendedAndRefreshReloads() throws Exception {
        open("[" + message("a", 1797249600000L, PARTS) + "]");
        // newTime is 60 s ahead, so any poll sent before then asks for messages after an earlier
        // time.
        long newTime = System.currentTimeMillis() + 60_000;
        answer = uri -> !uri.startsWith("messages?") ? "[" + message("a", 1797249600000L, PARTS) + "]"
                : Long.parseLong(uri.substring("messages?after=".length())) < newTime ? "[" + message("new", newTime, "[]") + "]" : "[]";
        waitFor(() -> adapter.getItemCount() == 2);
        // The new message is the latest, so it is appended after a.
        assertEquals("new", adapter.getItem(1).realmGet$id());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The refresh reload gets only a from the full-list answer, so the polled message is
        // dropped and one row remains.
        waitFor(() -> adapter.getItemCount() == 1);
    }
}

/*
 * Screen listing the conversation messages in day sections under sticky headers. On create it
 * takes the list from AppSyncDataProvider, cached if there is one. Pull-to-refresh or the menu's
 * refresh item fetch it again from the backend. While the screen lives it is the poll's
 * subscriber, so each new message is appended to the adapter on the main thread. A tap on a
 * message part opens that part's link in another app.
 */
package com.albelix.personalComm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.api.BaseApiClient;
import com.albelix.api.MFResponseError;
import com.albelix.myfitapplib.BaseActionBarActivity;
import com.albelix.myfitapplib.R;
import com.albelix.utils.AppSyncConversationMessageProvider;
import com.albelix.utils.AppSyncDataProvider;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The club's messages to the member, by day; new ones are added as they come.
 */
public class MessageListActivity extends BaseActionBarActivity implements MessageListClickListener {
    private MessageListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        updateActionBar();
        setActionBarSpinnerVisibility(View.GONE);
        // The Module comes from the intent extra that SplashActivity filled.
        getActiveActionBar().setTitle(getModule().title);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        updateRefreshColor(swipeRefresh);
        // A swipe always fetches again, skipping the cache.
        swipeRefresh.setOnRefreshListener(() -> load(true));

        RecyclerView list = findViewById(R.id.message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageListAdapter(this);
        list.setAdapter(adapter);
        // Headers come from the adapter, grouping rows that share a section id.
        list.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));

        // Set after the adapter exists; onDestroy clears it so the provider keeps no adapter of a
        // destroyed screen.
        AppSyncConversationMessageProvider.getInstance().subscriber = adapter::appendData;
        load(false);
    }

    @Override
    protected void onDestroy() {
        AppSyncConversationMessageProvider.getInstance().subscriber = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.message_list, menu);
        updateMenuColor(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // A menu tap, unlike a swipe, does not show the spinner by itself.
            swipeRefresh.setRefreshing(true);
            load(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a cache and reload false, the success callback runs at once on this thread; otherwise
     * it comes later on the main thread.
     */
    private void load(boolean reload) {
        AppSyncDataProvider.getInstance().getMessages(reload, new BaseApiClient.Listener<ArrayList<PCMessage>>() {
            @Override
            public void onSuccessResponse(BaseApiClient baseApiClient, ArrayList<PCMessage> messages) {
                swipeRefresh.setRefreshing(false);
                // The adapter gets its own copy, so appended messages never change the provider's
                // cached list.
                adapter.setData(new ArrayList<>(messages));
            }

            @Override
            public void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error) {
                // The list already shown stays as it is.
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /** Opens the part's link: its url, else an image's thumb. */
    @Override
    public void clickOnMessageAction(PCMessage message, Object messagePart) {
        // The part must be a JSONObject. "url" wins over "thumb", so {"thumb":"x"} opens x, and a
        // part with neither gives "" and opens nothing.
        JSONObject part = (JSONObject) messagePart;
        String link = part.optString("url", part.optString("thumb"));
        if (!link.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }
}

/*
 * Base for the app's Robolectric tests. startBackend runs before each test and serves every
 * request on the server's own threads, reading the shared answer and appending to requests.
 * Subclasses set answer, drive screens through openMessages, then inspect requests with requestsTo
 * and the queued events with events. Because replies arrive on other threads, waitFor and settle
 * pump the main looper so the app can apply them. stopBackend clears AppSyncClientFactory and
 * frees the port for the next test.
 */
package com.albelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.personalComm.MessageListActivity;
import com.albelix.splash.SplashActivity;
import com.albelix.utils.AppSyncClientFactory;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Runs a test in Robolectric against a small HTTP server on the API setting's port, standing in
 * for the club's backend: it answers each request with answer(path and query), 503 when that is
 * null, and keeps every request as "path body".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Volatile because server threads read it while the test thread replaces it. The default makes
     * every request fail with 503 until a test sets an answer.
     */
    protected volatile Function<String, String> answer = uri -> null;
    /**
     * Copy-on-write so handler threads can append while the test thread streams over the list.
     */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startBackend() throws Exception {
        // Taking the port from the configured base URL makes the app's requests land here. The URL
        // must name a port, or getPort gives -1 and binding fails.
        int port = new URL(App.instance().getString(R.string.api_base_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so "/messages?after=5" becomes "messages?after=5", the form
            // that answer and requestsTo match against.
            String uri = exchange.getRequestURI().toString().substring(1);
            // A GET to /config is stored as "config " with a trailing space, which lets
            // requestsTo("config ") exclude longer paths. A POST to /licence stores its JSON body
            // after the space.
            requests.add(uri + " " + new String(exchange.getRequestBody().readAllBytes()));
            String body = answer.apply(uri);
            byte[] bytes = body == null ? new byte[0] : body.getBytes();
            // A null answer gives 503 with no body. An empty string gives 200 with length -1,
            // which the HttpServer API reads as no response body.
            exchange.sendResponseHeaders(body == null ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopBackend() {
        AppSyncClientFactory.clear();
        // A delay of 0 closes at once without waiting for open exchanges, so the port is free when
        // the next test binds it.
        server.stop(0);
    }

    /**
     * Starts the app at its launcher, the splash, and follows it to the message list screen.
     */
    protected static ActivityController<MessageListActivity> openMessages() throws InterruptedException {
        // setup() takes the splash through create, start and resume, as a real launch would.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(splash.get()::isFinishing);
        ActivityController<MessageListActivity> messages = Robolectric.buildActivity(MessageListActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup();
        // Tearing the splash down leaves the message list as the only live screen.
        splash.pause().stop().destroy();
        return messages;
    }

    protected long requestsTo(String path) {
        // This is a prefix match: "messages?after" counts only polls, while "messages" counts the
        // first load and the polls together.
        return requests.stream().filter(request -> request.startsWith(path)).count();
    }

    /** The event records that the app has queued for the backend. */
    protected static String events() {
        // Returns "[]" when nothing is queued, so tests can compare against that literal.
        return App.instance().getSharedPreferences("events", 0).getString("records", "[]");
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Runs work that is already posted before the first check, so a condition that already
        // holds returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives server threads time to reply before the looper is run again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the requests under way time to be answered and runs the answers. */
    protected static void settle() throws InterruptedException {
        // Waits a fixed time rather than for a condition; callers use it before asserting that
        // something did not happen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

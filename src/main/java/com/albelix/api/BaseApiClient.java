/*
 * Sends one HTTP request to the URL formed from the api_base_url string resource plus path, reads
 * the answer as JSON and passes it through the overridable parse. Failures of any step become an
 * MFResponseError. The listener then gets either the parsed value or that error. Subclasses change
 * only parse, and what it returns is handed to the listener as its T. fire() runs the request on a
 * new thread, while the AppSync providers call run() on their own executor thread.
 */
package com.albelix.api;

import android.os.Handler;
import android.os.Looper;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One request to the club's backend: a GET of the path, or a POST of the body when there is one.
 * It runs off the main thread and answers the listener on the main thread.
 */
public class BaseApiClient implements Runnable {

    /**
     * Both callbacks run on the main looper, after the request has finished.
     */
    public interface Listener<T> {
        void onSuccessResponse(BaseApiClient baseApiClient, T response);

        void onErrorResponse(BaseApiClient baseApiClient, MFResponseError error);
    }

    private final String path;
    private final String body;
    /**
     * Raw type, so run() hands whatever parse returns to the listener unchecked; each subclass
     * must return the listener's T.
     */
    private final Listener listener;

    public BaseApiClient(String path, String body, Listener<?> listener) {
        this.path = path;
        this.body = body;
        this.listener = listener;
    }

    /** Turns the parsed JSON into the listener's answer, on the request's thread. */
    protected Object parse(Object json) throws JSONException {
        return json;
    }

    /**
     * Each call starts a fresh thread, so one client fired twice sends the request twice.
     */
    public void fire() {
        new Thread(this).start();
    }

    /** The request itself, on the calling thread; the answer goes to the main thread. */
    @Override
    public void run() {
        // Stays 0 when the failure comes before any status line, so the error then carries status
        // 0.
        int status = 0;
        Object answer;
        try {
            URL url = new URL(App.instance().getString(R.string.api_base_url) + path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A null body keeps the default GET; any body, even an empty string, makes a JSON
            // POST.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = connection.getResponseCode();
            // Any 4xx or 5xx answer becomes an error without its body being read.
            if (status >= 400) {
                answer = new MFResponseError(status, connection.getResponseMessage());
            } else {
                String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // nextValue gives a JSONObject, JSONArray, String, number, Boolean or
                // JSONObject.NULL; subclasses cast it, and a wrong shape throws
                // ClassCastException, caught below.
                answer = parse(new JSONTokener(text).nextValue());
            }
        } catch (IOException | JSONException | ClassCastException e) {
            // The status is kept when one came, so a 200 answer with malformed JSON yields an
            // error with status 200.
            answer = new MFResponseError(status, e.toString());
        }
        final Object response = answer;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Errors travel in the same variable as results, so the type alone decides which
            // callback runs.
            if (response instanceof MFResponseError) {
                listener.onErrorResponse(this, (MFResponseError) response);
            } else {
                listener.onSuccessResponse(this, response);
            }
        });
    }
}

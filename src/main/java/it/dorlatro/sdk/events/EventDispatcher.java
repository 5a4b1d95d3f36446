package it.dorlatro.sdk.events;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.ixvatro.sqmk.android.lib.api.ApiRequest;

/**
 * Queues events as JSON objects and hands them on in processQueue, which posts them to the events
 * path of the server the settings name (the one the platform library talks to).
 */
public final class EventDispatcher {
    private static final String LOG_TAG = "it.dorlatro.sdk";

    /** Path of the events endpoint on that server; the stand-in server records what reaches it. */
    public static final String PATH = "/events";

    private static final List<JSONObject> queue = new ArrayList<JSONObject>();

    public static void sendEvent(String name) {
        sendEvent(name, null);
    }

    public static void sendEvent(int id) {
        sendEvent(id, null);
    }

    public static void sendEvent(Event event) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", event.name);
            json.put("price", event.price);
            json.put("currency", event.currency);
        } catch (JSONException e) {
        }
        enqueue(json);
    }

    /**
     * parameters may be null. Its entries are added beside the name, e.g. "parameters" holding a
     * JSON string.
     */
    public static void sendEvent(String name, Map parameters) {
        JSONObject json = parameters == null ? new JSONObject() : new JSONObject(parameters);
        try {
            json.put("name", name);
        } catch (JSONException e) {
        }
        enqueue(json);
    }

    public static void sendEvent(int id, Map parameters) {
        JSONObject json = parameters == null ? new JSONObject() : new JSONObject(parameters);
        try {
            json.put("id", id);
        } catch (JSONException e) {
        }
        enqueue(json);
    }

    private static synchronized void enqueue(JSONObject json) {
        queue.add(json);
    }

    /**
     * Start paths pass true and plain sends false; either way every queued event is posted, as one
     * JSON array. It runs on EventSender's thread, so it may wait for the server. The queue is
     * cleared either way: events whose post fails are logged and dropped.
     */
    public static synchronized void processQueue(boolean sessionStart) {
        if (queue.isEmpty()) {
            return;
        }
        JSONArray events = new JSONArray(queue);
        queue.clear();
        try {
            // ApiRequest.init has set the server's scheme and host:port from the settings.
            HttpURLConnection connection = (HttpURLConnection) new URL(ApiRequest.getApiUrl() + PATH).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(events.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, "events refused (" + code + "): " + events);
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "events not sent: " + events, e);
        }
    }
}

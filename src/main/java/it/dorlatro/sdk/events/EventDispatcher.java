package it.dorlatro.sdk.events;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues events as JSON objects and hands them on in processQueue. Nothing in the tree names an
 * endpoint, so for now the queue is drained to the log.
 */
public final class EventDispatcher {
    private static final String LOG_TAG = "it.dorlatro.sdk";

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
     * Start paths pass true and plain sends false; either way every queued event is handed on.
     */
    public static synchronized void processQueue(boolean sessionStart) {
        for (JSONObject json : queue) {
            Log.i(LOG_TAG, json.toString());
        }
        queue.clear();
    }
}

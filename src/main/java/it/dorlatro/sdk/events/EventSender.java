/*
 * Sends events on a thread, choosing what to send from a mode number fixed at construction. The
 * start modes (1 and 4) send start_event, mark the shared EventState as started, then call
 * processQueue(true). The other modes send their event only once that start has happened, then
 * call processQueue(false).
 */
package it.dorlatro.sdk.events;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run reads only fields set before the thread starts, and each instance performs one send per run.
 */
public final class EventSender extends Thread {
    private int eventId = 0;
    private String eventName = null;
    private Event event = null;
    private Intent intent = null;
    /**
     * Selects the branch in run: 1 sends a plain start, 3 sends an Event object, and 5 sends a
     * named event with parameters; 0 or any other value does nothing.
     */
    private int mode = 0;
    private Map parameters = null;

    public EventSender() {
        this.mode = 1;
    }

    public EventSender(Event event) {
        this.mode = 3;
        this.event = event;
    }

    /** An event by name with parameters (mode 5). */
    public EventSender(String eventName, Map parameters) {
        this.mode = 5;
        this.eventName = eventName;
        this.parameters = parameters;
    }

    public void run() {
        switch (this.mode) {
            case 1:
                EventDispatcher.sendEvent("start_event");
                EventState.markStarted();
                EventDispatcher.processQueue(true);
                return;
            case 2:
                // Before any start mode has marked EventState started, the event is dropped by
                // returning, not kept for later.
                if (EventState.isStarted()) {
                    // An id of 0 means no id, so a non-zero eventId takes priority over eventName.
                    if (this.eventId != 0) {
                        EventDispatcher.sendEvent(this.eventId);
                        EventDispatcher.processQueue(false);
                        return;
                    } else if (this.eventName != null) {
                        EventDispatcher.sendEvent(this.eventName);
                        EventDispatcher.processQueue(false);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 3:
                if (EventState.isStarted() && this.event != null) {
                    EventDispatcher.sendEvent(this.event);
                    EventDispatcher.processQueue(false);
                    return;
                }
                return;
            case 4:
                String url = this.intent.getData().toString();
                Map params2 = new HashMap();
                if (!(url == null || url.length() <= 0)) {
                    JSONObject params_json2 = new JSONObject();
                    try {
                        params_json2.put("url_scheme", url);
                        params2.put("parameters", params_json2.toString());
                    } catch (JSONException e2) {
                    }
                }
                EventDispatcher.sendEvent("start_event", params2);
                // As in mode 1, started is marked only after start_event has been sent.
                EventState.markStarted();
                EventDispatcher.processQueue(true);
                return;
            case 5:
                // Mode 5 also needs a non-empty parameter map; a null or empty map drops the
                // event.
                if (EventState.isStarted() && this.parameters != null && !this.parameters.isEmpty()) {
                    if (this.eventId != 0) {
                        EventDispatcher.sendEvent(this.eventId, this.parameters);
                        EventDispatcher.processQueue(false);
                        return;
                    } else if (this.eventName != null) {
                        EventDispatcher.sendEvent(this.eventName, this.parameters);
                        EventDispatcher.processQueue(false);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }
}

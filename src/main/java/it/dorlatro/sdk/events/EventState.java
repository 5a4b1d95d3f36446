package it.dorlatro.sdk.events;

/**
 * Whether the session has been started (EventSender modes 1 and 4). Events other than the start
 * are dropped before that.
 */
public final class EventState {
    private static volatile boolean started = false;

    public static void markStarted() {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }
}

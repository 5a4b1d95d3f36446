package com.valvirio.android_googleplay.field;

/**
 * Static helpers between the engine and the game's server requests.
 */
public final class ServerUtil {

    /**
     * The login dialog (2) has closed. Its listeners read the name and password and hand neither
     * on, so nothing is kept from it; the engine has already cleared its pending flag.
     */
    public static void onDialogClosed() {
    }
}

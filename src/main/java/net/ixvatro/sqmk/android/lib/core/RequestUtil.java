/*
 * Static readers for a RequestHolder's result code and error message; a missing holder or request
 * yields code 9 and the connection-failed message instead.
 */
package net.ixvatro.sqmk.android.lib.core;

import net.ixvatro.sqmk.android.lib.messages.MessageStrings;

public class RequestUtil {

    public static int getResultCode(RequestHolder requestHolder) {
        if (requestHolder == null || requestHolder.request == null) {
            return 9;
        }
        return requestHolder.request.status;
    }

    public static String getErrorMessage(RequestHolder requestHolder) {
        if (requestHolder == null || requestHolder.request == null) {
            return MessageStrings.getConnectionFailedMessage();
        }
        return requestHolder.request.errorMessage;
    }
}

/*
 * Pairs an ApiRequest with the class it was registered as and the RequestUtil that produced it.
 * getRequestAs hands the request back only to a caller asking for exactly that class, and execute
 * runs the request so that every failure surfaces as ApiException.
 */
package net.ixvatro.sqmk.android.lib.core;

import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.api.ApiRequest;


public final class RequestHolder {

    private Class requestType;
    final RequestUtil owner;
    ApiRequest request;

    public RequestHolder(RequestUtil requestUtil, ApiRequest apirequest, Class class1) {
        owner = requestUtil;
        request = apirequest;
        requestType = class1;
    }

    public final ApiRequest getRequestAs(Class class1) {
        // The match is exact class equality, so asking for a superclass or subclass returns null.
        if(requestType.equals(class1)) {
            return request;
        } else {
            return null;
        }
    }

    public final void execute()
        throws ApiException
    {
        try {
            request.execute();
        }
        catch(ApiException apiexception) {
            throw apiexception;
        }
        catch(Exception exception) {
            // Other exceptions are wrapped in an ApiException, with the original kept as its
            // cause.
            ApiException apiexception1 = new ApiException(null);
            apiexception1.initCause(exception);
            throw apiexception1;
        }
    }
}

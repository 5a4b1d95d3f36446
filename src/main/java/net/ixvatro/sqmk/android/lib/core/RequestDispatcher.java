/*
 * Adapts the item-list and detail-list load callbacks into a single RequestCallback. Each onLoaded
 * wraps the request in a RequestHolder tagged with its class, so callers can recover it through
 * getRequestAs, and forwards it with the request's requestException. onError is therefore called
 * for every load, not only for failures.
 */
package net.ixvatro.sqmk.android.lib.core;

import net.ixvatro.sqmk.android.lib.api.DetailListCallback;
import net.ixvatro.sqmk.android.lib.api.DetailListRequest;
import net.ixvatro.sqmk.android.lib.api.ItemListCallback;
import net.ixvatro.sqmk.android.lib.api.ItemListRequest;


public final class RequestDispatcher extends RequestUtil
    implements ItemListCallback, DetailListCallback {

    public RequestCallback listener;

    @Override
    public final void onLoaded(final ItemListRequest requestHolder) {
        notifyListener(new RequestHolder(this, requestHolder, ItemListRequest.class), requestHolder.requestException);
    }

    @Override
    public final void onLoaded(final DetailListRequest requestHolder) {

        notifyListener(new RequestHolder(this, requestHolder, DetailListRequest.class), requestHolder.requestException);
    }

    public final void notifyListener(RequestHolder requestHolder, Exception ex) {
        if(listener != null) {
            RequestCallback listener = this.listener;
            listener.onError(requestHolder, ex);
        }
    }
}

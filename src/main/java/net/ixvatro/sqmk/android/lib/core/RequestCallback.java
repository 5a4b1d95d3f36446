/*
 * Receives each finished list request from RequestDispatcher, together with that request's stored
 * exception.
 */
package net.ixvatro.sqmk.android.lib.core;

public interface RequestCallback
{
    void onError(final RequestHolder requestHolder, final Exception ex);
}

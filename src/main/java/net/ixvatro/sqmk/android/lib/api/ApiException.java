/*
 * Checked exception that ApiRequest.execute throws, wrapping a request-building failure.
 */
package net.ixvatro.sqmk.android.lib.api;

/**
 * API での例外
 */
public final class ApiException extends Exception {
    private ApiRequest owner;
    public ApiException(ApiRequest owner) {
        this.owner = owner;
    }
}

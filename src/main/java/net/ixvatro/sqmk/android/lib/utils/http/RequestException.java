/*
 * Checked exception with no state of its own; RequestThread sets the real failure as its cause.
 */
package net.ixvatro.sqmk.android.lib.utils.http;

public final class RequestException extends Exception {
}

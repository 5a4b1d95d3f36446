/*
 * Checked exception type that declares no fields or constructors of its own.
 */
package com.brimeza;

public final class GzipFormatException extends Exception {
}

package com.google.android.gms.internal;

/**
 * Stand-in for a Play services internal type (obfuscated name), used only as the type of an
 * ImageManager field. Nothing calls it.
 */
public final class ag {
}

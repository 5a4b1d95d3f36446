package com.google.android.gms.common.images;

/**
 * Stand-in for a Play services helper type of ImageManager (obfuscated name), used only as the
 * type of one of its fields. Nothing calls it.
 */
final class b_2 {
}

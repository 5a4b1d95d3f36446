package com.google.android.vending.a;

/**
 * Stand-in for the licence library's policy type (obfuscated name in the product). Nothing in the
 * tree calls its members; there is no licence server, so no policy could allow access.
 */
public interface w {
}

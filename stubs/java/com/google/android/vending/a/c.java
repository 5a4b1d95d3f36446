package com.google.android.vending.a;

/**
 * Stand-in for the licence library's obfuscator type (obfuscated name in the product). Nothing in
 * the tree calls its members.
 */
public interface c {
}

/*
 * Holds only state and no methods: static members shared by every instance, plus a per-instance
 * context, handler, executor and three maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.ag;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object a = new Object();
    static HashSet b = new HashSet<>();
    Context c;
    Handler d;
    ExecutorService e;
    ag g;
    b_2 f;
    /**
     * These maps are raw types, so their keys and values go unchecked at compile time.
     */
    Map h;
    Map i;
    Map j;
}

/*
 * An image decoded from bytes like any ImageBase. It also wraps that same bitmap in a NinePatch
 * built from the chunk bytes, which getNinePatch returns instead of null.
 */
package com.a.game;

import android.graphics.NinePatch;

public final class NinePatchImage extends ImageBase implements ImageProvider {

    /** 9patch化された画像 */
    private NinePatch ninePatch;

    public NinePatchImage(byte[] src, int length, byte[] chunk) {
        super(src, length);
        this.ninePatch = new NinePatch(this.bitmap, chunk, null);
    }

    @Override
	public final ImageBase getImage() {
        return this;
    }

    @Override
	public final NinePatch getNinePatch() {
        return this.ninePatch;
    }

}

/*
 * An image that owns its bitmap, either blank or decoded from bytes, and hands out itself as the
 * image.
 */
package com.a.game;

public final class BitmapImage extends ImageBase implements ImageProvider {

    public BitmapImage() {
        super(800, 480);
    }

    public BitmapImage(byte[] src, int length) {
        super(src, length);
    }

    @Override
	public final ImageBase getImage() {
        return this;
    }

}

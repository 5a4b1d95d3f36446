/*
 * The base for images that own a bitmap with density 0 and an alpha of 255. The bitmap is either
 * created blank at 800×480 in RGB_565 or decoded from a byte array using one shared options
 * object. Subclasses may supply a nine-patch.
 */
package com.a.game;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;

public abstract class ImageBase {

    private static BitmapFactory.Options decodeOptions;

    static {
        ImageBase.decodeOptions = new BitmapFactory.Options();
    }

    public static ImageBase createImage() {
        return new BitmapImage();
    }

    /** アルファ値 */
    public int alpha;

    /** ビットマップオブジェクト */
    public Bitmap bitmap;

    protected ImageBase(int width, int height) {
        this.bitmap = Bitmap.createBitmap(800, 480,
                Bitmap.Config.RGB_565);
        this.bitmap.setDensity(0);
        this.alpha = 255;
    }

    protected ImageBase(byte[] src, int length) {
        // decodeOptions is static, so its fields are set again before every decode.
        ImageBase.decodeOptions.inInputShareable = false;
        ImageBase.decodeOptions.inPurgeable = false;
        ImageBase.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        // If the bytes cannot be decoded, decodeByteArray returns null and the next line throws
        // NullPointerException.
        this.bitmap = BitmapFactory.decodeByteArray(src, 0, length,
                ImageBase.decodeOptions);
        this.bitmap.setDensity(0);
        this.alpha = 255;
    }

    /**
     * Returns null by default; NinePatchImage overrides this.
     */
    public NinePatch getNinePatch() {
        return null;
    }

}

/*
 * Wraps one ImageBase texture with an alpha, built empty, from encoded bytes, or through
 * NinePatchImage with a second byte array, and can recycle the bitmap.
 */
package app.game;

import com.a.game.BitmapImage;
import com.a.game.ImageBase;
import com.a.game.NinePatchImage;

public final class Sprite {

    /**
     * Package-private and read by Painter; copied from defaultAlpha at creation, so changing
     * defaultAlpha affects only later sprites.
     */
    int alpha;
    public static int defaultAlpha = 255;
    public ImageBase texture;

    private Sprite() {
        ImageBase img = ImageBase.createImage();
        this.texture = img;
        this.alpha = defaultAlpha;
    }

    public static Sprite create() {
        return new Sprite();
    }

    private Sprite(byte[] data) {
        ImageBase img = new BitmapImage(data, data.length).getImage();
        this.texture = img;
        this.alpha = defaultAlpha;
    }

    public static Sprite decode(byte[] data) {
        return new Sprite(data);
    }

    private Sprite(byte[] data, byte[] palette) {
        ImageBase img = new NinePatchImage(data, data.length, palette).getImage();
        this.texture = img;
        this.alpha = defaultAlpha;
    }

    public static Sprite createWithPalette(byte[] data, byte[] palette) {
        return new Sprite(data, palette);
    }

    public final void recycle() {
        if (this.texture != null) {
            ImageBase img = this.texture;
            // A second call finds the bitmap null and does nothing.
            if (img.bitmap != null && !img.bitmap.isRecycled()) {
                img.bitmap.recycle();
            }
            img.bitmap = null;
        }
    }

    /**
     * Replaces the PLTE chunk of PNG data with the given palette, fixes its CRC and decodes the result.
     * Returns null if the data has no PLTE chunk before IEND.
     */
    public static Sprite decodeWithPalette(byte[] data, byte[] palette) {
        byte[] paletteData = palette;
        // The caller's array is edited in place, so it holds the new palette and CRC afterwards.
        byte[] rawData = data;
        // Chunks start after the 8-byte signature; each is a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC.
        int offset = 0 + 8;
        while (true) {
            int length = (((rawData[offset + 0] & 0xFF) << 24) | (((rawData[offset + 1] & 0xFF) << 16)) |
                    (((rawData[offset + 2] & 0xFF) << 8)) | ((int) (rawData[offset + 3] & 0xFF)));
            offset += 4;

            if (rawData[offset + 0] == 80 && rawData[offset + 1] == 76 && rawData[offset + 2] == 84
                    && rawData[offset + 3] == 69) {
                offset += 4;
                int count = offset;
                int chunkLength = length;
                // Only as many whole entries as both sides hold are replaced: a 48-byte chunk and
                // a 30-byte palette overwrite the first 10 entries and keep the last 6.
                length /= 3;
                if (length > paletteData.length / 3) {
                    length = paletteData.length / 3;
                }

                int paletteIndex = 0;
                while (count < offset + (length * 3)) {
                    int n = count + 0;
                    int n2 = paletteIndex + 0;
                    rawData[n + 0] = paletteData[n2 + 0];
                    rawData[n + 1] = paletteData[n2 + 1];
                    rawData[n + 2] = paletteData[n2 + 2];
                    count += 3;
                    paletteIndex += 3;
                }

                // The CRC covers the type and the whole chunk data.
                long crc = ByteUtils.crc32(rawData, offset - 4, 4 + chunkLength);
                // The CRC sits right after the chunk data, at offset + chunkLength.
                int n3 = offset + chunkLength;
                rawData[n3 + 0] = (byte) (255 & (crc >> 24));
                rawData[n3 + 1] = (byte) (255 & (crc >> 16));
                rawData[n3 + 2] = (byte) (255 & (crc >> 8));
                rawData[n3 + 3] = (byte) (255 & (crc >> 0));
                return new Sprite(rawData);
            }
            if (rawData[offset + 0] == 73 && rawData[offset + 1] == 69 && rawData[offset + 2] == 78
                    && rawData[offset + 3] == 68) {
                return null;
            }

            // Skips the type, the data and the CRC; data with neither chunk runs off the array and
            // throws ArrayIndexOutOfBoundsException.
            offset += 4;
            offset += length + 4;
        }
    }
}

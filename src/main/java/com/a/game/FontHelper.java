/*
 * Holds the Paint used for text: 24 px, monospace, antialiased. A single instance is created when
 * the class loads and is shared through getInstance. createForMode builds separate instances whose
 * size depends on the mode bits. The measuring methods read that Paint. measureWidth estimates
 * layout width from the Shift_JIS byte count rather than real glyph widths.
 */
package com.a.game;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.UnsupportedEncodingException;

public final class FontHelper {

    /** 共有インスタンス */
    private static FontHelper instance;

    static {
        // Every Renderer takes this instance, so all of them draw with the same Paint.
        instance = new FontHelper();
    }

    /** 描画に使用するフォント */
    public Paint paint;

    /** コンストラクタ */
    protected FontHelper() {
        this.paint = new Paint();
        this.paint.setTextSize(24.0f);
        this.paint.setTypeface(Typeface.MONOSPACE);
        this.paint.setAntiAlias(true);
    }

    /**
     * 共有インスタンスを返す。
     *
     * @return インスタンス
     */
    public static FontHelper getInstance() {
        return FontHelper.instance;
    }

    /**
     * 指定したモードに従ってフォントを生成して返す。
     *
     * @param mode 特殊モード
     * @return インスタンス
     */
    public static FontHelper createForMode(int mode) {
        FontHelper helper = new FontHelper();

        // Only bits 8–15 of mode count. For example, 0x0112 masks to 0x0100 and gives 22 px, while
        // every other value gives 24 px.
        switch (mode & 0x0000ff00) {
            case 0x00000300:
                helper.paint.setTextSize(24.0f);
                break;
            case 0x00000200:
                helper.paint.setTextSize(24.0f);
                break;
            case 0x00000100:
                helper.paint.setTextSize(22.0f);
                break;
            default:
                helper.paint.setTextSize(24.0f);
                break;
        }

        return helper;
    }

    /**
     * 指定した文字列の描画サイズを返す。
     *
     * @param text 文字列
     * @return 描画サイズ
     */
    public final int measureWidth(String text) {
        // Each Shift_JIS byte is counted as half the text size. At 24 px, "AB" (2 bytes) measures
        // 24 and two kanji (4 bytes) measure 48. If the charset is missing the result is 0.
        int width = (int) (this.paint.getTextSize() / 2);
        int length;
        try {
            length = text.getBytes("sjis").length;
        } catch (UnsupportedEncodingException uee) {
            return 0;
        }
        return width * length;
    }

    /**
     * 文字サイズを返す。
     *
     * @return 文字サイズ
     */
    public final int getTextSize() {
        return (int) this.paint.getTextSize();
    }

    /**
     * 行上端の座標を返す。
     *
     * @return 座標
     */
    public final int getAscent() {
        // Paint.ascent is negative because it lies above the baseline; the cast truncates toward
        // zero.
        return (int) this.paint.ascent();
    }

    /**
     * 行底面の座標を返す。
     *
     * @return 座標
     */
    public final int getDescent() {
        return (int) this.paint.descent();
    }

}

/*
 * Lets a Renderer pick how fillRect blends with what is already drawn. Code 1 selects a screen
 * transfer mode and code 2 a multiply mode. Both modes are built once in the constructor and
 * reused on every call. Any other code clears the mode, which gives normal drawing.
 */
package com.a.b.render;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.a.game.Renderer;

public final class BlendRenderer extends Renderer {

    /** スクリーンブレンドモード */
    private PorterDuffXfermode screenMode;

    /** 乗算ブレンドモード */
    private PorterDuffXfermode multiplyMode;

    public BlendRenderer() {
        super();

        screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
        multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
    }

    /**
     * ブレンドモードを設定する。
     *
     * @param blendMode ブレンドモード
     * @param alpha     アルファ値
     */
    public final void setBlendMode(int blendMode, int alpha) {
        this.xfermode = null;
        if (blendMode == 0x1) {
            this.xfermode = screenMode;
        }

        if (blendMode == 0x2) {
            this.xfermode = multiplyMode;
        }

        // The code, alpha and a clipMode of 0 are stored on every call, whichever branch chose the
        // transfer mode.
        this.blendMode = blendMode;
        this.alpha = alpha;
        this.clipMode = 0;
    }

}

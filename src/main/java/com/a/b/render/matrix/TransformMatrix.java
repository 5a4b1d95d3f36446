/*
 * A plain Matrix subclass with no added behaviour; Renderer keeps its flip and rotation transforms
 * in it.
 */
package com.a.b.render.matrix;

import android.graphics.Matrix;

/**
 * 変換行列を管理する。<br>
 * （android.graphics.Matrixのサブクラス）
 *
 * @see android.graphics.Canvas
 */
public final class TransformMatrix extends Matrix {

    /** コンストラクタ */
    public TransformMatrix() {
        super();
    }

}

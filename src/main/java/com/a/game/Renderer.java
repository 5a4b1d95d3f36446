/*
 * Draws onto a Canvas, which callers must assign to canvas before any drawing call because the
 * constructor leaves it null. fillRect applies the transfer mode and color filter held in fields
 * that subclasses such as BlendRenderer set. drawText places each character in a half-width or
 * full-width cell sized from the shared FontHelper. applyFlip turns a modifier code into a
 * transform matrix plus three flags. clipCell and clipPath each save the canvas and count the
 * save, and restore pops exactly that many; clipPath uses the static path built by resetPath and
 * addPathPoint.
 */
package com.a.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.Xfermode;

import com.a.b.render.matrix.TransformMatrix;

public class Renderer {

    /**
     * 不透明なARGB値を組み立てる。
     *
     * @param red   赤色
     * @param green 緑色
     * @param blue  青色
     * @return rgb値
     */
    public static int rgb(int red, int green, int blue) {
        // Components are not masked, so each must be 0–255 or it spills into the neighbouring
        // byte. For example, rgb(255, 128, 0) gives 0xFFFF8000.
        return (0xff << 24) | (red << 16) | (green << 8) | (blue << 0);
    }

    /**
     * 透明度付きのARGB値を組み立てる。
     *
     * @param red   赤色
     * @param green 緑色
     * @param blue  青色
     * @param alpha アルファ値
     * @return argb値
     */
    public static int argb(int red, int green, int blue, int alpha) {
        // An alpha above 127 sets the sign bit, so argb(0, 0, 255, 255) is 0xFF0000FF, which is
        // -16776961 as an int.
        return (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
    }

    /** 表示対象のグラフィック。 */
    public Canvas canvas;

    /** 表示対象のビットマップ。 */
    public Bitmap bitmap;

    public Paint paint;

    /** 描画に使用するフォント。 */
    public FontHelper font;

    /** 表示対象の変換行列。 */
    public TransformMatrix transform;

    /** テンポラリの変換行列。 */
    private TransformMatrix tempTransform;

    /**
     * flipH, flipV and rotated90 are set by applyFlip together with transform; each call clears
     * all three first.
     */
    public boolean flipH;

    public boolean flipV;

    public boolean rotated90;

    /**
     * クリッピングを行うごとにインクリメントする。
     * restoreでsaveCountをもとにrestoreToCountする。
     */
    public int saveCount;

    public static Rect clipRectA = new Rect();

    public static Rect clipRectB = new Rect();

    public static RectF clipRectF = new RectF();

    /** drawTextで利用する文字幅のバッファ。 */
    private static float[] charWidths = new float[256];

    /**
     * A one-char buffer that drawText reuses to build each glyph string. It is static, so every
     * Renderer shares it.
     */
    private static char[] charBuffer = new char[1];

    private static Path path = new Path();

    /**
     * Counts the points added since the last resetPath; while it is 0, the next addPathPoint
     * starts a new contour with moveTo.
     */
    private static int pathPointCount = 0;

    public Matrix baseMatrix;

    public Matrix scratchMatrix;

    public Matrix drawMatrix;

    public int offsetX;

    public int offsetY;

    public float scaleX;

    public float scaleY;

    public Matrix transformMatrix;

    public Xfermode xfermode;

    /** Paintに設定するカラーフィルタ。 */
    public ColorMatrixColorFilter colorFilter;

    /** ブレンドモード。 */
    public int blendMode;

    public int alpha;

    public int clipMode;

    /** コンストラクタ */
    public Renderer() {
        // 初期化
        this.paint = new Paint();
        // Every renderer gets the same FontHelper and therefore the same Paint. drawText changes
        // its text scale and resets it to 1 on entry.
        this.font = FontHelper.getInstance();
        this.transform = new TransformMatrix();
        this.tempTransform = new TransformMatrix();
        this.flipH = false;
        this.flipV = false;
        this.rotated90 = false;
        this.saveCount = 0;
        this.baseMatrix = new Matrix();
        this.scratchMatrix = new Matrix();
        this.drawMatrix = new Matrix();
        this.offsetX = 0;
        this.offsetY = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.transformMatrix = new Matrix();
        this.xfermode = null;
        this.colorFilter = null;
        this.blendMode = 0;
        this.alpha = 255;
        this.clipMode = 0;
    }

    public static void begin() {
    }

    /**
     * クリッピングパスに点を追加する。
     *
     * @param x X 座標
     * @param y Y 座標
     */
    public static void addPathPoint(int x, int y) {
        // Points (0,0), (10,0), (10,10) give one moveTo followed by two lineTo. The shape is not
        // closed here; clipping uses the filled area it encloses.
        if (pathPointCount == 0) {
            Renderer.path.moveTo(x, y);
        } else {
            Renderer.path.lineTo(x, y);
        }

        ++pathPointCount;
    }

    public static void end() {
    }

    /** 現在のクリッピングパス情報をリセットする。 */
    public static void resetPath() {
        Renderer.path.reset();
        Renderer.pathPointCount = 0;
    }

    /** saveCountをもとにキャンバスの状態を戻す。 */
    public final void restore() {
        if (this.saveCount > 0) {
            // Example: a save count of 1 becomes 3 after two clip calls, and restoreToCount(3 - 2)
            // returns to 1, undoing only those clips. Any saves made elsewhere after them are
            // popped as well.
            this.canvas.restoreToCount(this.canvas.getSaveCount() - this.saveCount);
        }

        this.saveCount = 0;
    }

    /**
     * 渡された修飾子に従い、描画の前処理をセットアップする。
     *
     * @param modifier 描画する変換
     */
    public final void applyFlip(int modifier) {
        // All flags are cleared first, so each case sets only the ones it needs. An unknown
        // modifier leaves transform unchanged with all three flags false.
        this.flipH = false;
        this.flipV = false;
        this.rotated90 = false;

        switch (modifier) {
            case 0:
                this.transform.reset();
                break;
            case 1:
                this.transform.setScale(-1, 1);
                this.flipH = true;
                break;
            case 2:
                this.transform.setScale(1, -1);
                this.flipV = true;
                break;
            case 3:
                // A 180° rotation is the same as mirroring both axes, which is why both flip flags
                // are set.
                this.transform.setRotate(180);
                this.flipH = true;
                this.flipV = true;
                break;
            case 4:
                this.transform.setRotate(270);
                this.flipV = true;
                this.rotated90 = true;
                break;
            case 5:
                this.transform.setRotate(90);
                this.flipH = true;
                this.rotated90 = true;
                break;
            case 6:
                // preConcat makes transform equal scale × rotate, so points are rotated 90° first
                // and then mirrored in x. This case leaves all three flags false.
                this.tempTransform.setRotate(90);
                this.transform.setScale(-1, 1);
                this.transform.preConcat(this.tempTransform);
                break;
            case 7:
                // This is the same composition with a y mirror, but here all three flags are set.
                this.tempTransform.setRotate(90);
                this.transform.setScale(1, -1);
                this.transform.preConcat(this.tempTransform);
                this.flipH = true;
                this.flipV = true;
                this.rotated90 = true;
                break;
        }
    }

    /**
     * 塗りつぶし処理を行う。
     *
     * @param x 始点のX座標
     * @param y 始点のY座標
     * @param w X方向の大きさ
     * @param h Y方向の大きさ
     */
    public final void fillRect(int x, int y, int w, int h) {
        this.paint.setStyle(Paint.Style.FILL);
        // Either field may be null, which clears any mode or filter that an earlier call left on
        // paint.
        this.paint.setXfermode(this.xfermode);
        this.paint.setColorFilter(this.colorFilter);
        // w and h are extents, so the right and bottom edges are x + w and y + h. The colour is
        // whatever paint currently holds.
        this.canvas.drawRect(x, y, x + w, y + h, this.paint);
    }

    /**
     * 文字列を描画する。
     *
     * @param text 描画する文字列
     * @param x    左上x座標
     * @param y    左上y座標
     */
    public final void drawText(String text, int x, int y) {
        int textLength = text.length();

        Paint paint = this.font.paint;
        paint.setTextScaleX(1.0f);
        // Fills charWidths with one measured width per char at scale 1. The array has 256 entries,
        // so longer text does not fit.
        paint.getTextWidths(text, charWidths);

        int fontSize = (int) paint.getTextSize();
        int halfFontSize = fontSize / 2;

        for (int i = 0; i < textLength; ++i) {
            float textScaleX = 1.0f;
            int offsetY = 0;
            // These defaults describe a full-width cell: advance by fontSize with no vertical
            // shift.
            int offsetX = fontSize;

            charBuffer[0] = text.charAt(i);

            // Line breaks are skipped without advancing x; this method never starts a new line.
            if (charBuffer[0] == '\n' || charBuffer[0] == '\r') {
                continue;
            }

            // Chars below U+0100 are scaled to fill half a cell. Example: at fontSize 24 with a
            // measured width of 14.4, textScaleX is 12 / 14.4 ≈ 0.83 and x advances 12.
            if ((charBuffer[0] & 0xff00) == 0) {
                textScaleX = (float) halfFontSize / charWidths[i];
                offsetX = halfFontSize;
            } else {
                // The full-width asterisk is replaced by an ASCII '*' drawn at size 32 in serif.
                // It sits 4 px right and fontSize / 3 + 2 px lower, which is 10 px at size 24.
                // Size and typeface are restored before x advances by one full cell.
                if (charBuffer[0] == '＊') {
                    offsetY = fontSize / 3;

                    Typeface backupTypeface = paint.getTypeface();

                    paint.setTextSize(32.0f);
                    paint.setTypeface(Typeface.SERIF);
                    paint.setTextScaleX(1.0f);
                    this.canvas.drawText("*", x + 4, y + offsetY + 2, paint);
                    paint.setTextSize(fontSize);
                    paint.setTypeface(backupTypeface);

                    x += fontSize;
                    continue;
                } else if (charBuffer[0] >= '｡' && charBuffer[0] <= 'ﾟ') {
                    textScaleX = (float) halfFontSize / charWidths[i];
                    offsetX = halfFontSize;
                } else if (charBuffer[0] == '■') {
                    textScaleX = 1.0f;
                    offsetX = fontSize;
                } else if (charBuffer[0] == '…') {
                    // The ellipsis is stretched to fill a whole cell and raised by fontSize / 4,
                    // which is 6 px at size 24.
                    textScaleX = (float) fontSize / charWidths[i];
                    offsetY = -(fontSize / 4);
                    offsetX = fontSize;
                } else if (charBuffer[0] == '※') {
                    textScaleX = 1.0f;
                    offsetX = fontSize;
                } else if (charBuffer[0] == '↑') {
                    textScaleX = 1.0f;
                    offsetX = fontSize;
                } else if (charBuffer[0] == '↓') {
                    textScaleX = 1.0f;
                    offsetX = fontSize;
                } else if (charBuffer[0] == '○') {
                    textScaleX = 1.0f;
                    offsetX = fontSize;
                } else {
                    // Other wide chars are scaled so that their measured width fills exactly
                    // fontSize.
                    textScaleX = (float) fontSize / charWidths[i];
                    offsetX = fontSize;
                }
            }

            paint.setTextScaleX(textScaleX);
            // y is passed to Canvas.drawText as the baseline.
            this.canvas.drawText(new String(charBuffer), x, y + offsetY, paint);
            x += offsetX;
        }
    }

    /**
     * 指定した場所をマスクする。
     *
     * @param x 始点のX座標
     * @param y 始点のY座標
     */
    public final void clipCell(int x, int y) {
        ++this.saveCount;
        this.canvas.save();
        // DIFFERENCE cuts the 64×32 rectangle out of the clip, so later drawing skips that cell
        // until restore.
        this.canvas.clipRect(x, y, x + 64, y + 32, Region.Op.DIFFERENCE);
    }

    /** 現在のパス情報をもとにクリッピングを行う。 */
    public final void clipPath() {
        ++this.saveCount;
        this.canvas.save();
        // Cuts the area enclosed by the static path out of the clip; an empty path cuts nothing.
        this.canvas.clipPath(Renderer.path, Region.Op.DIFFERENCE);
    }

}

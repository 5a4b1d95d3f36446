/*
 * Draws shapes, bitmaps, nine-patches and text onto the Renderer in renderState; the drawing calls
 * other than drawNinePatch do nothing while that field is null. Anchor bits place an item relative
 * to x and y: 4 or 16 keep the left or top edge there, 8 or 32 put the right or bottom edge there,
 * 1 or 2 centre it, so the default 20 is top-left and 3 is centred. Image calls set the flip
 * through applyFlip, push the sprite alpha into the texture, draw, then reset the texture alpha to
 * 255 and the flip to 0.
 */
package app.game;

import android.graphics.NinePatch;
import android.graphics.Paint;

import com.a.game.FontHelper;
import com.a.game.ImageBase;
import com.a.game.Renderer;

public final class Painter {

    private FontHelper font;
    public Renderer renderState;

    public Painter() {
        setFont(FontHelper.getInstance());
    }

    public final void setFont(FontHelper font) {
        // A null font is ignored, so the previous font stays.
        if (font != null) {
            this.font = font;
        }
    }

    public final void setColor(int rgb) {
        if (renderState != null) {
            Renderer r = renderState;
            // The colour goes to the renderer's paint, its current font and this painter's font,
            // so later shapes and text share it.
            r.paint.setColor(rgb);
            r.font.paint.setColor(rgb);
            font.paint.setColor(rgb);
        }
    }

    public final void fillRect(int x, int y, int x2, int y2) {
        if (renderState != null) {
            // x2 and y2 are corners, so fillRect(5, 5, 5, 30) gives width 0 and height 25 and
            // becomes a 4 by 25 bar.
            int w = x2 - x;
            int h = y2 - y;
            boolean flat = false;
            if (w == 0) {
                w = 4;
                flat = true;
            }
            if (h == 0) {
                h = 4;
                flat = true;
            }
            // a zero width or height becomes a 4 pixel bar, anything else a line
            if (flat) {
                renderState.fillRect(x, y, w, h);
            } else {
                Renderer r = renderState;
                r.paint.setStyle(Paint.Style.STROKE);
                r.paint.setXfermode(r.xfermode);
                r.paint.setColorFilter(r.colorFilter);
                r.canvas.drawLine(x, y, x2, y2, r.paint);
            }
        }
    }

    public final void drawImage(Sprite img, int x, int y) {
        drawImageAligned(img, x, y, 20, 0);
    }

    public final void drawImageAligned(Sprite img, int x, int y, int anchor, int transform) {
        if (renderState != null && img != null) {
            ImageBase texture = img.texture;
            // Scaling by 255 / 255 keeps the sprite alpha; a value below 255 is written into the
            // texture for this draw and reset after it.
            int opacity = img.alpha * 255 / 255;
            int offX = 0, offY = 0;
            if ((anchor & 4) == 0) {
                if ((anchor & 8) != 0) {
                    // With anchor 8 the bitmap's right edge lands on x; a 64 wide bitmap drawn at
                    // x = 100 starts at 36.
                    offX -= texture.bitmap.getWidth();
                } else if ((anchor & 1) != 0) {
                    offX -= texture.bitmap.getWidth() / 2;
                }
            }
            if ((anchor & 16) == 0) {
                if ((anchor & 32) != 0) {
                    offY -= texture.bitmap.getHeight();
                } else if ((anchor & 2) != 0) {
                    offY -= texture.bitmap.getHeight() / 2;
                }
            }
            renderState.applyFlip(transform);
            if (opacity < 255) {
                img.texture.alpha = opacity;
            }
            renderState.applyFlip(transform);
            
            // draw the whole bitmap with the renderer's flip, transform and alpha
            Renderer r = renderState;
            int qx = x + offX;
            int qy = y + offY;
            int splitX = 0;
            int splitY = 0;
            if (r.flipH) {
                 // Under a horizontal or vertical flip the translation adds the width or height,
                 // swapped when rotated90 is set, so the flipped image covers the same box.
                 splitX = r.rotated90 ? texture.bitmap.getHeight() : texture.bitmap.getWidth();
            }
            if (r.flipV) {
                 splitY = r.rotated90 ? texture.bitmap.getWidth() : texture.bitmap.getHeight();
            }
            
            // Texture alpha and renderer alpha multiply, 128 and 128 giving 64, clamped to 0..255.
            int combinedAlpha = texture.alpha * r.alpha / 255;
            if (combinedAlpha > 255) combinedAlpha = 255;
            if (combinedAlpha < 0) combinedAlpha = 0;
            r.paint.setAlpha(combinedAlpha);
            r.paint.setXfermode(r.xfermode);
            r.paint.setColorFilter(r.colorFilter);

            // save and restore keep the translate and transform from reaching later draws.
            r.canvas.save();
            r.canvas.translate(qx + splitX, qy + splitY);
            r.canvas.concat(r.transform);
            r.canvas.drawBitmap(texture.bitmap, 0, 0, r.paint);
            r.canvas.restore();

            if (opacity < 255) {
                img.texture.alpha = 255;
            }
            renderState.applyFlip(0);
        }
    }

    public final void drawImageRegion(Sprite img, int x, int y, int srcX, int srcY, int width, int height) {
        drawImageRegionAligned(img, x, y, srcX, srcY, width, height, 20, 0);
    }

    public final void drawImageRegionAligned(Sprite img, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform) {
        drawImageRegionAlpha(img, x, y, srcX, srcY, width, height, anchor, transform, 255);
    }

    public final void drawImageRegionAlpha(Sprite img, int x, int y, int srcX, int srcY, int width, int height, int anchor, int transform,
            int opacity) {
        if (renderState != null && img != null) {
            ImageBase texture = img.texture;
            int alpha_val = img.alpha * opacity / 255;
            // An opacity of 0 draws nothing; otherwise it scales the sprite alpha, and the anchor
            // works on the region size, not the bitmap size.
            if (opacity != 0) {
                int offX = 0, offY = 0;
                if ((anchor & 4) == 0) {
                    if ((anchor & 8) != 0) {
                        offX -= width;
                    } else if ((anchor & 1) != 0) {
                        offX -= width / 2;
                    }
                }
                if ((anchor & 16) == 0) {
                    if ((anchor & 32) != 0) {
                        offY -= height;
                    } else if ((anchor & 2) != 0) {
                        offY -= height / 2;
                    }
                }
                renderState.applyFlip(transform);
                if (alpha_val < 255) {
                    img.texture.alpha = alpha_val;
                }
                
                // draw the source region with the renderer's flip, transform and alpha
                Renderer r = renderState;
                int qx = x + offX;
                int qy = y + offY;
                int qwidth = srcX;
                int qheight = srcY;

                // clipRectA picks the source region in the bitmap and clipRectB is its destination
                // at the translated origin; both are shared statics rewritten by each call.
                Renderer.clipRectA.set(qwidth, qheight, qwidth + width, qheight + height);
                Renderer.clipRectB.set(0, 0, width + 0, height + 0);
                
                int splitX = 0;
                int splitY = 0;

                if (r.flipH) {
                    splitX = r.rotated90 ? height : width;
                }
                if (r.flipV) {
                    splitY = r.rotated90 ? width : height;
                }
                
                int combinedAlpha = texture.alpha * r.alpha / 255;
                if (combinedAlpha > 255) combinedAlpha = 255;
                if (combinedAlpha < 0) combinedAlpha = 0;
                r.paint.setAlpha(combinedAlpha);
                r.paint.setXfermode(r.xfermode);
                r.paint.setColorFilter(r.colorFilter);

                r.canvas.save();
                r.canvas.translate(qx + splitX, qy + splitY);
                r.canvas.concat(r.transform);
                r.canvas.drawBitmap(texture.bitmap, Renderer.clipRectA, Renderer.clipRectB, r.paint);
                r.canvas.restore();

                if (alpha_val < 255) {
                    img.texture.alpha = 255;
                }
                renderState.applyFlip(0);
            }
        }
    }

    public final void drawText(String str, int x, int y) {
        drawTextAligned(str, x, y, 20);
    }

    public final void drawTextAligned(String str, int x, int y, int anchor) {
        if (renderState != null) {
            int offX = 0;
            // Text starts from the font's ascent; with anchor 20 the final y reduces to y +
            // textSize - descent.
            int offY = font.getAscent();

            if ((anchor & 4) == 0) {
                if ((anchor & 8) != 0) {
                    offX -= font.measureWidth(str);
                } else if ((anchor & 1) != 0) {
                    offX -= font.measureWidth(str) / 2;
                }
            }
            if ((anchor & 16) == 0) {
                if ((anchor & 32) != 0) {
                    offY -= font.getTextSize();
                } else if ((anchor & 64) != 0) {
                    offY -= font.getAscent();
                } else if ((anchor & 2) != 0) {
                    offY -= font.getTextSize() / 2;
                }
            }

            // The font is handed to the renderer on each call, since drawTextCentered puts its own
            // font there.
            renderState.font = font;
            renderState.drawText(str, x + offX, offY + y + font.getTextSize() - font.getDescent() - font.getAscent());
        }
    }

    public final void end() {
        if (renderState != null) {
            Renderer.end();
        }
    }

    public final void drawTextCentered(String text, int y, int color) {
        if (renderState != null) {
            // A new font is made on each call, so the colour set here leaves this painter's font
            // unchanged.
            FontHelper tempFont = FontHelper.createForMode(1896874240);
            tempFont.paint.setColor(color);

            int ascent = tempFont.getAscent();
            // centred horizontally on x = 400
            int dx = -tempFont.measureWidth(text) / 2;

            renderState.font = tempFont;
            // The ascent added and the ascent subtracted cancel, leaving the text at y + textSize
            // - descent.
            renderState.drawText(text, 400 + dx, ascent + y + tempFont.getTextSize() - tempFont.getDescent() - tempFont.getAscent());
        }
    }

    public final void drawRect(int x, int y, int width, int height) {
        if (renderState != null) {
            Renderer r = renderState;
            int rx = x;
            int ry = y;
            // Width and height shrink by one so the outline ends at x + width - 1 and y + height -
            // 1.
            int rw = width - 1;
            int rh = height - 1;
            r.paint.setStyle(Paint.Style.STROKE);
            r.paint.setXfermode(r.xfermode);
            r.paint.setColorFilter(r.colorFilter);
            r.canvas.drawRect(rx + 0, ry + 0, rx + rw, ry + rh, r.paint);
        }
    }

    public final void drawImageCentered(Sprite sprite, int x, int y) {
        drawImageAligned(sprite, x, y, 3, 0);
    }

    public final void drawNinePatch(Sprite sprite, int x, int y, int width, int height) {
        // The sprite alpha is copied into the texture and left there, unlike the image calls that
        // reset it.
        sprite.texture.alpha = sprite.alpha;
        // This call reads renderState directly, so it must be set beforehand.
        Renderer r = renderState;
        ImageBase src = sprite.texture;
        NinePatch ninePatch = src.getNinePatch();
        // The nine-patch is stretched over the destination rectangle from x, y, width and height.
        Renderer.clipRectB.set(x, y, x + width, y + height);
        int combinedAlpha = src.alpha * r.alpha / 255;
        if (combinedAlpha > 255) combinedAlpha = 255;
        if (combinedAlpha < 0) combinedAlpha = 0;
        r.paint.setAlpha(combinedAlpha);
        r.paint.setXfermode(r.xfermode);
        r.paint.setColorFilter(r.colorFilter);
        ninePatch.draw(r.canvas, Renderer.clipRectB, r.paint);
    }

    public final void present() {
        if (renderState != null) {
            renderState.restore();
        }
    }

    public final void setPosition(int x, int y) {
        if (renderState != null) {
            // Runs in two passes: the first reapplies the screen scale with the previous
            // translation, the second installs translation x, y and records it in offsetX and
            // offsetY.
            Renderer r = renderState;

            // scale to the screen
             float sx = GameView.getScreenRatio();
             float sy = GameView.getScreenRatio();
             r.baseMatrix.setScale(sx, sy);
             r.drawMatrix.setConcat(r.scratchMatrix, r.baseMatrix);
             r.scaleX = sx;
             r.scaleY = sy;
             // transformMatrix holds the offset in scaled pixels; a ratio of 2 with offset 10, 20
             // translates by 20, 40.
             r.transformMatrix.setTranslate(r.offsetX * r.scaleX, r.offsetY * r.scaleY);
             r.canvas.setMatrix(r.drawMatrix);

             // translate by the given offset
             r.scratchMatrix.setTranslate(x, y);
             r.drawMatrix.setConcat(r.scratchMatrix, r.baseMatrix);
             r.offsetX = x;
             r.offsetY = y;
             r.transformMatrix.setTranslate(r.offsetX * r.scaleX, r.offsetY * r.scaleY);
             r.canvas.setMatrix(r.drawMatrix);
        }
    }

    public final void fillRectDirect(int x, int y, int width, int height) {
        if (renderState != null) {
            renderState.fillRect(x, y, width, height);
        }
    }

    public final void clipRect(int x, int y, int width, int height) {
        if (renderState != null) {
            int qx = x;
            int qy = y;
            int qwidth = width;
            int qheight = height;
            // Each clip adds one canvas save, counted in saveCount, and Android's clipRect only
            // narrows the current clip area.
            renderState.saveCount++;
            renderState.canvas.save();
            // Width and height become the right and bottom edges, so clipRect(10, 10, 50, 20)
            // keeps 10..60 by 10..30.
            renderState.canvas.clipRect(qx, qy, qx + qwidth, qy + qheight);
        }
    }

    public final void flush() {
        if (renderState != null) {
            Renderer.begin();
        }
    }
}

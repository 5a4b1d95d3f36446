/*
 * Loads one effect archive into static fields shared by all the static methods: a ResultTable with
 * one Cursor per row, a single AnimatedSprite layer and its one texture. The constructor must run
 * before update, drawAll, drawOverlay or isFinished, since they dereference effectHeader without
 * checking for null. release() drops those references and recycles the textures, after which
 * another constructor call is needed before the table is used again. update advances the table and
 * plays a sound effect whenever it reports a non-negative result.
 */
package com.valvirio.android_googleplay.field;

import app.game.Painter;
import com.valvirio.android_googleplay.dqmw.Util;
import app.game.Sprite;
import app.cache.AnimatedSprite;
import app.cache.Cursor;
import app.cache.ResultTable;
import com.a.game.Renderer;

public final class EffectManager {
    public static ResultTable effectHeader = null;
    public static Cursor[] sprites = null;
    public static AnimatedSprite[] layers = null;
    public static Sprite[] textures = null;
    int mode = 0;
    int timer = 0;

    protected EffectManager(int effectId) {
        int remapped = ServerUtil.remapId(effectId);
        // Builds a three-digit file number from the remapped id: 7 gives "data/effect/ef007.bin",
        // 123 gives "ef123.bin".
        String path = "data/effect/ef" + (remapped / 100) + (remapped / 10 % 10) + (remapped % 10) + ".bin";
        byte[] raw = ActorRegistry.loadFile(path);
        try {
            effectHeader = new ResultTable();
            // Archive entry (1, 0) holds the result table; entries (0, 0) and (0, 1) hold the
            // layer animation and its image.
            byte[] chunk = Util.extractEntry(raw, 1, 0);
            effectHeader.load(chunk);
            sprites = new Cursor[effectHeader.rowCount];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Cursor();
            }
            // The table and the static sprites array refer to the same Cursor objects.
            effectHeader.sprites = sprites;
            layers = new AnimatedSprite[1];
            layers[0] = new AnimatedSprite();
            if (layers[0] == null) {
                ActorRegistry.showError(ActorRegistry.errorMessages[0]);
                return;
            }

            chunk = Util.extractEntry(raw, 0, 0);
            layers[0].load(chunk, 0);
            textures = new Sprite[1];
            chunk = Util.extractEntry(raw, 0, 1);
            textures[0] = Util.loadSprite(chunk);
            layers[0].images = textures;
            // The layer, with its texture attached, is bound to the table before restart so that
            // playback begins with the table linked to its layer.
            effectHeader.bind(layers);
            effectHeader.restart();
        } catch (Exception ignored) {
        }
    }

    /**
     * Nulls each array slot as well as the array itself, and recycles every non-null texture
     * first; a second call only resets effectHeader again, since each array is checked for null.
     */
    protected static void release() {
        effectHeader = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
            sprites = null;
        }
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                layers[i] = null;
            }
            layers = null;
        }
        if (textures != null) {
            for (int i = 0; i < textures.length; i++) {
                if (textures[i] != null) {
                    textures[i].recycle();
                    textures[i] = null;
                }
            }
            textures = null;
        }
    }

    protected static void drawLayer(Painter painter) {
        ResultTable.drawLayers(painter);
    }

    protected static void update() {
        effectHeader.update();
        // A negative result means no sound effect for this step.
        int mode = effectHeader.getResult();
        if (mode >= 0) {
            BattleBehavior.playSe(mode);
        }
    }

    protected static void drawAll(Painter painter) {
        ResultTable table = effectHeader;
        for (int i = 0; i < table.rowCount; i++) {
            // Rows with bit 8192 set or with an active cursor are skipped; each other row draws
            // its cursor, then its sprite, and the layers are drawn last, over all rows.
            if ((table.flags[i] & 8192) == 0 && !table.sprites[i].active) {
                table.drawCursor(painter, i);
                table.sprites[i].sprite.draw(painter);
            }
        }
        ResultTable.drawLayers(painter);
    }

    protected static void drawOverlay(Painter painter) {
        ResultTable table = effectHeader;
        if (table.visible) {
            if (table.span == 0) {
                painter.setColor(table.overlayColor);
            } else {
                // elapsed scales progress through the span to 0..255: start 10, span 20, stepIndex
                // 21 gives (21 - 10 - 1) * 255 / 20 = 127.
                int elapsed = (table.stepIndex - table.start - 1) * 255 / table.span;
                // Each channel moves from its base by its delta times elapsed/255: base red 100
                // with overlayR 100 and elapsed 127 gives 100 + 12700 / 255 = 149.
                int r = (table.overlayColor >> 16 & 255) + table.overlayR * elapsed / 255;
                int g = (table.overlayColor >> 8 & 255) + table.overlayG * elapsed / 255;
                int b = (table.overlayColor >> 0 & 255) + table.overlayB * elapsed / 255;
                int a = (table.overlayColor >> 24 & 255) + table.overlayAlpha * elapsed / 255;
                painter.setColor(Renderer.argb(r, g, b, a));
            }
            // Fills a fixed 800 by 480 area with the chosen color.
            painter.fillRectDirect(0, 0, 800, 480);
        }
    }

    protected static boolean isFinished() {
        return effectHeader.finished;
    }
}

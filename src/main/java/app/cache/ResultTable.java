package app.cache;

import app.game.ByteUtils;
import app.game.Painter;

/**
 * An effect set: rowCount rows, each drawn through its own Cursor, that travel from anchor A
 * (imageA) to anchor B (imageB). Row i starts countA * i frames after the set, waits lengthA
 * frames at A showing sequence kindA, moves in a straight line to B over lengthB frames showing
 * sequence kindB, stays countB frames at B and is then done. The set is finished when every row
 * is done; one update is one frame.
 *
 * Data read by load, big-endian: rowCount (byte), kindA, kindB (bytes), countA, countB, lengthA,
 * lengthB (shorts), flagA (byte); per row its type (byte: 0 image, 1 layer, 2 blank), value
 * (short: image id or layer index, -1 for none) and flags (short); then the result code (signed
 * byte, -1 for none); then an overlay byte, and when it is not 0: colour (int, ARGB), red,
 * green, blue and alpha change over the fade (shorts), start and span (shorts, in frames).
 */
public final class ResultTable {
    /** Row stages kept in subTimers. */
    private static final int WAITING = 0, AT_A = 1, MOVING = 2, AT_B = 3, DONE = 4;
    /** A row with this flag is not drawn by draw; its owner draws it. */
    private static final int FLAG_OWN_DRAW = 8192;

    /** Layers bound last; drawLayers draws them, the set that bound them advances them. */
    private static AnimatedSprite[] layers;
    private static ResultTable lastBinder;

    public int rowCount;
    public int kindA;
    public int kindB;
    public int countA;
    public int countB;
    public int lengthA;
    public int lengthB;
    /** Not 0: rows face left (sprite flag 2) when B lies left of A. */
    public int flagA;
    public int[] typeA;
    public int[] valueA;
    public int[] flags;
    public Cursor[] sprites;
    public Cursor imageA;
    public Cursor imageB;

    /** Frames since each row started. */
    public int[] timers;
    /** Stage of each row. */
    public int[] subTimers;
    /** Each row's position, x and y, relative to the set. */
    public int[] coords;
    /** Each row's start x and y and the sequence it shows. */
    public int[] coords2;
    /** 0 idle, 1 running, 2 finished. */
    public int phase;
    /** Frames since the set started. */
    public int stepIndex;
    /** Rows started so far. */
    public int pointCounter;
    public boolean active;
    public boolean enabled;
    public boolean finished;
    /** Set by the owner once it has set the table up; clear undoes it. */
    public boolean dirty;

    private int resultCode = -1;
    private boolean resultTaken;
    private int originX;
    private int originY;
    private int shiftX;
    private int shiftY;

    public boolean visible;
    private boolean overlay;
    public int overlayColor;
    public int overlayR;
    public int overlayG;
    public int overlayB;
    public int overlayAlpha;
    public int start;
    public int span;

    public final void load(byte[] data) {
        int pos = 0;
        rowCount = ByteUtils.readUnsignedByte(data, pos++);
        kindA = ByteUtils.readUnsignedByte(data, pos++);
        kindB = ByteUtils.readUnsignedByte(data, pos++);
        countA = ByteUtils.readShort(data, pos);
        countB = ByteUtils.readShort(data, pos + 2);
        lengthA = ByteUtils.readShort(data, pos + 4);
        lengthB = ByteUtils.readShort(data, pos + 6);
        pos += 8;
        flagA = ByteUtils.readUnsignedByte(data, pos++);
        typeA = new int[rowCount];
        valueA = new int[rowCount];
        flags = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            typeA[i] = ByteUtils.readUnsignedByte(data, pos);
            valueA[i] = ByteUtils.readShort(data, pos + 1);
            flags[i] = ByteUtils.readShort(data, pos + 3) & 0xffff;
            pos += 5;
        }
        resultCode = ByteUtils.readByte(data, pos++);
        overlay = ByteUtils.readByte(data, pos++) != 0;
        if (overlay) {
            overlayColor = ByteUtils.readInt(data, pos);
            overlayR = ByteUtils.readShort(data, pos + 4);
            overlayG = ByteUtils.readShort(data, pos + 6);
            overlayB = ByteUtils.readShort(data, pos + 8);
            overlayAlpha = ByteUtils.readShort(data, pos + 10);
            start = ByteUtils.readShort(data, pos + 12);
            span = ByteUtils.readShort(data, pos + 14);
        }
    }

    /** Makes the per-row state for rowCount rows. */
    public final void prepare() {
        timers = new int[rowCount];
        subTimers = new int[rowCount];
        coords = new int[rowCount * 2];
        coords2 = new int[rowCount * 3];
    }

    /**
     * Rows of type 1 show a copy of layer valueA, so each row keeps its own frame; the layers
     * themselves are drawn by drawLayers.
     */
    public final void bind(AnimatedSprite[] bound) {
        layers = bound;
        lastBinder = this;
        for (int i = 0; i < rowCount; i++) {
            if (typeA[i] == 1 && valueA[i] >= 0 && sprites != null && sprites[i] != null) {
                sprites[i].sprite.copyFrom(bound[valueA[i]]);
            }
        }
    }

    /** Starts the set after its rows were given new images or layers. */
    public final void refresh() {
        restart();
    }

    /** Plays the set again from its first frame. */
    public final void restart() {
        if (timers == null || timers.length != rowCount) {
            prepare();
        }
        for (int i = 0; i < rowCount; i++) {
            timers[i] = 0;
            subTimers[i] = WAITING;
        }
        stepIndex = 0;
        pointCounter = 0;
        phase = 1;
        active = true;
        enabled = true;
        finished = false;
        resultTaken = false;
        visible = false;
    }

    public final void stop() {
        active = false;
        enabled = false;
        phase = 0;
        visible = false;
    }

    /** Undoes the owner's set-up: stops the set and drops what its rows show. */
    public final void clear() {
        stop();
        dirty = false;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                }
            }
        }
    }

    /**
     * Shifts the set for the next draw only (the field passes its camera every frame), so the
     * shift never adds up.
     */
    public final void moveBy(int dx, int dy) {
        shiftX += dx;
        shiftY += dy;
    }

    /** Moves the whole set; rows are drawn this far from their own positions. */
    public final void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /** One frame. */
    public final void update() {
        if (!active) {
            return;
        }
        stepIndex++;
        int ax = imageA != null ? imageA.sprite.x : 0;
        int ay = imageA != null ? imageA.sprite.y : 0;
        int bx = imageB != null ? imageB.sprite.x : 0;
        int by = imageB != null ? imageB.sprite.y : 0;
        int done = 0;
        for (int i = 0; i < rowCount; i++) {
            if (subTimers[i] == WAITING) {
                if (stepIndex <= countA * i) {
                    continue;
                }
                // A row starts where A is now and keeps that start while it moves.
                pointCounter++;
                subTimers[i] = AT_A;
                timers[i] = 0;
                coords2[i * 3] = ax;
                coords2[i * 3 + 1] = ay;
                showSequence(i, kindA);
            }
            timers[i]++;
            int sx = coords2[i * 3];
            int sy = coords2[i * 3 + 1];
            if (subTimers[i] == AT_A && timers[i] > lengthA) {
                subTimers[i] = MOVING;
                showSequence(i, kindB);
            }
            if (subTimers[i] == MOVING && timers[i] > lengthA + lengthB) {
                subTimers[i] = AT_B;
            }
            if (subTimers[i] == AT_B && timers[i] > lengthA + lengthB + countB) {
                subTimers[i] = DONE;
            }
            switch (subTimers[i]) {
                case AT_A:
                    coords[i * 2] = sx;
                    coords[i * 2 + 1] = sy;
                    break;
                case MOVING:
                    // For example lengthB 4 puts the row a quarter of the way after its first
                    // moving frame.
                    int t = timers[i] - lengthA;
                    coords[i * 2] = sx + (bx - sx) * t / lengthB;
                    coords[i * 2 + 1] = sy + (by - sy) * t / lengthB;
                    break;
                case AT_B:
                    coords[i * 2] = bx;
                    coords[i * 2 + 1] = by;
                    break;
                default:
                    done++;
                    break;
            }
            if (subTimers[i] != DONE && sprites != null && sprites[i] != null) {
                if (flagA != 0 && bx < sx) {
                    sprites[i].sprite.addFlags(2);
                }
                sprites[i].sprite.advance();
            }
        }
        if (lastBinder == this && layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].advance();
                }
            }
        }
        visible = overlay && stepIndex > start && (span == 0 || stepIndex <= start + span);
        if (done == rowCount) {
            finished = true;
            active = false;
            phase = 2;
        }
    }

    private void showSequence(int row, int sequence) {
        coords2[row * 3 + 2] = sequence;
        if (sprites != null && sprites[row] != null) {
            sprites[row].sprite.setSequence(sequence);
        }
    }

    /** The result code once, on the first call after the set finished; -1 otherwise. */
    public final int getResult() {
        if (!finished || resultTaken) {
            return -1;
        }
        resultTaken = true;
        return resultCode;
    }

    /** Places row i's sprite where it is drawn this frame; the caller then draws the sprite. */
    public final void drawCursor(Painter g, int i) {
        sprites[i].setPosition(coords[i * 2] + originX + shiftX, coords[i * 2 + 1] + originY + shiftY);
    }

    /** Draws every row that is under way and not drawn by its owner. */
    public final void draw(Painter g) {
        for (int i = 0; i < rowCount; i++) {
            int stage = subTimers[i];
            if (stage == WAITING || stage == DONE || (flags[i] & FLAG_OWN_DRAW) != 0 || sprites[i].active) {
                continue;
            }
            drawCursor(g, i);
            sprites[i].sprite.draw(g);
        }
        shiftX = 0;
        shiftY = 0;
    }

    public static void drawLayers(Painter g) {
        if (layers == null) {
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].draw(g);
            }
        }
    }

    public final void release() {
        stop();
        if (lastBinder == this) {
            lastBinder = null;
            layers = null;
        }
        sprites = null;
        imageA = null;
        imageB = null;
    }
}

/*
 * Holds one animated sprite and renders it in one of three modes chosen by type. Type 0 is a
 * single clipped image, type 1 is a multi-part animation decoded from a binary record, and type 2
 * is a solid colored rectangle. load fills the frame tables, setSequence picks a sequence, advance
 * steps its frame by a tick counter, and draw reads the current frame and the flags to place each
 * visible part. copyFrom lets several instances share the same decoded tables while keeping their
 * own position and playback state. The flags field gates both drawing and advancing.
 */
package app.cache;

import app.game.ByteUtils;
import app.game.Painter;
import app.game.Sprite;

import com.a.game.Renderer;

public final class AnimatedSprite {
    int offsetX;
    int offsetY;
    int sequenceIndex;
    /**
     * When zero or above, replaces sequenceIndex at the start of draw and advance; reset sets it
     * to -1, meaning no override.
     */
    int pendingSequence;
    int frameIndex;
    /**
     * When zero or above, draw uses it instead of frameIndex; advance ignores it.
     */
    int pendingFrame;
    /**
     * Gains frameDuration on each advance call and is compared with the current frame's duration
     * times 16.
     */
    int frameTicks;
    int elapsedTicks;
    /**
     * Added to frameTicks on each advance; the default 16 makes one duration unit equal one call.
     */
    int frameDuration;
    int fillColor;
    public int alpha;
    boolean hidden;
    int reserved;
    /**
     * Set by setSequence. Cleared when the sequence wraps or passes its last frame, and on every
     * advance for non-animated types.
     */
    public boolean dirty;
    /**
     * Bits 2, 4 and 8 flip or rotate in draw, and bit 32 skips drawing. Bit 16 or 32 stops
     * advance, and setSequence clears bit 16.
     */
    int flags;
    public int type;
    public Sprite[] images;
    public int imageCount;
    public int[] imageOrder;
    int nodeCount;
    /**
     * Five shorts per node: source x, source y, width, height and an index into imageIds.
     */
    short[] nodes;
    int sequenceCount;
    /**
     * Two entries per sequence: the start and end frame of the range advance loops over.
     */
    short[] sequenceRanges;
    short[] frameCounts;
    /**
     * Per sequence, two bytes per frame: duration and part count.
     */
    byte[][] sequenceFrames;
    /**
     * Per sequence and frame, nine ints per part: kind (0 node, 1 rectangle), node index, x, y,
     * transform, opacity percent, width, height and RGB color.
     */
    int[][][] frameParts;
    boolean loopDone;
    int clipX;
    int clipY;
    int width;
    int height;
    public int x;
    public int y;
    boolean copied;
    int startIndex;
    public int[] imageIds;
    boolean active;
    boolean mirrored;
    int lastImage;
    /**
     * Maps the three transform bits (1, 2, 4) to the value passed to drawImageRegionAlpha. Entries
     * 5, 6 and 7 are permuted; the rest map to themselves.
     */
    static final int[] transformTable;

    static {
        transformTable = new int[]{0, 1, 2, 3, 4, 6, 7, 5};
    }

    public AnimatedSprite() {
        this.copied = false;
        this.reset();
    }

    /**
     * Drops the decoded tables and playback state but leaves imageOrder and sequenceRanges in
     * place, which load reallocates. load calls this first so nothing from an earlier record
     * survives.
     */
    public final void reset() {
        this.active = false;
        this.startIndex = -1;
        this.type = 0;
        this.nodes = null;
        this.frameCounts = null;
        this.sequenceFrames = null;
        this.frameParts = null;
        this.copied = false;
        this.lastImage = -1;
        this.images = null;
        this.imageIds = null;
        this.imageCount = 0;
        this.nodeCount = 0;
        this.sequenceCount = 0;
        this.loopDone = false;
        this.mirrored = false;
        this.clipX = 0;
        this.clipY = 0;
        this.width = 0;
        this.height = 0;
        this.x = 0;
        this.y = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.sequenceIndex = 0;
        this.pendingSequence = -1;
        this.frameIndex = 0;
        this.pendingFrame = -1;
        this.frameTicks = 0;
        this.elapsedTicks = 0;
        this.frameDuration = 16;
        this.fillColor = 0;
        this.alpha = 255;
        this.hidden = false;
        this.reserved = 0;
        this.dirty = false;
        this.flags = 0;
    }

    public final void addFlags(int v) {
        this.flags |= v;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies array references, not contents, so both instances read the same tables. Position,
     * flags, alpha and playback fields keep their own values.
     */
    public final void copyFrom(AnimatedSprite source) {
        this.type = source.type;
        this.copied = true;
        this.imageCount = source.imageCount;
        this.images = source.images;
        this.imageIds = source.imageIds;
        this.imageOrder = source.imageOrder;
        this.nodeCount = source.nodeCount;
        this.nodes = source.nodes;
        this.sequenceCount = source.sequenceCount;
        this.frameCounts = source.frameCounts;
        this.sequenceRanges = source.sequenceRanges;
        this.sequenceFrames = source.sequenceFrames;
        this.frameParts = source.frameParts;
    }

    public final void draw(Painter g) {
        // Type 2 needs no images, so it passes this check; every other type returns when images or
        // imageIds are missing.
        if (this.images == null || this.imageIds == null) {
            if (this.type != 2) {
                return;
            }
        }

        if ((this.flags & 32) != 0) {
            return;
        }

        if (this.pendingSequence >= 0) {
            this.sequenceIndex = this.pendingSequence;
        }

        int frame = this.pendingFrame >= 0 ? this.pendingFrame : this.frameIndex;
        int alpha = this.alpha;
        boolean flipX = (this.flags & 2) != 0;
        boolean flipY = (this.flags & 4) != 0;
        boolean flipR = (this.flags & 8) != 0;

        int drawX = this.x + this.offsetX;
        int drawY = this.y + this.offsetY;

        // Type 0 draws the image of imageIds[0] centered on the draw point, taking the width by
        // height region at clipX, clipY.
        if (this.type == 0 && this.imageIds != null) {
            int renderX = drawX - this.width / 2;
            int renderY = drawY - this.height / 2;
            int w = this.width;
            int h = this.height;

            int transform = 0;
            if (flipX) transform |= 1;
            if (flipY) transform |= 2;
            if (flipR) transform |= 4;

            // Returns when the rectangle lies wholly outside 0..800 by 0..480 or has zero width or
            // height.
            if (renderX + w < 0 || renderX > 800 || renderY + h < 0 || renderY > 480
                    || w == 0 || h == 0) {
                System.out.println("領域オーバー");
                return;
            }

            if (!this.hidden) {
                g.drawImageRegionAlpha(this.images[this.imageIds[0]], renderX, renderY,
                        this.clipX, this.clipY, w, h, 20, transformTable[transform], alpha);
            }
        } else if (this.type == 1) {
            // Parts are nine ints each; opCount is the second byte of the frame's two-byte entry.
            int frameOffset = frame * 2;
            byte[] frameData = this.sequenceFrames[this.sequenceIndex];
            byte opCount = frameData[frameOffset + 1];
            int[] parts = this.frameParts[this.sequenceIndex][frame];

            int prevHalfW = 0;
            int prevHalfH = 0;

            for (int i = 0; i < opCount; i++) {
                int nodeBase = i * 9;
                int paramIdx = parts[nodeBase + 1] * 5;
                int halfW, halfH;

                // Node parts take their size from the node and are skipped when the referenced
                // image is not loaded. Rectangle parts carry their own size, and any other kind
                // reuses the previous part's size.
                if (parts[nodeBase + 0] == 0) {
                    if (this.images[this.imageIds[this.nodes[paramIdx + 4]]] == null)
                        continue;
                    halfW = this.nodes[paramIdx + 2];
                    halfH = this.nodes[paramIdx + 3];
                } else if (parts[nodeBase + 0] == 1) {
                    halfW = parts[nodeBase + 6];
                    halfH = parts[nodeBase + 7];
                } else {
                    halfW = prevHalfW;
                    halfH = prevHalfH;
                }

                int transform = parts[nodeBase + 4];

                // X座標の変換
                int tx;
                // Mirrors around the draw point. A part at x 10 with width 20 spans 10..30; tx
                // becomes -10 - 20 = -30, so it spans -30..-10. With bit 4 set the extents are
                // exchanged, so the height is subtracted and bit 2 is toggled instead of bit 1.
                if (flipX) {
                    tx = -parts[nodeBase + 2];
                    if ((transform & 4) != 0) {
                        tx -= halfH;
                        transform ^= 2;
                    } else {
                        tx -= halfW;
                        transform ^= 1;
                    }
                } else {
                    tx = parts[nodeBase + 2];
                }

                // Y座標の変換
                int ty;
                // Mirrors vertically the same way, again exchanging the extent and the toggled bit
                // when bit 4 is set.
                if (flipY) {
                    ty = -parts[nodeBase + 3];
                    if ((transform & 4) != 0) {
                        ty -= halfW;
                        transform ^= 1;
                    } else {
                        ty -= halfH;
                        transform ^= 2;
                    }
                } else {
                    ty = parts[nodeBase + 3];
                }

                // 回転の変換
                int rx, ry;
                // Rotates the offset (x, y) to (y, -x), subtracts the extent that now lies along
                // y, and toggles bit 4.
                if (flipR) {
                    rx = ty;
                    ry = -tx;
                    if ((transform & 4) != 0)
                        ry -= halfH;
                    else
                        ry -= halfW;
                    transform ^= 4;
                } else {
                    rx = tx;
                    ry = ty;
                }

                int screenX = rx + drawX;
                int screenY = ry + drawY;

                // ビューポートチェック
                boolean inRange;
                // Uses exchanged extents when bit 4 is set. Parts past the 800 or 480 edge are
                // skipped, but their size still carries to the next part.
                if ((transform & 4) != 0) {
                    inRange = (screenX + halfH >= 0 && screenY + halfW >= 0);
                } else {
                    inRange = (screenX + halfW >= 0 && screenY + halfH >= 0);
                }
                if (!inRange || screenX > 800 || screenY > 480) {
                    prevHalfW = halfW;
                    prevHalfH = halfH;
                    continue;
                }

                if (parts[nodeBase + 0] == 0) {
                    if (!this.hidden) {
                        int srcX = this.nodes[paramIdx + 0];
                        int srcY = this.nodes[paramIdx + 1];
                        // Treats the part's value as a percentage of the sprite alpha: 50 with
                        // alpha 255 gives 50 * 255 / 100 = 127.
                        int opacity = parts[nodeBase + 5] * alpha / 100;
                        g.drawImageRegionAlpha(this.images[this.imageIds[this.nodes[paramIdx + 4]]], screenX, screenY,
                                srcX, srcY, halfW, halfH, 20, transformTable[transform], opacity);
                    }
                } else if (parts[nodeBase + 0] == 1) {
                    // The fill takes (halfH, halfW) as width and height, so an unrotated part is
                    // swapped first to fill width by height; with bit 4 set the extents stay
                    // exchanged.
                    if ((transform & 4) == 0) {
                        int tmp = halfH;
                        halfH = halfW;
                        halfW = tmp;
                    }

                    // Splits the 24-bit color into red, green and blue bytes.
                    int rgb = parts[nodeBase + 8];
                    g.setColor(Renderer.rgb(
                            rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF));
                    g.fillRectDirect(screenX, screenY, halfH, halfW);

                    // Undoes the first swap in the unrotated case before the size carries to the
                    // next part.
                    int tmp = halfH;
                    halfH = halfW;
                    halfW = tmp;
                }

                prevHalfW = halfW;
                prevHalfH = halfH;
            }
        } else if (this.type == 2) {
            // Type 2 fills a width by height rectangle centered on the draw point with fillColor's
            // RGB and the sprite alpha.
            int renderX = drawX - this.width / 2;
            int renderY = drawY - this.height / 2;
            int w = this.width;
            int h = this.height;
            int rgb = Renderer.argb(
                    this.fillColor >> 16 & 0xFF, this.fillColor >> 8 & 0xFF, this.fillColor & 0xFF, this.alpha);
            g.setColor(rgb);
            g.fillRectDirect(renderX, renderY, w, h);
        }
    }

    /**
     * Decodes a type 1 animation record starting at offset and returns true once every sequence
     * has been read.
     */
    public final boolean load(byte[] data, int offset) {
        // リソースをリセット
        this.reset();

        this.type = 1;

        // 使用するイメージ数を読み込み
        this.imageCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        this.imageOrder = new int[this.imageCount];
        // imageIds is only sized here, so setImage must fill each slot before draw can resolve
        // node images.
        this.imageIds = new int[this.imageCount];
        // 配列順番を取得するか（0 ... しない、0 以外 ... する）
        short sortImages = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        // A zero flag gives the identity order; otherwise one short per image is read.
        if (sortImages == 0) {
            // すぐそのまま 0,1,2,...
            for (int i = 0; i < this.imageCount; i++) {
                this.imageOrder[i] = i;
            }
        } else {
            for (int i = 0; i < this.imageCount; i++) {
                this.imageOrder[i] = ByteUtils.readShort(data, offset);
                offset += 2;
            }
        }

        // ノード数を読み込み
        this.nodeCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        this.nodes = new short[this.nodeCount * 5];

        // Each node record is nine bytes: four shorts followed by one unsigned byte.
        for (int i = 0; i < this.nodeCount; i++) {
            int n = i * 5;
            this.nodes[n + 0] = ByteUtils.readShort(data, offset + 0);
            this.nodes[n + 1] = ByteUtils.readShort(data, offset + 2);
            this.nodes[n + 2] = ByteUtils.readShort(data, offset + 4);
            this.nodes[n + 3] = ByteUtils.readShort(data, offset + 6);
            this.nodes[n + 4] = ByteUtils.readUnsignedByte(data, offset + 8);
            offset += 9;
        }

        // シーケンス数を読み込み
        this.sequenceCount = ByteUtils.readUnsignedByte(data, offset);
        offset++;
        this.frameCounts = new short[this.sequenceCount];
        this.sequenceRanges = new short[this.sequenceCount * 2];
        this.sequenceFrames = new byte[this.sequenceCount][];
        this.frameParts = new int[this.sequenceCount][][];

        for (int i = 0; i < this.sequenceCount; i++) {
            // シーケンス情報
            this.sequenceRanges[i * 2] = ByteUtils.readUnsignedByte(data, offset);
            this.sequenceRanges[i * 2 + 1] = ByteUtils.readUnsignedByte(data, offset + 1);
            offset += 1;
            this.frameCounts[i] = ByteUtils.readUnsignedByte(data, offset + 1);
            offset += 2;
            this.frameCounts[i] &= 127;
            this.sequenceFrames[i] = new byte[this.frameCounts[i] * 2];
            this.frameParts[i] = new int[this.frameCounts[i]][];
            byte[] seqFrames = this.sequenceFrames[i];

            for (int j = 0; j < this.frameCounts[i]; j++) {
                // Each frame header is three bytes: duration, part count and one skipped byte.
                seqFrames[j * 2 + 0] = (byte) ByteUtils.readUnsignedByte(data, offset);
                seqFrames[j * 2 + 1] = (byte) ByteUtils.readUnsignedByte(data, offset + 1);
                offset += 2;
                offset += 1; // 未使用
                this.frameParts[i][j] = new int[seqFrames[j * 2 + 1] * 9];
                int[] fp = this.frameParts[i][j];

                for (int k = 0; k < seqFrames[j * 2 + 1]; k++) {
                    int f = k * 9;
                    fp[f + 1] = ByteUtils.readUnsignedByte(data, offset);
                    int offsetX;
                    int offsetY;
                    int transform;
                    int unused;
                    int flag;

                    // A node index of 0xFF marks a rectangle; any other value refers to a node.
                    if (fp[f + 1] != 0xFF) {
                        // ノード参照
                        fp[f + 0] = 0;
                        // A node part is seven bytes: index, short x, short y, transform byte and
                        // opacity byte. The offset steps of 4 and then 3 add up to that.
                        offsetX = ByteUtils.readShort(data, offset + 1);
                        offsetY = ByteUtils.readShort(data, offset + 3);
                        transform = ByteUtils.readUnsignedByte(data, offset + 5);
                        fp[f + 2] = offsetX;
                        fp[f + 3] = offsetY;
                        fp[f + 4] = transform;
                        offset += 4;
                        unused = 2;
                        fp[f + 5] = 255;
                        flag = offset + unused;
                        fp[f + 5] = ByteUtils.readUnsignedByte(data, flag);
                        offset += unused + 1;
                    } else {
                        // 矩形: 11ビット符号付き座標を24ビット値から取り出す
                        fp[f + 0] = 1;
                        // A rectangle is nine bytes: 0xFF, a 24-bit packed position, width, height
                        // and a 24-bit color. X magnitude sits in bits 0-10 with its sign in bit
                        // 11, and y in bits 12-22 with its sign in bit 23, so 0x801005 gives x 5
                        // and y -1.
                        offsetX = ByteUtils.readInt24(data, offset + 1);
                        int dx = offsetX & 2047;
                        if ((offsetX & 2048) != 0) {
                            dx = -dx;
                        }

                        offsetY = offsetX >> 12 & 2047;
                        if ((offsetX & 8388608) != 0) {
                            offsetY = -offsetY;
                        }

                        // Rectangles have no transform byte, so their transform and opacity slots
                        // keep the array default of 0.
                        fp[f + 2] = dx;
                        fp[f + 3] = offsetY;
                        offset += 4;
                        unused = offset;
                        fp[f + 6] = ByteUtils.readUnsignedByte(data, offset);
                        fp[f + 7] = ByteUtils.readUnsignedByte(data, unused + 1);
                        fp[f + 8] = ByteUtils.readInt24(data, unused + 2);
                        offset += 5;
                    }
                }
            }
        }

        return true;
    }

    public final void clearFlags(int v) {
        this.flags &= ~v;
    }

    /**
     * For type 0, only the first call takes effect, creating a one-entry imageIds. Other types
     * write the given slot and need the array that load allocates.
     */
    public final void setImage(int index, int id) {
        if (this.type == 0) {
            if (this.imageIds == null) {
                this.imageCount = 1;
                this.imageIds = new int[1];
                this.imageIds[0] = id;
            }
        } else {
            this.imageIds[index] = id;
        }
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void advance() {
        // Counts every call, even when flag bit 16 or 32 stops playback.
        this.elapsedTicks++;
        if ((this.flags & 48) != 0) {
            return;
        }
        // Only type 1 animates; the others just clear dirty.
        if (this.type != 1) {
            this.dirty = false;
            return;
        }
        if (this.pendingSequence >= 0) {
            this.sequenceIndex = this.pendingSequence;
        }
        byte[] seqFrames = this.sequenceFrames[this.sequenceIndex];
        // A frame lasts its duration times 16 ticks. With the default step of 16, a duration of 3
        // passes 0, 16, 32 and 48 and moves on at the fourth call. A large frameDuration can skip
        // several frames in one call.
        while (this.frameTicks >= seqFrames[this.frameIndex * 2 + 0] << 4) {
            this.frameTicks -= seqFrames[this.frameIndex * 2 + 0] << 4;
            short start = this.sequenceRanges[this.sequenceIndex * 2];
            short end = this.sequenceRanges[this.sequenceIndex * 2 + 1];
            // A nonempty loop range wraps from its end back to its start.
            if (end - start > 0 && this.frameIndex == end) {
                this.frameIndex = start;
                this.dirty = false;
            } else {
                this.frameIndex++;
            }
            // Past the last frame, the index stays on the last one; a zero duration there would
            // satisfy the loop test forever, hence the break.
            if (this.frameIndex >= this.frameCounts[this.sequenceIndex]) {
                this.frameIndex--;
                this.dirty = false;
                if (seqFrames[this.frameIndex * 2 + 0] == 0) {
                    break;
                }
            }
        }
        this.frameTicks += this.frameDuration;
    }

    /**
     * Out-of-range indexes are ignored. A valid one restarts at frame 0 with the default step,
     * marks the sprite dirty, and clears bit 16 so advance runs again unless bit 32 is set.
     */
    public final void setSequence(int index) {
        if ((index >= 0 && index < this.sequenceCount)) {
            this.sequenceIndex = index;
            this.frameIndex = 0;
            this.frameTicks = 0;
            this.elapsedTicks = 0;
            this.frameDuration = 16;
            this.dirty = true;
            this.flags &= -17;
        }
    }
}

/*
 * Plays small int scripts on a button: opcodes in one of sixteen IntQueue buffers turn Part images
 * and TextSlot texts on or off, and press handling comes from Widget unchanged. A caller sets
 * images with setPart and texts through the slots, picks a queue with selectQueue, then appends
 * opcodes with enqueue, since enqueue writes only to the current queue. Each update call runs the
 * current queue from its read position until an end opcode or a loop wait. drawWidget then draws
 * whatever parts and slots that run left visible.
 */
package app.billing;

import app.game.Painter;
import app.game.Sprite;

public final class AnimatedWidget extends Widget {
    protected Part[] parts;
    protected TextSlot[] labels;
    /**
     * Always the entry of queues at queueIndex; enqueue, update and drawWidget all read and write
     * through it.
     */
    protected IntQueue currentQueue;
    protected IntQueue[] queues;
    protected int queueIndex;
    /**
     * Counts the update calls still to stop at OP_LOOP; OP_SET_LOOP sets it and selectQueue clears
     * it.
     */
    protected int loopCount;

    public static final int MAX_PARTS = 16;
    public static final int MAX_QUEUE = 256;
    public static final int MAX_LABELS = 16;

    /**
     * OP_SET_LOOP, OP_SHOW_BOX and OP_SHOW_TEXT each take one operand from the next queue slot;
     * the other opcodes take none.
     */
    public static final int OP_END        = 0x00;
    public static final int OP_SET_LOOP   = 0x10;
    public static final int OP_SHOW_BOX   = 0x11;
    public static final int OP_SHOW_TEXT  = 0x12;
    public static final int OP_HIDE_PARTS = 0x20;
    public static final int OP_HIDE_TEXT  = 0x21;
    public static final int OP_LOOP       = 0x30;

    protected AnimatedWidget() {
        parts = new Part[MAX_PARTS];
        for (int i = 0; i < MAX_PARTS; i++) {
            parts[i] = new Part(this);
        }

        labels = new TextSlot[MAX_LABELS];
        for (int i = 0; i < MAX_LABELS; i++) {
            labels[i] = new TextSlot(this);
        }

        queues = new IntQueue[MAX_PARTS];
        for (int i = 0; i < MAX_PARTS; i++) {
            queues[i] = new IntQueue(this);
        }
        // Queue 0 starts as the current queue, so enqueue works before any selectQueue call.
        queueIndex = 0;
        currentQueue = queues[queueIndex];
        loopCount = 0;
    }

    /**
     * Unlike ArcWidget.createArc, this registers the new widget with InputManager.instance.
     */
    public static AnimatedWidget createAnimated() {
        AnimatedWidget w = new AnimatedWidget();
        InputManager.instance.register(w);
        return w;
    }

    /**
     * Only records the sprite and its size, so the part stays hidden until an OP_SHOW_BOX naming
     * this index runs; index must be below MAX_PARTS.
     */
    public final void setPart(int index, Sprite image, int w, int h) {
        Part part = parts[index];
        part.image = image;
        part.width = w;
        part.height = h;
        part.offsetX = 0;
        part.offsetY = 24;
    }

    /**
     * Sets slot 0 only; the other slots keep their text.
     */
    public final void setLabelText(String text) {
        labels[0].text = text;
    }

    /**
     * Appends the first len values of data to the current queue and silently drops any past
     * MAX_QUEUE (256) in total. No method here lowers size, so a queue only grows.
     */
    public final void enqueue(int[] data, int len) {
        for (int i = 0; i < len; i++) {
            IntQueue q = currentQueue;
            int id = data[0 + i];
            if (q.size < MAX_QUEUE) {
                q.items[q.size++] = id;
            }
        }
    }

    /**
     * Selecting the index that is already current changes nothing, not even the read position. A
     * new index rewinds to the start, hides every part and slot, and clears the loop count, so the
     * script starts from a blank state.
     */
    public final void selectQueue(int index) {
        if (queueIndex != index) {
            queueIndex = index;
            currentQueue = queues[queueIndex];
            currentQueue.readPos = 0;
            for (int i = 0; i < MAX_PARTS; i++) {
                parts[i].visible = false;
            }
            for (int i = 0; i < MAX_PARTS; i++) {
                labels[i].visible = false;
            }
            loopCount = 0;
        }
    }

    @Override
    public final boolean drawWidget(Painter painter) {
        if (hasFlag(FLAG_ENABLED)) {
            if (image != null) {
                painter.drawNinePatch(image, bounds.left, bounds.top, bounds.width(), bounds.height());
            }

            int px = drawRect.left;
            int py = drawRect.top;
            boolean draw = false;
            int bgColor = layer;
            if (!hasFlag(FLAG_DISABLED)) {
                if (dirty != DIRTY_CLEAN) {
                    boolean pressed = hasFlag(FLAG_HOLD_RESET);
                    if (pressed) {
                        bgColor = highlighted ? pressedLayer : layer;
                    } else {
                        bgColor = layer;
                    }
                    draw = !pressed || highlighted;
                    dirty = DIRTY_CLEAN;
                } else {
                    switch (state) {
                        case STATE_RELEASED:
                            bgColor = highlighted ? pressedLayer : layer;
                            draw = highlighted;
                            break;
                        case STATE_PRESSED:
                            boolean pressed = hasFlag(FLAG_HOLD_RESET);
                            if (pressed) {
                                bgColor = highlighted ? pressedLayer : layer;
                            } else {
                                bgColor = layer;
                            }
                            draw = !pressed || highlighted;
                            break;
                    }
                }
            }

            if (draw) {
                drawBackground(painter, bgColor);
            }

            int cx = bounds.centerX();
            int cy = bounds.centerY();

            // An empty queue falls back to the plain label. Once any opcode is queued, the label
            // is no longer drawn and the visible parts and slots take its place, all centered on
            // bounds.
            if (currentQueue.isEmpty()) {
                if (label != null) {
                    int col = color;
                    if (hasFlag(FLAG_DISABLED)) {
                        col = disabledColor;
                    }
                    painter.setColor(col);
                    painter.drawTextAligned(label, cx, cy, 3);
                }
            } else {
                for (int i = 0; i < MAX_PARTS; i++) {
                    Part part = parts[i];
                    if (part.visible) {
                        // Visible parts are drawn in index order, so a higher index lands on top.
                        painter.drawImageRegionAligned(part.image, cx, cy, part.width, part.offsetX, part.height, part.offsetY, 3, 0);
                    }
                }
                int col = color;
                if (hasFlag(FLAG_DISABLED)) {
                    col = disabledColor;
                }
                painter.setColor(col);
                for (int i = 0; i < MAX_PARTS; i++) {
                    TextSlot slot = labels[i];
                    if (slot.visible) {
                        painter.drawTextAligned(slot.text, cx, cy, 3);
                    }
                }
            }
        }
        return false;
    }

    // Runs the current script until an end opcode or a pending loop wait.
    @Override
    public final boolean update() {
        if (!currentQueue.isEmpty()) {
            boolean running = true;
            while (running) {
                // The script is cyclic: IntQueue.next wraps to index 0 after the last stored
                // value, so a run carries on from the start.
                int opcode = currentQueue.peek();
                switch (opcode) {
                    // The end opcode is consumed, so the next update resumes right after it.
                    case OP_END:
                        currentQueue.next();
                        running = false;
                        break;
                    case OP_SET_LOOP:
                        currentQueue.next();
                        loopCount = currentQueue.next();
                        break;
                    // OP_LOOP is consumed only once loopCount is zero, so it holds the script for
                    // loopCount update calls. Example: with OP_SET_LOOP, 3, OP_LOOP queued, the
                    // first three calls stop here as the count drops to 2, 1 and 0, and the fourth
                    // call consumes it and runs on.
                    case OP_LOOP:
                        if (loopCount > 0) {
                            loopCount--;
                            running = false;
                        } else {
                            currentQueue.next();
                        }
                        break;
                    // The operand indexes parts directly, so it must be below MAX_PARTS.
                    case OP_SHOW_BOX:
                        currentQueue.next();
                        int boxIdx = currentQueue.next();
                        parts[boxIdx].visible = true;
                        break;
                    // The operand indexes labels directly, so it must be below MAX_LABELS.
                    case OP_SHOW_TEXT:
                        currentQueue.next();
                        int textIdx = currentQueue.next();
                        labels[textIdx].visible = true;
                        break;
                    case OP_HIDE_PARTS:
                        currentQueue.next();
                        for (int i = 0; i < MAX_PARTS; i++) {
                            parts[i].visible = false;
                        }
                        break;
                    case OP_HIDE_TEXT:
                        currentQueue.next();
                        for (int i = 0; i < MAX_PARTS; i++) {
                            labels[i].visible = false;
                        }
                        break;
                }
            }
        }
        return false;
    }
}

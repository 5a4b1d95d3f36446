/*
 * Implements a touch and key button that InputManager drives through the InputHandler methods.
 * onTouch follows one pointer from down to up, onKeyDown and onKeyUp do the same for key code 4,
 * and each step reports to an optional ButtonListener. Press state lives in state, activePointer,
 * tracking, highlighted and dirty, and drawWidget reads these to pick the background color.
 * setFlag, restoreState and every release path clear the same press fields. Subclasses change the
 * shape through hitTest and drawBackground and the content through drawWidget and update.
 */
package app.billing;

import android.graphics.Rect;
import android.view.MotionEvent;

import app.game.Painter;
import app.game.GameView;
import app.game.Sprite;

public class Widget implements InputHandler {
    /**
     * Default hit area and the area for the nine-patch image and the centered label; drawRect is
     * used only as the area that drawBackground fills.
     */
    protected Rect bounds = new Rect();
    protected Rect drawRect = new Rect();
    protected int flags = 0;
    /**
     * Copy of flags taken by saveState and put back by restoreState.
     */
    protected int savedFlags = 0;
    protected int state = STATE_RELEASED;
    /**
     * Only touch-down and onKeyDown set this to DIRTY_PRESSED_STYLE. The next drawWidget consumes
     * it once. setBounds, setHitRect and a setFlag reset clear it, as does reset while tracking.
     */
    protected int dirty = DIRTY_CLEAN;
    /**
     * Id of the pointer that owns the press, or -1 when none; only that pointer's up, move and
     * cancel are acted on.
     */
    protected int activePointer = -1;
    protected Tag owner;
    protected Sprite image;
    protected String label;
    protected int color;
    protected int disabledColor;
    protected int layer;
    protected int pressedLayer;
    protected ButtonListener listener;
    protected boolean stateSaved = false;
    /**
     * Set from a touch-down or key-down press until its release; onPress fires only while it is
     * set.
     */
    protected boolean tracking = false;
    protected boolean highlighted = false;

    public static final int STATE_RELEASED = 0;
    public static final int STATE_PRESSED = 1;

    /**
     * Bits of flags; the constructor sets FLAG_ENABLED and FLAG_AUTOHIDE, and draw renders only
     * while FLAG_AUTOHIDE is set.
     */
    public static final int FLAG_ENABLED    = 0x0001;
    public static final int FLAG_DISABLED   = 0x0002;
    public static final int FLAG_AUTO_FOCUS = 0x0004;
    public static final int FLAG_RETRIGGER  = 0x0008;
    public static final int FLAG_CAPTURE    = 0x0010;
    public static final int FLAG_AUTOHIDE   = 0x0020;
    public static final int FLAG_HOLD_RESET = 0x0040;
    public static final int FLAG_EXCLUSIVE  = 0x0080;

    public static final int DIRTY_CLEAN = 0;
    public static final int DIRTY_PRESSED_STYLE = 1;

    protected Widget() { setFlag(FLAG_AUTOHIDE | FLAG_ENABLED, true); }

    public static Widget create() {
        Widget w = new Widget();
        InputManager.instance.register(w);
        return w;
    }

    /**
     * Same as create, except the widget goes to InputManager.instance through insertHandler
     * instead of register.
     */
    public static Widget createDeferred() {
        Widget w = new Widget();
        InputManager.instance.insertHandler(w);
        return w;
    }

    public final void remove() { InputManager.instance.unregister(this); }

    public final void setColor(int color) { this.color = color; }
    public final void setDisabledColor(int color) { this.disabledColor = color; }
    public final void setLayer(int layer) { this.layer = layer; }
    public final void setPressedLayer(int layer) { this.pressedLayer = layer; }
    public final void setLabel(String label) { this.label = label; }
    public final void setImage(Sprite image) { this.image = image; }
    public final void setHighlighted(boolean value) { this.highlighted = value; }
    public final void setOwner(Tag owner) { this.owner = owner; }
    public final void setListener(ButtonListener listener) { this.listener = listener; }
    public final Tag getOwner() { return this.owner; }
    public final Rect getDrawRect() { return this.drawRect; }

    public final void setFlag(int flag, boolean on) {
        if (on) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }

        // Disabling, or dropping key handling, cancels any press in progress.
        boolean shouldReset = on
            ? (flag & FLAG_DISABLED) != 0
            : (flag & FLAG_EXCLUSIVE) != 0;

        // Example: setFlag(FLAG_DISABLED, true) on a held button sends onTouchUp once with a null
        // event and returns the button to released. Setting FLAG_EXCLUSIVE on, or clearing
        // FLAG_DISABLED, never resets.
        if (shouldReset) {
            // With FLAG_RETRIGGER set, onTouchUp goes out even when nothing is held; restoreState,
            // onTouch and onKeyUp use the same test.
            if ((this.state != STATE_RELEASED || hasFlag(FLAG_RETRIGGER)) && this.listener != null) {
                this.listener.onTouchUp(this, null);
            }
            this.state = STATE_RELEASED;
            this.dirty = 0;
            this.activePointer = -1;
            this.tracking = false;
        }
    }

    public final boolean hasFlag(int flag) { return (this.flags & flag) != 0; }

    /**
     * Only the first call before a restore takes the snapshot, so repeated saves keep the oldest
     * flags.
     */
    public final void saveState() {
        if (!stateSaved) {
            savedFlags = flags;
            stateSaved = true;
        }
    }

    /**
     * Restoring also ends any press with onTouchUp and a null event, but leaves dirty and
     * highlighted unchanged.
     */
    public final void restoreState() {
        if (stateSaved) {
            this.flags = savedFlags;
            stateSaved = false;
            if ((this.state != STATE_RELEASED || hasFlag(FLAG_RETRIGGER)) && this.listener != null) {
                this.listener.onTouchUp(this, null);
            }
            this.state = STATE_RELEASED;
            this.activePointer = -1;
            this.tracking = false;
        }
    }

    /**
     * Unlike the release paths, this sends no listener callback; dirty is cleared only if a press
     * was being tracked.
     */
    public final void reset() {
        if (tracking) {
            dirty = DIRTY_CLEAN;
        }
        state = STATE_RELEASED;
        activePointer = -1;
        tracking = false;
    }

    /**
     * Both setters clear dirty, so a press style pending for the next draw is dropped.
     */
    public final void setBounds(int x, int y, int w, int h) { this.bounds.set(x, y, x + w, y + h); this.dirty = 0; }
    public final void setHitRect(int x, int y, int w, int h) { this.drawRect.set(x, y, x + w, y + h); this.dirty = 0; }
    public final void offset(int dx, int dy) { this.bounds.offset(dx, dy); this.drawRect.offset(dx, dy); }

    public boolean hitTest(int x, int y) {
        return hasFlag(FLAG_ENABLED) && bounds.contains(x, y);
    }

    public void drawBackground(Painter painter, int color) {
        int left = drawRect.left;
        int top = drawRect.top;
        int w = drawRect.width();
        int h = drawRect.height();
        painter.setColor(color);
        painter.fillRectDirect(left, top, w, h);
    }

    public boolean drawWidget(Painter painter) {
        if (hasFlag(FLAG_ENABLED)) {
            if (image != null) {
                painter.drawNinePatch(image, bounds.left, bounds.top, bounds.width(), bounds.height());
            }

            int px = drawRect.left;
            int py = drawRect.top;
            boolean draw = false;
            int bgColor = layer;
            if (!hasFlag(FLAG_DISABLED)) {
                // A new press is drawn here once. Without FLAG_HOLD_RESET the background is filled
                // with layer. With it, only a highlighted widget fills, using pressedLayer.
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
                    // Example: a released, highlighted widget fills with pressedLayer, while a
                    // released, unhighlighted one draws no background; a pressed widget follows
                    // the same FLAG_HOLD_RESET rule as the dirty branch.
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

            if (label != null) {
                int cx = bounds.centerX();
                int cy = bounds.centerY();
                int col = color;
                if (hasFlag(FLAG_DISABLED)) {
                    col = disabledColor;
                }
                painter.setColor(col);
                painter.drawTextAligned(label, cx, cy, 3);
            }
        }
        return false;
    }

    @Override
    public boolean update() { return false; }

    @Override
    public final boolean onTouch(MotionEvent event) {
        int rawAction = event.getAction();
        int touchX = GameView.toScreenX((int) event.getX());
        int touchY = GameView.toScreenY((int) event.getY());

        if (hasFlag(FLAG_DISABLED)) {
            return false;
        }

        // Splits the action using the standard MotionEvent layout: ACTION_POINTER_INDEX_MASK bits
        // 8 to 15 hold the pointer index, and the low byte (ACTION_MASK) holds the action.
        int actionIndex = (rawAction & 0xFF00) >> 8;
        int actionType = rawAction & 0xFF;

        int pointerCount = event.getPointerCount();
        int actionPointerId = event.getPointerId(actionIndex);
        int actionX = GameView.toScreenX((int) event.getX(actionIndex));
        int actionY = GameView.toScreenY((int) event.getY(actionIndex));

        // Walks every pointer in the event. Down and up test the acting pointer's position on each
        // pass, while move and cancel use each pointer's own id and position.
        int i = 0;
        while (true) {
            if (i >= pointerCount) {
                break;
            }
            int pointerId = event.getPointerId(i);
            int x = GameView.toScreenX((int) event.getX(i));
            int y = GameView.toScreenY((int) event.getY(i));

            switch (actionType) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new press starts only when no pointer owns the widget, and the first hit
                    // returns true at once, ending the walk.
                    if (activePointer == -1) {
                        if (this.hasFlag(FLAG_ENABLED)) {
                            this.highlighted = false;
                            if (this.hitTest(actionX, actionY)) {
                                this.state = STATE_PRESSED;
                                this.dirty = DIRTY_PRESSED_STYLE;
                                this.activePointer = actionPointerId;
                                this.tracking = true;
                                if (this.hasFlag(FLAG_AUTO_FOCUS)) {
                                    this.highlighted = true;
                                }
                                if (this.listener != null) {
                                    this.listener.onTouchDown(this, event);
                                }
                                return true;
                            }
                            // With FLAG_CAPTURE, a miss still claims the pointer, so a later move
                            // onto the widget can press it. tracking stays false, so that release
                            // fires onTouchUp but no onPress.
                            if (this.hasFlag(FLAG_CAPTURE)) {
                                this.activePointer = actionPointerId;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // With FLAG_RETRIGGER, only the pointer that went up can end the press.
                    // Otherwise any pointer in the event carrying the owning id ends it, and the
                    // hit test still uses the acting pointer's position.
                    int eid = hasFlag(FLAG_RETRIGGER) ? actionPointerId : pointerId;
                    if (activePointer == eid) {
                        // onPress needs the release to land inside the hit area after a tracked
                        // press; onTouchUp then follows.
                        if (hitTest(actionX, actionY) && tracking && listener != null) {
                            listener.onPress(this);
                        }
                        if ((state != STATE_RELEASED || hasFlag(FLAG_RETRIGGER)) && listener != null) {
                            listener.onTouchUp(this, event);
                        }
                        state = STATE_RELEASED;
                        activePointer = -1;
                        tracking = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Entering the hit area raises onTouchMove once per entry, and leaving raises
                    // onTouchCancel once. tracking stays set, so moving back in and releasing
                    // still fires onPress.
                    if ((tracking || hasFlag(FLAG_CAPTURE)) && activePointer == pointerId) {
                        if (hitTest(x, y)) {
                            if (hasFlag(FLAG_ENABLED)) {
                                if (state != STATE_PRESSED) {
                                    state = STATE_PRESSED;
                                    if (hasFlag(FLAG_AUTO_FOCUS)) {
                                        highlighted = true;
                                    }
                                    if (listener != null) {
                                        listener.onTouchMove(this, event);
                                    }
                                }
                            }
                        } else if (state != STATE_RELEASED) {
                            state = STATE_RELEASED;
                            highlighted = false;
                            if (listener != null) {
                                listener.onTouchCancel(this, event);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // The system took the touch back: a held press ends as sliding off does,
                    // without onPress.
                    if (activePointer == pointerId) {
                        if (state != STATE_RELEASED && listener != null) {
                            listener.onTouchCancel(this, event);
                        }
                        state = STATE_RELEASED;
                        highlighted = false;
                        activePointer = -1;
                        tracking = false;
                    }
                    break;
            }
            i++;
        }
        // Returns true only when a press starts, the one case in which the touch is claimed.
        return false;
    }

    @Override
    public final boolean onKeyDown(int key) {
        if (!hasFlag(FLAG_DISABLED) && hasFlag(FLAG_EXCLUSIVE)) {
            // Only key code 4 is handled, and only with FLAG_EXCLUSIVE set and FLAG_DISABLED
            // clear. It starts a press like touch-down but takes no pointer, so activePointer
            // keeps its value.
            if (key == 4) {
                if (hasFlag(FLAG_ENABLED)) {
                    this.highlighted = false;
                    this.state = STATE_PRESSED;
                    this.dirty = DIRTY_PRESSED_STYLE;
                    this.tracking = true;
                    if (this.hasFlag(FLAG_AUTO_FOCUS)) {
                        this.highlighted = true;
                    }
                    if (this.listener != null) {
                        this.listener.onTouchDown(this, null);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyUp(int key) {
        if (!hasFlag(FLAG_DISABLED) && hasFlag(FLAG_EXCLUSIVE)) {
            // Releases without onPress, so a key press reports only onTouchDown and onTouchUp; it
            // returns true even when nothing was held.
            if (key == 4) {
                if ((state != STATE_RELEASED || hasFlag(FLAG_RETRIGGER)) && this.listener != null) {
                    this.listener.onTouchUp(this, null);
                }
                this.state = STATE_RELEASED;
                this.activePointer = -1;
                this.tracking = false;
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onButton(int button) {
        // Passes the button value to onRepeat as its count and never claims the event.
        if (this.listener != null) {
            this.listener.onRepeat(this, button);
        }
        return false;
    }

    @Override
    public final boolean draw(Painter painter) { return hasFlag(FLAG_AUTOHIDE) ? drawWidget(painter) : false; }

    @Override
    public final boolean isBusy() {
        // Returns true only while FLAG_EXCLUSIVE is set and FLAG_DISABLED is clear, and each such
        // call also sends onPress to the listener.
        if (hasFlag(FLAG_DISABLED) || !hasFlag(FLAG_EXCLUSIVE)) {
            return false;
        }
        if (this.listener != null) {
            this.listener.onPress(this);
        }
        return true;
    }
}

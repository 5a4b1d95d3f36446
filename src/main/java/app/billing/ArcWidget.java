/*
 * Makes a quarter-ring button. hitTest accepts touches whose angle around centerX, centerY lies in
 * a 90 degree arc and whose distance is from 32 to 132. drawBackground fills a pie wedge from a
 * separate draw center and start angle. setRing sets the touch geometry and setDrawPosition the
 * drawn one, so both must be called with matching values to keep touch and picture aligned.
 */
package app.billing;

import android.graphics.Paint;
import android.graphics.RectF;

import app.game.Painter;
import com.a.game.Renderer;

public final class ArcWidget extends Widget {
    protected int centerX = 0;
    protected int centerY = 0;
    protected int minRadius = 0;
    protected int maxRadius = 0;
    protected int startAngle = 0;
    protected int sweepAngle = 0;
    protected int drawX = 0;
    protected int drawY = 0;
    protected int drawMinRadius = 0;
    protected int drawRadius = 0;
    protected int drawStartAngle = 0;
    protected int drawSweep = 0;

    protected ArcWidget() {
         super();
    }

    /**
     * Unlike Widget.create, this does not register the widget with InputManager.instance.
     */
    public static ArcWidget createArc() {
        ArcWidget w = new ArcWidget();
        return w;
    }

    /**
     * Radii stay 32 to 132 and the sweep stays 90 degrees; only the center and start angle vary.
     * Clearing dirty drops any press style pending for the next draw.
     */
    public final void setRing(int cx, int cy, int startDeg) {
        this.centerX = cx;
        this.centerY = cy;
        this.minRadius = 32;
        this.maxRadius = 132;
        this.startAngle = startDeg;
        this.sweepAngle = 90;
        this.dirty = 0;
    }

    public final void setDrawPosition(int cx, int cy, int startDeg) {
        this.drawX = cx;
        this.drawY = cy;
        this.drawMinRadius = 32;
        this.drawRadius = 132;
        this.drawStartAngle = startDeg;
        this.drawSweep = 90;
        this.dirty = 0;
    }

    @Override
    public final boolean hitTest(int x, int y) {
        if (!hasFlag(FLAG_ENABLED)) return false;
        int dx = x - centerX;
        int dy = y - centerY;

        // With screen y growing downward, atan2 gives degrees clockwise from the positive x axis,
        // from -180 to 180, the same direction Canvas.drawArc uses; the int cast truncates toward
        // zero.
        double rad = Math.atan2(dy, dx);
        double deg = Math.toDegrees(rad);

        int angle = (int) deg;
        int minA = startAngle;
        int maxA = startAngle + sweepAngle - 1;

        // Wrap the angle by whole turns until it falls inside the arc, or give up once it overshoots.
        int offset = 0;
        // Example: startAngle 270 gives the arc 270 to 359. A touch straight above the center has
        // angle -90, which is below 270, so the offset of 360 moves it to 270, inside the arc.
        if (angle < minA) offset = 360;
        if (angle > maxA) offset = -360;

        boolean inArc = false;
        if (offset != 0) {
             while (true) {
                 if (offset > 0 && angle > maxA) return false;
                 if (offset < 0 && angle < minA) return false;
                 angle += offset;
                 if (angle < minA || angle > maxA) continue;
                 inArc = true;
                 break;
             }
        } else {
             inArc = true;
        }

        if (!inArc) return false;

        // The distance is truncated to an int, and both radius limits are inclusive.
        int dist = (int) Math.sqrt(dx*dx + dy*dy);
        if (dist < minRadius || dist > maxRadius) return false;

        return true;
    }

    @Override
    public final void drawBackground(Painter painter, int color) {
        int cx = drawX;
        int cy = drawY;
        int rOuter = drawRadius;
        int startA = drawStartAngle;

        painter.setColor(color);

        Renderer r = painter.renderState;
        // Writes into the shared static Renderer.clipRectF instead of allocating a new rectangle
        // on each draw.
        RectF oval = Renderer.clipRectF;
        oval.set(cx - rOuter, cy - rOuter, cx + rOuter, cy + rOuter);

        r.paint.setStyle(Paint.Style.FILL);
        r.paint.setXfermode(r.xfermode);
        r.paint.setColorFilter(r.colorFilter);

        // useCenter true closes the arc through the center, so the whole wedge out to drawRadius
        // is filled.
        r.canvas.drawArc(oval, startA, drawSweep, true, r.paint);
    }
}

/*
 * TouchArea calls these: start for a press inside its bounds, move, end, and key from onButton.
 */
package app.billing;

public abstract interface TouchAreaListener
{
    public abstract boolean onDragStart(TouchArea area);
    public abstract boolean onDragKey(TouchArea area, int key);
    public abstract boolean onDragEnd(TouchArea area);
    public abstract boolean onDragMove(TouchArea area);
}

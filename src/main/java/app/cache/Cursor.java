package app.cache;

/**
 * One placed animation: a row of a ResultTable, or an anchor the map moves an effect between.
 * The sprite is created with the cursor, so callers can set its images right away.
 */
public final class Cursor {
    public final AnimatedSprite sprite = new AnimatedSprite();
    /** Set by the owner when the cursor is drawn some other way; ResultTable then skips it. */
    public boolean active;

    public final void setPosition(int x, int y) {
        sprite.setPosition(x, y);
    }

    /** Drops the animation data and images the sprite holds. */
    public final void release() {
        sprite.reset();
    }
}

package app.cache;

import app.game.Painter;

/**
 * An animation placed in map coordinates. The map draws each active effect on its layer, first
 * shifting it by the camera.
 */
public final class Effect {
    public boolean active;
    final AnimatedSprite sprite = new AnimatedSprite();
    private int shiftX;
    private int shiftY;

    /**
     * The shift holds for the next draw only, so passing the camera every frame does not make the
     * effect drift.
     */
    public final void moveBy(int dx, int dy) {
        shiftX += dx;
        shiftY += dy;
    }

    public final void draw(Painter g) {
        int x = sprite.x;
        int y = sprite.y;
        sprite.setPosition(x + shiftX, y + shiftY);
        sprite.draw(g);
        sprite.setPosition(x, y);
        shiftX = 0;
        shiftY = 0;
    }
}

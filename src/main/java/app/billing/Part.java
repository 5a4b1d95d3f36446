/*
 * Holds one image slot of an AnimatedWidget: whether it is drawn, plus the sprite, size and
 * offsets that setPart fills in.
 */
package app.billing;

import app.game.Sprite;

final class Part {
    boolean visible;
    Sprite image;
    int width;
    int height;
    int offsetX;
    int offsetY;
    final AnimatedWidget owner;

    public Part(AnimatedWidget owner) {
        this.owner = owner;
        visible = false;
        image = null;
        width = 0;
        height = 0;
        offsetX = 0;
        offsetY = 0;
    }
}

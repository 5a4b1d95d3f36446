/*
 * Draws a directional pad as four ArcWidget pads around one center point, plus an optional arrow
 * sprite, and create registers the panel with InputManager. update picks which arrow sequence the
 * sprite shows from the direction bits held in InputState. draw paints that sprite, or a plain
 * image, at the center while the panel is visible. onTouch hands every touch to all four pads, and
 * onButton saves or restores the pads' state for ids 0 and 1.
 */
package app.billing;

import android.view.MotionEvent;

import app.cache.AnimatedSprite;
import app.game.InputState;
import app.game.Painter;
import app.game.Sprite;

import com.a.game.Renderer;

public final class DpadPanel implements InputHandler
{
    protected ArcWidget[] pads;
    protected boolean visible;
    protected int centerX;
    protected int centerY;
    protected Sprite[] textures = new Sprite[1];
    protected AnimatedSprite input;

    protected DpadPanel()
    {
        // Each pad gets a PressListener with the id at its index. These are the same numbers
        // GestureInput uses for up, right, down and left.
        final int[] IDS = { 17, 18, 19, 16 };

        pads = new ArcWidget[4];

        for (int i = 0; i < 4; ++i)
        {
            pads[i] = ArcWidget.createArc();
            // Pad i is placed at angle i * 90 - 135, giving -135, -45, 45 and 135 for i = 0 to 3,
            // all around (132, 132).
            pads[i].setRing(132, 132, (i * 90) - 135);
            pads[i].setDrawPosition(132, 132, (i * 90) - 135);
            pads[i].setLayer(Renderer.argb(255, 255, 255, 96));
            pads[i].setDisabledColor(Renderer.rgb(0x98, 0x98, 0x90));
            pads[i].setLabel("");
            pads[i].setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
            pads[i].setFlag(0x01, false);
            pads[i].setFlag(0x08, true);
            pads[i].setFlag(0x10, true);
            pads[i].setFlag(0x40, true);
            pads[i].setListener(new PressListener(IDS[i]));
        }

        visible = false;
        centerX = 132;
        centerY = 132;

        textures[0] = null;
        input = null;
    }

    public static DpadPanel create()
    {
        DpadPanel panel = new DpadPanel();

        InputManager.instance.register(panel);

        return panel;
    }

    /**
     * Moves the pad center to (x + 132, y + 132). For example, setCenter(100, 0) puts it at (232,
     * 132), which draw then uses for the sprite.
     */
    public final void setCenter(int x, int y)
    {
        for (int i = 0; i < 4; ++i)
        {
            pads[i].setRing(x + 132, y + 132, (i * 90) - 135);
            pads[i].setDrawPosition(x + 132, y + 132, (i * 90) - 135);
        }

        centerX = x + 132;
        centerY = y + 132;
    }

    public final void bind(Sprite image, AnimatedSprite arrows)
    {
        textures[0] = image;
        input = arrows;

        // The panel hands its one-element textures array itself to the sprite, so both refer to
        // the same array. arrows must not be null here.
        input.images = textures;
    }

    public final void setVisible(boolean value)
    {
        for (int i = 0; i < 4; ++i)
            pads[i].setFlag(0x01, value);

        visible = value;
    }

    @Override
    public final boolean onKeyDown(int button)
    {
        return false;
    }

    @Override
    public final boolean draw(Painter painter)
    {
        // When the panel is hidden nothing is drawn. The result is always false, so dispatchDraw
        // goes on to earlier handlers.
        if (!visible)
            return false;

        if (input != null)
        {
            input.setPosition(centerX, centerY);
            input.draw(painter);
        }
        else
        {
            if (textures[0] != null)
                painter.drawImage(textures[0], centerX, centerY);
        }

        return false;
    }

    @Override
    public final boolean onTouch(MotionEvent event)
    {
        boolean sourceEvent = false;

        // Every pad sees the event even after one of them consumes it. The result is true if any
        // pad returned true.
        for (int i = 0; i < 4; ++i)
            if (pads[i].onTouch(event))
                sourceEvent = true;

        return sourceEvent;
    }

    @Override
    public final boolean update()
    {
        // Picks the arrow sequence from the held direction bits
        int value = 0;

        // Earlier tests win: with bits 0x20000 and 0x10000 both held, value is 1. With none of the
        // four bits held, value stays 0.
        if (InputState.isPressed(0x20000))
            value = 1;
        else if (InputState.isPressed(0x40000))
            value = 2;
        else if (InputState.isPressed(0x80000))
            value = 3;
        else if (InputState.isPressed(0x10000))
            value = 4;

        if (input != null)
            input.setSequence(value);

        return false;
    }

    @Override
    public final boolean onKeyUp(int button)
    {
        return false;
    }

    @Override
    public final boolean isBusy()
    {
        return false;
    }

    @Override
    public final boolean onButton(int id)
    {
        for (int i = 0; i < 4; ++i)
        {
            // For id 0, each pad's saveState runs before its flags change. id 1 calls
            // restoreState, and other ids leave the pads alone. The result is always false, so
            // dispatchButton continues to later handlers.
            switch (id)
            {
                case 0:
                    pads[i].saveState();
                    pads[i].setFlag(0x08, false);
                    pads[i].setFlag(0x10, false);
                    pads[i].setFlag(0x40, true);
                    break;
                case 1:
                    pads[i].restoreState();
                    break;
                default:
                    break;
            }
        }

        return false;
    }
}

/*
 * Builds a 3-by-4 keypad of twelve Widgets, each with a label and a GridButtonListener that
 * carries its id, and create registers the grid with InputManager. Every InputHandler method
 * returns false, so InputManager's dispatch loops always pass over the grid to later handlers.
 * bindTexture gives all twelve buttons one image, and relayout shifts the whole grid 536 along x.
 */
package app.billing;

import android.view.MotionEvent;

import app.game.Painter;
import app.game.Sprite;

import com.a.game.Renderer;

public final class ButtonGrid implements InputHandler
{
    protected Widget[] buttons;

    protected ButtonGrid()
    {
        // IDS and LABELS are matched by index, so button i gets id IDS[i] and label LABELS[i], and
        // both arrays need twelve entries. For example, index 10, the middle of the bottom row,
        // gets id 0.
        final int[] IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11 };
        final String[] LABELS = { "\uFF11", "\uFF12", "\uFF13", "\uFF14", "\uFF15", "\uFF16", "\uFF17", "\uFF18", "\uFF19", "\uFF0A", "\uFF10", "\uFF03" };

        buttons = new Widget[12];

        for (int i = 0; i < 12; ++i)
        {
            buttons[i] = Widget.create();
            // Cell i sits at column i % 3 and row i / 3, 88 apart. For i = 7 that is column 1, row
            // 2, so the corner is (88, 176), and the hit rectangle gets corner (92, 180) with 80,
            // 80.
            buttons[i].setBounds((i % 3) * 88 + 0, (i / 3) * 88 + 0, 88, 88);
            buttons[i].setHitRect((i % 3) * 88 + 0 + 4, (i / 3) * 88 + 0 + 4, 88 - 8, 88 - 8);
            buttons[i].setLayer(Renderer.argb(255, 255, 255, 96));
            buttons[i].setDisabledColor(Renderer.rgb(0x98, 0x98, 0x90));
            buttons[i].setLabel(LABELS[i]);
            buttons[i].setColor(Renderer.rgb(0xF0, 0xF0, 0xE8));
            buttons[i].setFlag(0x01, false);
            buttons[i].setListener(new GridButtonListener(this, IDS[i]));
        }
    }

    /**
     * InputManager.instance must be assigned before this runs. Registering appends the grid after
     * the existing handlers.
     */
    public static ButtonGrid create()
    {
        ButtonGrid grid = new ButtonGrid();

        InputManager.instance.register(grid);

        return grid;
    }

    public final void bindTexture(Sprite texture)
    {
        for (int i = 0; i < 12; ++i)
            buttons[i].setImage(texture);
    }

    @Override
    public final boolean onKeyDown(int button)
    {
        return false;
    }

    @Override
    public final boolean draw(Painter painter)
    {
        return false;
    }

    @Override
    public final boolean onTouch(MotionEvent event)
    {
        return false;
    }

    @Override
    public final boolean update()
    {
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
    public final boolean onButton(int button)
    {
        return false;
    }

    public final void relayout()
    {
        int drawX = 536;
        int drawY = 0;

        for (int i = 0; i < 12; ++i)
        {
            // Uses the same cell arithmetic as the constructor with x offset 536, so button 7's
            // corner moves from (88, 176) to (624, 176).
            buttons[i].setBounds((i % 3) * 88 + drawX, (i / 3) * 88 + drawY, 88, 88);
            buttons[i].setHitRect((i % 3) * 88 + drawX + 4, (i / 3) * 88 + drawY + 4, 88 - 8, 88 - 8);
        }
    }
}

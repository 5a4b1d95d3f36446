/*
 * Keeps an ordered list of InputHandlers and passes each event along it, stopping at the first
 * handler that returns true. Key, touch, button and busy queries go from first to last, drawing
 * goes from last to first, and update reaches every handler whatever they return. The static
 * instance must be assigned before any handler's create method runs, and every method locks the
 * manager.
 */
package app.billing;

import android.view.MotionEvent;

import app.game.Painter;

import java.util.Vector;

public final class InputManager
{
    private Vector handlers;

    /**
     * This is set by outside code. The create methods of the handlers call through it.
     */
    public static InputManager instance;

    public InputManager()
    {
        handlers = new Vector();
    }

    /**
     * Adding the same handler twice is ignored. The method returns the index of the existing
     * entry, or of the new last entry.
     */
    public final synchronized int register(InputHandler handler)
    {
        int index = handlers.indexOf(handler);

        if (index < 0)
        {
            handlers.add(handler);

            index = handlers.indexOf(handler);
        }

        return index;
    }

    /**
     * Results are ignored, and the count is read once before the loop.
     */
    public final synchronized boolean updateAll()
    {
        int count = this.handlers.size();

        for (int i = 0; i < count; ++i)
            ((InputHandler)this.handlers.get(i)).update();

        return false;
    }

    public final synchronized boolean dispatchKeyDown(int button)
    {
        int totalHandlers = handlers.size();
        boolean sourceEvent = false;

        for (int i = 0; i < totalHandlers; ++i)
        {
            if (((InputHandler)handlers.get(i)).onKeyDown(button))
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }

    public final synchronized boolean dispatchDraw(Painter painter)
    {
        boolean sourceEvent = false;

        // Walking backwards means the most recently added handler is asked first.
        for (int i = handlers.size() - 1; i >= 0; --i)
        {
            if (((InputHandler)handlers.get(i)).draw(painter))
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }

    public final synchronized boolean dispatchTouch(MotionEvent event)
    {
        int handlerCount = handlers.size();
        boolean sourceEvent = false;

        for (int i = 0; i < handlerCount; ++i)
        {
            if (((InputHandler)handlers.get(i)).onTouch(event))
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }

    public final synchronized int insertHandler(InputHandler handler)
    {
        int index = handlers.indexOf(handler);

        if (index < 0)
        {
            // Inserts at position 2, shifting later handlers back. Vector.add throws unless at
            // least two handlers are already present.
            handlers.add(2, handler);

            index = handlers.indexOf(handler);
        }

        return index;
    }

    public final synchronized boolean anyBusy()
    {
        int handlerCount = handlers.size();
        boolean sourceEvent = false;

        for (int i = 0; i < handlerCount; ++i)
        {
            if (((InputHandler)handlers.get(i)).isBusy())
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }

    public final synchronized boolean dispatchKeyUp(int button)
    {
        int handlerCount = handlers.size();
        boolean sourceEvent = false;

        for (int i = 0; i < handlerCount; ++i)
        {
            if (((InputHandler)handlers.get(i)).onKeyUp(button))
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }

    public final synchronized int unregister(InputHandler handler)
    {
        int index = handlers.indexOf(handler);

        // Returns the index the handler had, or -1 when it was absent.
        if (index >= 0)
            handlers.remove(handler);

        return index;
    }

    public final synchronized boolean dispatchButton(int button)
    {
        int totalHandlers = handlers.size();
        boolean sourceEvent = false;

        for (int i = 0; i < totalHandlers; ++i)
        {
            if (((InputHandler)handlers.get(i)).onButton(button))
            {
                sourceEvent = true;
                break;
            }
        }

        return sourceEvent;
    }
}

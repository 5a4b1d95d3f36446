/*
 * Holds three font helpers built from fixed mode values and tracks which one is current.
 * selectFont chooses the current font from a width. measureText and breakTextIndex then measure
 * with that font, so until selectFont succeeds they use fonts[0].
 */
package app.game;

import com.a.game.FontHelper;

public final class FontSet
{
    
    private final int fontCount = 3;
    private FontHelper[] fonts = new FontHelper[3];
    private int currentIndex = 0;
    
    public FontSet()
    {
        fonts[0] = FontHelper.createForMode(0x71100400);
        fonts[1] = FontHelper.createForMode(0x71100100);
        fonts[2] = FontHelper.createForMode(0x71100200);
    }

    public final int measureText(String text)
    {
        FontHelper font = fonts[currentIndex];
        return font.measureWidth(text);
    }
    
    public final int breakTextIndex(String text, int start, int end, int maxWidth)
    {
        FontHelper font = fonts[currentIndex];
        // end is a length, not an end index: the slice runs from start to start+end. The result
        // adds start back, so it indexes into the full text.
        String targetText = text.substring(start, start + end);
        return start + font.paint.breakText(targetText, true, maxWidth, null);
    }
    
    // Picks the largest font whose size and full-width glyph fit into the given width.
    public final FontHelper selectFont(int width)
    {
        // When no font fits, the method returns fonts[0] but leaves currentIndex as it was.
        FontHelper selectedFont = fonts[0];

        for (int index = fontCount - 1; index >= 0; index--) {
            if (fonts[index].getTextSize() <= width &&
            	fonts[index].measureWidth("＠") <= width) {
                selectedFont = fonts[index];
                currentIndex = index;
                break;
            }
        }
        
        return selectedFont;
    }

}

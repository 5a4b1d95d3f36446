/*
 * Pairs a public offset, starting at 0, with a length fixed at construction.
 */
package app.game;

public final class Span
{
    public int offset = 0;
    public int length;

    public Span(int length)
    {
        this.length = length;
    }
}

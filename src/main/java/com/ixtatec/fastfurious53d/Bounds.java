/*
 * Holds four public integer edges; the constructor ignores its scenery argument.
 */
package com.ixtatec.fastfurious53d;

public final class Bounds
{
    public int left;

    public int top;

    public int right;

    public int bottom;

    public Bounds(Scenery scenery)
    {
    }
}

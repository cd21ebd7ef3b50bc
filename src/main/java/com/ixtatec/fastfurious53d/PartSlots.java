/*
 * Holds a count, index, flags and start and end values, plus four parallel int arrays of five
 * entries each.
 */
package com.ixtatec.fastfurious53d;

final class PartSlots
{
    public int count;

    public int index;

    public int flags;

    public int[] ids = new int[5];

    public int[] types = new int[5];

    public int[] offsets = new int[5];

    public int[] sizes = new int[5];

    public int start;

    public int end;

    PartSlots()
    {
    }
}

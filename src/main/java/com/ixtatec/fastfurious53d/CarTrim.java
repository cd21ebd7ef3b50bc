/*
 * Holds one trim: its variant index, colour, part slots where 255 means no mesh, and the overlays
 * drawn onto the body texture.
 */
package com.ixtatec.fastfurious53d;

final class CarTrim
{
    public String name = null;

    public int variantIndex = 0;

    public int colorIndex = 0;

    public int extentX;

    public int extentY;

    public int extentZ;

    public int[] slots = null;

    public int overlayCount = 0;

    public int[] overlayIndices = null;

    public int engineIndex;

    public int handlingIndex;

    public CarTrim()
    {
    }
}

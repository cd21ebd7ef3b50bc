package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the phone's own font onto MainCanvas.renderTarget. Anchor 1 centres on x, 8
 * ends at x, anything else starts at x; y is the top of the first line.
 */
final class GameFont
{
    /**
     * One font serves both drawing and measuring, so the widths drawWrapped checks match what is
     * drawn.
     */
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    final void drawSubstring(String s, int offset, int length, int x, int y, int anchor)
    {
        Graphics g = MainCanvas.renderTarget;
        g.setFont(font);
        g.setColor(0xffffff);
        // 1 and 8 are the values of Graphics.HCENTER and Graphics.RIGHT and pass through
        // unchanged; any other anchor becomes LEFT.
        g.drawSubstring(s, offset, length, x, y, (anchor == 1 || anchor == 8 ? anchor : Graphics.LEFT) | Graphics.TOP);
    }

    /**
     * Breaks the text at spaces and line ends so no line is wider than width, and draws the lines
     * one under the other. The last three arguments are not used.
     */
    final void drawWrapped(String s, int offset, int length, int width, int x, int y, int anchor, int first, int lines, int colour)
    {
        int end = offset + length;

        while (offset < end)
        {
            int cut = offset;
            int next = offset;

            for (int i = offset; i <= end; i++)
            {
                if (i == end || s.charAt(i) == ' ' || s.charAt(i) == '\n')
                {
                    // The first break of a line is always taken. A word wider than width still
                    // gets its own line, and offset always moves forward.
                    if (cut > offset && font.substringWidth(s, offset, i - offset) > width)
                    {
                        break;
                    }

                    cut = i;
                    // next steps past the space or line end, which is never drawn.
                    next = i + 1;

                    if (i < end && s.charAt(i) == '\n')
                    {
                        break;
                    }
                }
            }

            drawSubstring(s, offset, cut - offset, x, y, anchor);
            y += font.getHeight();
            offset = next;
        }
    }
}

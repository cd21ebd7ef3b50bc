/*
 * Checks that the headless host starts the MIDlet and paints its intro, that key codes map to bits
 * of keys, and that a failed check throws and stops the game.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameMIDletTest
{
    @Test
    public void theHostStartsTheMidletAndPaintsTheFirstFrame() throws Exception
    {
        MainCanvas game = Host.game();

        assertNotNull("no frame was painted", Host.firstFrame);
        assertEquals(MainCanvas.STATE_INTRO, Host.firstState);
        assertSame(game, Display.getDisplay(MainCanvas.midlet).getCurrent());
    }

    @Test
    public void keysSetAndClearTheirBits() throws Exception
    {
        MainCanvas game = Host.game();
        game.clearKeys();

        // -6 sets 0x80, the 5 key sets 1 << 21 and the LEFT game key sets 4.
        game.keyPressed(-6);
        game.keyPressed(Canvas.KEY_NUM5);
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        assertEquals(0x80 | 1 << 21 | 4, game.keys);

        // The release clears only the 5 bit; -7 then adds 0x40.
        game.keyReleased(Canvas.KEY_NUM5);
        game.keyPressed(-7);
        assertEquals(0x80 | 0x40 | 4, game.keys);
        // All tests share this game, so no key is left held.
        game.clearKeys();
    }

    @Test
    public void aFailedCheckStopsWithItsFileAndLine() throws Exception
    {
        MainCanvas game = Host.game();
        game.running = true;

        try
        {
            // The message is the file and the line joined by a colon, and the game's running flag
            // drops to false.
            MainCanvas.check(false, "car.h", 3582, game);
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("car.h:3582", e.getMessage());
        }
        assertFalse(game.running);
    }
}

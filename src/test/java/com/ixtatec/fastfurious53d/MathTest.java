/*
 * Checks the fixed-point maths on the shared game. sin and cos take 65536 per turn and return
 * 16384 for one, sinFine takes 256 per turn, atan2 gives 1 << 24 per turn, and decay values are
 * based on 65536.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathTest
{
    @Test
    public void sinesTakeTheirTurnsAndWrap() throws Exception
    {
        MainCanvas game = Host.game();

        assertEquals(16384, game.sin(16384));
        assertEquals(16384, game.sin(16384 + 65536 * 3));
        assertEquals(-16384, game.sin(-16384));
        assertEquals(0, game.cos(16384));
        // An eighth of a turn gives 16384 · √2/2 ≈ 11585.
        assertEquals(11585, game.sin(8192), 1);
        assertEquals(16384, game.sinFine(64));
        assertEquals(-16384, game.cosFine(128 + 256));
        assertEquals(-16384, game.sinFine(-64));
        // Index 191 is 63 plus half of the 256-entry turn, so the sign flips.
        assertEquals(-game.sineTable[63], game.sineTable[191]);
    }

    @Test
    public void atan2GivesTheAngleWhoseSineGoesWithItsFirstArgument() throws Exception
    {
        MainCanvas game = Host.game();

        assertEquals(0, game.atan2(0, 100));
        assertEquals(1 << 22, game.atan2(100, 0));
        assertEquals(1 << 23, game.atan2(0, -100));
        assertEquals(3 << 22, game.atan2(-100, 0));
        assertEquals(1 << 21, game.atan2(50, 50), 200);
        int angle = game.atan2(-3000, -4000);
        // angle >> 8 turns the 24-bit angle into the 16-bit one that sin takes. For the 3-4-5
        // pair, sin is about -3000 · 16384 / 5000 = -9830.
        assertEquals(-3000 * 16384 / 5000, game.sin(angle >> 8), 60);
        assertEquals(-4000 * 16384 / 5000, game.cos(angle >> 8), 60);
    }

    @Test
    public void decaysFallByEOverTheirScale() throws Exception
    {
        MainCanvas game = Host.game();

        assertEquals(65536, game.decay(0));
        // 1024 and 65536 are the two scales, and one scale below zero gives 65536/e ≈ 24109 for
        // each. -1040384 is 15.875 scales, small enough to round to 0.
        assertEquals(24109, game.decay(-1024), 250);
        assertEquals(24109, game.decayWide(-65536), 250);
        assertEquals(0, game.decayWide(-1040384));
        for (int i = 0; i < 1000; i++)
        {
            assertTrue(game.randomInt() >= 0);
        }
    }
}

/*
 * Checks the main menu on English texts with no catalog URL: moving and wrapping the selection,
 * the fourth entry appearing with a URL, starting a mode, returning from a finished race, and the
 * outcome messages.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest
{
    MainCanvas game;

    MenuScreen menu;

    @Before
    public void openTheMenuInEnglish() throws Exception
    {
        game = Host.menu();
        menu = game.menuScreen;
        menu.setLanguage(0);
        menu.reloadTexts();
        menu.selected = 0;
        game.hasCatalogUrl = false;
    }

    @Test
    public void theMenuStartsTheChosenModeAndTheEndReturnsToIt() throws Exception
    {
        // DOWN selects entry 1, so FIRE starts mode 1 with the player in drift mode.
        game.keys = Host.DOWN;
        game.update(33);
        game.keys = Host.FIRE;
        game.update(33);

        assertEquals(MainCanvas.STATE_RACE, game.state);
        assertEquals(1, game.raceSettings.mode);
        assertTrue(game.playerCar.driftMode);

        // Setting a finish place ends the race on the next frame, and FIRE then returns to the
        // menu.
        game.playerCar.finishPlace = 3;
        Host.drive(game, 0, 33);
        assertEquals(MainCanvas.RACE_FINISHED, game.gameState);
        game.keys = Host.FIRE;
        game.update(33);
        assertEquals(MainCanvas.STATE_MENU, game.state);
    }

    @Test
    public void upAndDownWrapRoundTheEntries() throws Exception
    {
        // UP from 0 gives (0 + 3 - 1) % 3 = 2; the 1 << 24 bit moves down, giving (2 + 1) % 3 = 0.
        menu.handleKey(Host.UP);
        assertEquals(2, menu.selected);
        menu.handleKey(1 << 24);
        assertEquals(0, menu.selected);
    }

    @Test
    public void theCatalogEntryComesOnlyWithACatalogUrl() throws Exception
    {
        assertEquals(3, menu.entryCount());
        game.hasCatalogUrl = true;
        // With four entries, UP from 0 reaches (0 + 4 - 1) % 4 = 3, the catalog entry.
        menu.handleKey(Host.UP);
        assertEquals(3, menu.selected);
    }

    @Test
    public void theOutcomeShowsThePlaceOnFinishAndBustedOnATakedown() throws Exception
    {
        game.startRace(0);
        Host.drive(game, 0, 4100);
        game.playerCar.finishPlace = 2;
        Host.drive(game, 0, 33);
        Host.paint(game);
        assertEquals("Finished in place 2", game.messageText);
        assertEquals(MainCanvas.RACE_FINISHED, game.gameState);
        game.endRace();

        // Mode 2 is the chase; forcing the takedown state shows the busted text.
        game.startRace(2);
        game.setGameState(MainCanvas.RACE_TAKEDOWN);
        Host.paint(game);
        assertEquals("Busted!", game.messageText);
        game.endRace();
    }
}

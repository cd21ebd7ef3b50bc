/*
 * Drives IntroController from the splash through the language, notice and sound screens to the
 * main menu, checking what each choice stores. It also checks that the saved choices come back on
 * a fresh start. Each test begins with no language, English texts, no saved option and the notice
 * on.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class IntroControllerTest
{
    MainCanvas game;

    IntroController intro;

    @Before
    public void startTheIntroWithNoLanguage() throws Exception
    {
        game = Host.game();
        // setLanguage(-1) is also written to setting 0, so the intro starts as on a first run.
        game.menuScreen.setLanguage(-1);
        game.menuScreen.reloadTexts();
        game.savedOption = -1;
        game.showNotice = true;
        game.setState(MainCanvas.STATE_INTRO);
        intro = game.intro;
    }

    /** One frame as the loop runs it, with the keys pressed for it. */
    private void frame(int keys) throws Exception
    {
        game.keys = keys;
        game.update(100);
        Host.paint(game);
    }

    /**
     * Runs at most 100 frames of 100 ms, then requires the phase to equal the one asked for, not
     * to pass it.
     */
    private void frameUntilPhase(int phase) throws Exception
    {
        for (int i = 0; i < 100 && intro.phase < phase; i++)
        {
            frame(0);
        }
        assertEquals(phase, intro.phase);
    }

    @Test
    public void theScreensRunFromSplashToTheMainMenu() throws Exception
    {
        frameUntilPhase(3);
        assertTrue(game.data.meshTable != null);

        // Two RIGHT presses move from English to index 2, whose texts are Italian, and FIRE takes
        // it. The left soft key at phase 5 turns sound on, stored as option 2.
        frame(Host.RIGHT);
        frame(Host.RIGHT);
        frame(Host.FIRE);
        frameUntilPhase(4);
        frame(Host.FIRE);
        frameUntilPhase(5);
        frame(Host.LEFT_SOFT);
        frameUntilPhase(7);
        frame(Host.FIRE);
        frame(Host.FIRE);
        frame(0);

        assertEquals(MainCanvas.STATE_MENU, game.state);
        assertEquals(2, game.menuScreen.language);
        assertEquals("Premi 5 per iniziare", game.menuScreen.texts[73]);
        assertEquals(2, game.savedOption);
        assertTrue(game.soundOn);
    }

    @Test
    public void theLanguageChoiceStaysWithinTheFiveAndLoadsItsTexts() throws Exception
    {
        intro.phase = 3;
        intro.timer = 1000;

        // LEFT and UP at the first language leave the index at 0, and six RIGHT presses followed
        // by DOWN stop at 4, so the index clamps rather than wraps.
        intro.handleKey(Host.LEFT);
        intro.handleKey(Host.UP);
        assertEquals(0, intro.languageIndex);
        for (int i = 0; i < 6; i++)
        {
            intro.handleKey(Host.RIGHT);
        }
        intro.handleKey(Host.DOWN);
        assertEquals(4, intro.languageIndex);

        intro.handleKey(Host.FIRE);
        assertEquals(4, game.menuScreen.language);
        assertEquals("Pulsa 5 para empezar", game.menuScreen.texts[73]);
        assertEquals(4, intro.phase);
    }

    @Test
    public void aSetLanguageSkipsTheLanguageScreen() throws Exception
    {
        game.menuScreen.setLanguage(1);
        intro.phase = 2;
        // The timer is past 3000 and a language is already set, so phase 2 goes straight to 4.
        intro.timer = 3001;

        intro.update(0);

        assertEquals(4, intro.phase);
    }

    @Test
    public void thePromptCountsDownAndTheSoftKeysChooseTheSound() throws Exception
    {
        intro.phase = 5;
        intro.timer = 1000;
        // subStep counts ms of the ten-second countdown: 500 ms in shows 10 seconds, and 9500 ms
        // in shows 1 second in the singular.
        intro.subStep = 500;
        Host.paint(game);
        assertEquals("Turn the sound on? Starting in 10 seconds.", game.messageText);
        intro.subStep = 9500;
        Host.paint(game);
        assertEquals("Turn the sound on? Starting in 1 second.", game.messageText);

        intro.handleKey(Host.LEFT_SOFT);
        assertEquals(2, game.savedOption);
        assertTrue(game.soundOn);

        // The right soft key stores option 0 in setting 1 and turns sound off.
        intro.handleKey(Host.RIGHT_SOFT);
        assertEquals(0, game.savedOption);
        assertFalse(game.soundOn);
        assertEquals(0, game.readSetting(1));
    }

    @Test
    public void theChoicesAreKeptForTheNextStart() throws Exception
    {
        game.menuScreen.setLanguage(3);
        game.applySavedOption(2);
        game.savedOption = -1;
        game.soundOn = false;

        // A fresh MenuScreen reads language 3 back from setting 0 and loads the German texts;
        // loadSound restores option 2 and turns sound on.
        MenuScreen next = new MenuScreen(game);
        game.loadSound();

        assertTrue(next.isLanguageSet());
        assertEquals("5 drücken zum Starten", next.texts[73]);
        assertEquals(2, game.savedOption);
        assertTrue(game.soundOn);
    }
}

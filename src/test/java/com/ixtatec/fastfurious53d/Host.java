package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless host, then lets the tests drive its canvas. */
final class Host
{
    static MainCanvas game;

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100, LEFT_SOFT = 0x80, RIGHT_SOFT = 0x40;

    /** The running game with its frame loop stopped, so a test calls update and paint itself. */
    static synchronized MainCanvas game() throws Exception
    {
        if (game == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", GameMIDlet.class.getName() });
            game = ((GameMIDlet) MainCanvas.midlet).canvas;
            game.stop();
            game.thread.join();
        }
        return game;
    }

    /** The game booted and in the main menu. */
    static MainCanvas menu() throws Exception
    {
        MainCanvas game = game();
        if (game.data.meshTable == null)
        {
            game.bootTask.run();
        }
        game.setState(MainCanvas.STATE_MENU);
        return game;
    }

    static Image paint(MainCanvas game)
    {
        Image screen = Image.createImage(game.width, game.height);
        game.paint(screen.getGraphics());
        return screen;
    }

    /** Runs the race for ms milliseconds in 33 ms frames with the keys held, painting each frame. */
    static void drive(MainCanvas game, int keys, int ms) throws Exception
    {
        Image screen = Image.createImage(game.width, game.height);

        for (int t = 0; t < ms && game.gameState == MainCanvas.RACE_RUNNING; t += 33)
        {
            game.keys = keys;
            game.update(33);
            game.paint(screen.getGraphics());
        }
    }
}

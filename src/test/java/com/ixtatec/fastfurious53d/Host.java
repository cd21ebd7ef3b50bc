package com.ixtatec.fastfurious53d;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's headless host, then lets the tests drive its canvas. */
final class Host
{
    static MainCanvas game;

    /** What the host's own frame loop painted first, and the screen it was on. */
    static javax.microedition.lcdui.Graphics firstFrame;
    static int firstState;

    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x100, LEFT_SOFT = 0x80, RIGHT_SOFT = 0x40;

    /** The running game with its frame loop stopped, so a test calls update and paint itself. */
    static synchronized MainCanvas game() throws Exception
    {
        // Boots once per JVM; later calls reuse the game.
        if (game == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", GameMIDlet.class.getName() });
            // Waits up to 200 × 50 ms, that is 10 s, for the first frame's render target.
            for (int i = 0; i < 200 && MainCanvas.renderTarget == null; i++)
            {
                Thread.sleep(50);
            }
            game = ((GameMIDlet) MainCanvas.midlet).canvas;
            // Captured before the loop stops, so they hold the host's own first frame.
            firstFrame = MainCanvas.renderTarget;
            firstState = game.state;
            // Joining ensures the loop thread has ended before tests call update and paint
            // themselves.
            game.stop();
            game.thread.join();
        }
        return game;
    }

    /** The game booted and in the main menu. */
    static MainCanvas menu() throws Exception
    {
        MainCanvas game = game();
        // A null table means the boot has not run, so it runs on this thread.
        if (game.data.meshTable == null)
        {
            game.bootTask.run();
        }
        game.setState(MainCanvas.STATE_MENU);
        return game;
    }

    /** A race of mode 0 one frame in, its 3D drawn to the recorder. */
    static MainCanvas race(Recorder recorder) throws Exception
    {
        MainCanvas game = menu();
        game.startRace(0);
        drive(game, 0, 33);
        // Swapped in after the first frame, so only later draws are counted.
        game.renderer.graphics = recorder;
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

        // Stops early once the race leaves RACE_RUNNING. 4100 ms gives 125 frames, and 33 ms gives
        // one.
        for (int t = 0; t < ms && game.gameState == MainCanvas.RACE_RUNNING; t += 33)
        {
            // Set again each frame, so the keys stay held across frames.
            game.keys = keys;
            game.update(33);
            game.paint(screen.getGraphics());
        }
    }

    /** Put in the renderer's place, it keeps each node it is asked to draw. */
    static final class Recorder extends Graphics3D
    {
        Vector rendered = new Vector();

        /**
         * Records the node and draws nothing.
         */
        public void render(Node node, Transform transform)
        {
            rendered.addElement(node);
        }

        int count(Object node)
        {
            int n = 0;
            for (int i = 0; i < rendered.size(); i++)
            {
                // Counts the same object only, not equal ones.
                n += rendered.elementAt(i) == node ? 1 : 0;
            }
            return n;
        }
    }
}

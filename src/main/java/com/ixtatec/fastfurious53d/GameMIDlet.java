package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls: creates MainCanvas once, shows it and runs its frame loop while the
 * MIDlet is active.
 */
public final class GameMIDlet extends MIDlet
{
    MainCanvas canvas;

    protected void startApp()
    {
        // startApp runs again after a pause; the same canvas is then shown again and restarted.
        if (canvas == null)
        {
            MainCanvas.midlet = this;
            try
            {
                canvas = new MainCanvas();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e.toString());
            }
        }

        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        // destroyApp may come before startApp has made the canvas.
        if (canvas != null)
        {
            canvas.stop();
        }
    }
}

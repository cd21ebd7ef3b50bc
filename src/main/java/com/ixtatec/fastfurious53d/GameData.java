package com.ixtatec.fastfurious53d;

/**
 * The boot work, run once by IntroController: the renderer's modes, the car looks, the track and
 * the kept sound choice.
 */
final class GameData implements Runnable
{
    MainCanvas game;

    MeshTable meshTable;

    GameData(MainCanvas game)
    {
        this.game = game;
    }

    public void run()
    {
        try
        {
            // The renderer's modes are set before the meshes, the track and the sound are loaded.
            game.renderer.initRenderer();
            meshTable = new MeshTable(game);
            game.loadTrack();
            game.loadSound();
        }
        catch (Exception e)
        {
            // Any boot failure ends the game as an unchecked exception carrying only e.toString(),
            // without the cause's stack trace.
            throw new RuntimeException(e.toString());
        }
    }
}

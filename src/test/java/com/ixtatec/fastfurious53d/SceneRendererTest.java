/*
 * Starts a race through Host with a recorder that counts what is rendered, then checks
 * SceneRenderer. A frame must reach its mesh sets and the player's car mesh, texture offsets must
 * step with the frame count, and the visible list and nearby objects must be culled. Scenery tiles
 * must fill whole rows. After each test the race is ended and the track loaded again.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SceneRendererTest
{
    MainCanvas game;

    SceneRenderer renderer;

    Host.Recorder recorder = new Host.Recorder();

    @Before
    public void startARace() throws Exception
    {
        game = Host.race(recorder);
        renderer = game.renderer;
    }

    @After
    public void endTheRaceAndReloadTheScene() throws Exception
    {
        game.endRace();
        game.loadTrack();
    }

    @Test
    public void aRaceFrameIsDrawnThroughTheSceneRenderer()
    {
        Host.paint(game);

        assertTrue(game.visibleCount > 0);
        assertTrue(recorder.count(renderer.meshSets[1][0]) > 0);
        assertTrue(recorder.count(renderer.meshSets[0][1]) + recorder.count(renderer.meshSets[0][0]) > 0);
        assertTrue(recorder.count(game.data.meshTable.getVariantData(game.playerCar.view.trim.variantIndex).meshes[2]) > 0);
    }

    @Test
    public void texturesMoveByTheirStepAndRepeatEachPeriod()
    {
        float[] scaleBias = new float[3];
        game.frameCount = 5;
        renderer.animateTextures();
        game.texBuffers[0].getTexCoords(0, scaleBias);
        assertEquals(0.0F, scaleBias[1], 0.0F);
        // Only the V bias moves, by 512/65536 per frame, so frame 5 gives 2560/65536 = 0.0390625.
        assertEquals(512 * 5 / 65536.0F, scaleBias[2], 1e-6F);

        // Frame 133 is 5 past 128, and the bias matches frame 5, so the offset repeats every 128
        // frames.
        game.frameCount = 128 + 5;
        renderer.animateTextures();
        game.texBuffers[0].getTexCoords(0, scaleBias);
        assertEquals(512 * 5 / 65536.0F, scaleBias[2], 1e-6F);
    }

    @Test
    public void onlyListEntriesWithinTheMaskAreDrawnAndCounted()
    {
        // Each entry packs an object index in the high 16 bits and a mask in the low bits. With
        // visibleMask 1, masks 1 and 3 overlap it and 2 does not, so only objects 0 and 2 get
        // transforms and visibleCount is 2.
        game.visibleLists = new int[][] { { 0 << 16 | 1, 1 << 16 | 2, 2 << 16 | 3 } };
        game.listIndex = 0;
        game.visibleMask = 1;
        // With transforms cleared, any slot found non-null afterwards was filled by this call.
        renderer.transforms = null;

        renderer.renderVisibleObjects();

        assertEquals(2, game.visibleCount);
        assertNotNull(renderer.transforms[0]);
        assertNull(renderer.transforms[1]);
        assertNotNull(renderer.transforms[2]);
    }

    @Test
    public void onlyNearbyObjectsOnThePlayersLaneAreDrawn()
    {
        Car player = game.cars[0];
        game.nodeData = new int[] {
            player.posX + 20000, player.height, player.posZ + 19000, 0,
            player.posX, player.height, player.posZ, 0,
            player.posX - 30000, player.height, player.posZ + 10000, 0 };
        game.nearPairs = new short[] { 0, 0, 1, 1, 0, 2 };
        game.nearCount = 3;
        game.playerCar.laneId = 0;
        renderer.transforms = null;

        renderer.renderNearby();

        assertNotNull(renderer.transforms[0]);
        assertNull(renderer.transforms[1]);
        assertNull(renderer.transforms[2]);
    }

    @Test
    public void theSceneryTilesCoverTheScreenWidth()
    {
        Image screen = Image.createImage(game.width, game.height);
        MainCanvas.renderTarget = screen.getGraphics();
        renderer.drawScenery();

        int[] row = new int[game.width];
        int covered = 0;
        for (int y = 29; y < game.height; y++)
        {
            screen.getRGB(row, 0, game.width, 0, y, game.width, 1);
            boolean full = true;
            for (int x = 0; x < game.width; x++)
            {
                // A row counts only if every pixel is one of the two scenery colours, so any gap
                // across the width leaves it out.
                full &= (row[x] & 0xffffff) == 0x466e46 || (row[x] & 0xffffff) == 0x6e6450;
            }
            covered += full ? 1 : 0;
        }
        // The number of fully covered rows must equal the tile height at the player's node.
        assertEquals(game.tileHeight(game.playerCar.trackIndex), covered);
    }
}

/*
 * Checks how CarAppearance picks trims, builds textures and draws the body and parts, using the
 * Recorder in place of Graphics3D so that each test counts how often a mesh is drawn. Every test
 * works on car 1 of a fresh mode-0 race and ends the race afterwards.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.m3g.Texture2D;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CarAppearanceTest
{
    MainCanvas game;

    MeshTable table;

    CarAppearance view;

    Host.Recorder recorder = new Host.Recorder();

    @Before
    public void startARace() throws Exception
    {
        game = Host.race(recorder);
        table = game.data.meshTable;
        view = game.cars[1].view;
    }

    @After
    public void endTheRace() throws Exception
    {
        game.endRace();
    }

    /**
     * Adds up both meshes of part 0, loaded from wheels.m3g, so a wheel counts whichever mesh
     * draws it.
     */
    private int wheelsDrawn()
    {
        return recorder.count(table.parts[0].meshes[0]) + recorder.count(table.parts[0].meshes[1]);
    }

    @Test
    public void aCarWithATrimIsDrawnByCarRender()
    {
        view.setVariant(2);
        game.cars[1].render();

        // Trim 2 draws model 0's third mesh once, part 0's second mesh four times and part 1's
        // second mesh once.
        assertEquals(1, recorder.count(table.getVariantData(0).meshes[2]));
        assertEquals(4, recorder.count(table.parts[0].meshes[1]));
        assertEquals(1, recorder.count(table.parts[1].meshes[1]));
    }

    @Test
    public void texturesAreRebuiltOnlyWhenTheTrimChanges()
    {
        view.setVariant(1);
        Texture2D body = view.bodyTexture;

        view.setVariant(1);
        assertSame(body, view.bodyTexture);
        view.setVariant(0);
        assertNotSame(body, view.bodyTexture);
    }

    @Test
    public void anAbsentPartGetsNoTextureAndIsNotDrawn()
    {
        view.setVariant(1);
        assertNull(view.partTextures[1]);

        view.render(game.cars[1].transform, false, 0, 0xf);

        assertEquals(0, recorder.count(table.parts[1].meshes[0]) + recorder.count(table.parts[1].meshes[1]));
        assertEquals(4, wheelsDrawn());
    }

    @Test
    public void theWheelMaskSkipsWheels()
    {
        view.setVariant(0);

        view.render(game.cars[1].transform, false, 0, 0x8);
        assertEquals(1, wheelsDrawn());
        // The recorder only accumulates, so after mask 0x8 draws one wheel, mask 0 must add none
        // for the total to stay 1.
        view.render(game.cars[1].transform, false, 0, 0);
        assertEquals(1, wheelsDrawn());
    }

    @Test
    public void aRandomTrimIsAlwaysOneOfTheTable()
    {
        for (int i = 0; i < 40; i++)
        {
            // -1 asks for a random trim; each of the 40 draws must land on an entry of the table.
            view.setVariant(-1);
            assertTrue(Arrays.asList(table.trims).contains(view.trim));
        }
    }

    @Test
    public void aModelFileWithTheWrongMeshCountFailsItsCheck() throws Exception
    {
        String path = MeshTable.paths[0];
        // The flame file holds a different mesh count, which load rejects with the check's
        // file-and-line message. paths is static, so the swap is undone in finally to keep it from
        // reaching later tests.
        MeshTable.paths[0] = "flame.m3g";
        try
        {
            new CarModel(game, 0, 0, 0, 0, 0).load();
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("c:\\mobiledevelopment\\ff53d\\src\\carmeshdata.hpp:102", e.getMessage());
        }
        finally
        {
            MeshTable.paths[0] = path;
            game.running = false;
        }
    }
}

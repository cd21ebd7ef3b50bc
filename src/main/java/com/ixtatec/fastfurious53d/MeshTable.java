/*
 * Builds the car catalogue once from the data's car table. The constructor opens that section and
 * pulls samples one after another through next(), so the read order below must match the stored
 * layout sample for sample. Counts for engines, handlings and trims come from the data, while the
 * static name arrays fix how many overlay types, models and parts are read. Only after the section
 * is closed are the model and part meshes and the shared flame, skid, marker and sprite objects
 * loaded from resources. The accessors then hand out rows by index.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

/**
 * The car looks: resource names, the engine and handling rows, car models, parts and trims read
 * from the data's car table, and the shared flame, skid, marker and sprite objects.
 */
final class MeshTable
{
    /** Offset of the car table in the data. */
    static final int TABLE = 2;

    /**
     * Model resources; its length sets how many offsets and models are read. It is static and
     * writable, so a change to it reaches every later load.
     */
    static String[] paths = { "car0.m3g", "car1.m3g" };

    static String[] textureNames = { "/car0.png", "/car1.png" };

    /** The palette row of each model's colours. */
    static int[] textureGroups = { 0, 1 };

    /**
     * Its length sets the number of parts and of the slots each trim reads.
     */
    static String[] partResources = { "wheels.m3g", "spoiler.m3g" };

    static String[] partTextureNames = { "/rim.png", "/spoiler.png" };

    /**
     * Its length sets how many overlay types are read and, doubled, how many indices each model
     * reads: with two names, each model takes 4.
     */
    static String[] overlayNames = { "stripe.png", "number.png" };

    /** Where each model's 16 samples stand in the data; read from the car table. */
    static int[] offsets;

    MainCanvas game;

    /**
     * Section handle from openSection; next() reads through it, and it serves only until
     * closeSection below.
     */
    int section;

    EngineRow[] engines;

    HandlingRow[] handlings;

    int[] overlayTypes;

    CarModel[] models;

    CarMeshPart[] parts;

    CarTrim[] trims;

    Mesh flameMesh;

    Texture2D[] flameTextures = new Texture2D[2];

    Mesh skidMesh;

    Mesh markerMesh;

    Sprite3D primarySprite;

    Sprite3D secondarySprite;

    MeshTable(MainCanvas game) throws Exception
    {
        this.game = game;
        section = game.openSection(TABLE);

        // A count comes first, then seven samples per row in the field order below.
        engines = new EngineRow[next()];
        for (int i = 0; i < engines.length; i++)
        {
            EngineRow row = engines[i] = new EngineRow();
            row.topSpeed = next();
            row.steerReturn = next();
            row.brakeShift = next();
            row.maxSteer = next();
            row.sideGrip = next();
            row.yawDamping = next();
            row.reverseSpeed = next();
        }

        handlings = new HandlingRow[next()];
        for (int i = 0; i < handlings.length; i++)
        {
            HandlingRow row = handlings[i] = new HandlingRow();
            row.slipAngle = next();
            row.slipSteer = next();
            row.slipSpeedLoss = next();
            row.driftSteer = next();
            row.counterSteer = next();
            row.driftMaxSpeed = next();
            row.driftRecovery = next();
        }

        overlayTypes = new int[overlayNames.length];
        for (int i = 0; i < overlayTypes.length; i++)
        {
            overlayTypes[i] = next();
        }

        // Each model consumes 1 offset, 1 constructor sample, 4 extents and ranges, and
        // overlayNames.length << 1 indices, so 10 samples with the present arrays.
        offsets = new int[paths.length];
        models = new CarModel[paths.length];
        for (int i = 0; i < models.length; i++)
        {
            offsets[i] = next();
            CarModel model = models[i] = new CarModel(game, i, next(), 0, 0, 0);
            model.extentX = next();
            model.extentY = next();
            model.rangeX = next();
            model.rangeY = next();
            model.indices = new int[overlayNames.length << 1];
            for (int j = 0; j < model.indices.length; j++)
            {
                model.indices[j] = next();
            }
        }

        parts = new CarMeshPart[partResources.length];
        for (int i = 0; i < parts.length; i++)
        {
            // Java evaluates the three next() calls left to right, so they take the next three
            // samples in order. The part then reads as many flag samples as its flagCount holds
            // after construction.
            CarMeshPart part = parts[i] = new CarMeshPart(game, i, next(), next(), next());
            for (int j = 0; j < part.flagCount; j++)
            {
                part.flags[j] = next();
            }
        }

        // Each trim reads variant, colour, engine and handling indices, one slot per part, then an
        // overlay count and that many overlay indices. With 2 parts and 1 overlay, that is 9
        // samples.
        trims = new CarTrim[next()];
        for (int i = 0; i < trims.length; i++)
        {
            CarTrim trim = trims[i] = new CarTrim();
            trim.variantIndex = next();
            trim.colorIndex = next();
            trim.engineIndex = next();
            trim.handlingIndex = next();
            trim.slots = new int[parts.length];
            for (int j = 0; j < parts.length; j++)
            {
                trim.slots[j] = next();
            }
            trim.overlayCount = next();
            trim.overlayIndices = new int[trim.overlayCount];
            for (int j = 0; j < trim.overlayCount; j++)
            {
                trim.overlayIndices[j] = next();
            }
        }

        // Every next() call must come before this close.
        game.closeSection(TABLE);

        for (int i = 0; i < models.length; i++)
        {
            models[i].load();
            models[i].setWireframe(true);
        }

        for (int i = 0; i < parts.length; i++)
        {
            parts[i].load();
        }

        // Only the first mesh of each of these resources is kept. The flame gets a fresh
        // Appearance, and its two RGB textures are held apart in flameTextures.
        flameMesh = SceneRenderer.loadMeshes("flame.m3g")[0];
        flameMesh.setAppearance(0, new Appearance());
        flameTextures[0] = new Texture2D(new Image2D(Image2D.RGB, Image.createImage("/flame0.png")));
        flameTextures[1] = new Texture2D(new Image2D(Image2D.RGB, Image.createImage("/flame1.png")));
        skidMesh = SceneRenderer.loadMeshes("skid.m3g")[0];
        markerMesh = SceneRenderer.loadMeshes("marker.m3g")[0];
        primarySprite = new Sprite3D(true, new Image2D(Image2D.RGB, Image.createImage("/smoke.png")), new Appearance());
        secondarySprite = new Sprite3D(true, new Image2D(Image2D.RGB, Image.createImage("/spark.png")), new Appearance());
    }

    private int next() throws Exception
    {
        return game.readSample(section);
    }

    final int trimCount()
    {
        return trims.length;
    }

    /**
     * No range check: an index outside the table throws ArrayIndexOutOfBoundsException.
     */
    final CarTrim getTrim(int i)
    {
        return trims[i];
    }

    final CarModel getVariantData(int i)
    {
        return models[i];
    }

    final int partCount()
    {
        return parts.length;
    }

    final CarMeshPart getMeshPart(int i)
    {
        return parts[i];
    }
}

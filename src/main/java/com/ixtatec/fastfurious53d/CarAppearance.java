/*
 * Textures and draws one car with M3G: setVariant picks a trim from the mesh table, looks up that
 * trim's variant data and rebuilds the body and part textures, and render then draws the selected
 * mode mesh, an optional base mesh and each part mesh at the variant's sample points. Sample
 * coordinates carry 8 fractional bits, so each is multiplied by 1/256 before it translates the
 * shared work transform. The flame, skid, sprite and marker helpers reuse that same work
 * transform, and each call overwrites it. updateShadowMesh builds a dark shadow on the ground from
 * four hit points as three quads in one reusable vertex buffer. Until a variant is set, the extent
 * getters return fixed defaults, and the render methods need a variant first because they read
 * variantData.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class CarAppearance
{
    public MainCanvas engine = null;

    public SceneRenderer owner = null;

    public Texture2D bodyTexture = null;

    /**
     * One texture per mesh-table part, indexed the same way as trim.slots; an entry stays null for
     * any part that does not take its own texture.
     */
    public Texture2D[] partTextures = null;

    CompositingMode compositing = new CompositingMode();

    /**
     * Appearance for the shadow quads; its polygon mode is copied from the renderer's wire mode
     * once, at construction.
     */
    Appearance appearance = new Appearance();

    /**
     * Steering angle for the wheels; render shifts it left by 8 and negates it before scaling it
     * into a rotation about X.
     */
    public int steerAngle;

    /**
     * Spin angle for the wheels; it is shifted left by 7 before scaling and is applied only at
     * samples 0 and 1.
     */
    public int spinAngle;

    /**
     * Four vertices with three 16-bit components each, which updateShadowMesh rewrites for every
     * quad it draws.
     */
    VertexArray vertices = new VertexArray(4, 3, 2);

    VertexBuffer vertexBuffer = new VertexBuffer();

    int[] stripLengths = { 4 };

    /**
     * A single strip of four indices starting at 0, so each shadow draw is two triangles.
     */
    TriangleStripArray strips = new TriangleStripArray(0, stripLengths);

    /**
     * Scratch x, y, z values for the four quad vertices, in 1/32 units because of the position
     * scale set in the constructor.
     */
    short[] quadCoords = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Vertical offsets for the wheels in 1/256 units, indexed by wheel sample 0 to 3.
     */
    short[] wheelOffsets = new short[4];

    /**
     * Shared scratch transform; every render helper resets it from its input, or to identity,
     * before using it.
     */
    public Transform workTransform;

    /**
     * Index into variantData.meshes for the main car mesh; setMode limits it to 1, 2 or 3.
     */
    private int mode;

    /**
     * Index of the current trim, or -1 before any trim is chosen, so the first real selection
     * always counts as a change.
     */
    private int variant;

    public MeshTable assets;
  
    public CarTrim trim;
  
    /**
     * Variant data for the current trim; it is null until setVariant runs, which the extent
     * getters treat as the default case.
     */
    private CarModel variantData;
  
    public int flameFrame;

    /**
     * Each of the four getters returns its variant data field, falling back to 540 for X and 250
     * for Y while no variant is set.
     */
    public final int getExtentX()
    {
        if (variantData != null) {
            return variantData.extentX;
        }

        return 540;
    }

    public final int getExtentY()
    {
        if (variantData != null) {
            return variantData.extentY;
        }

        return 250;
    }

    public final int getRangeX()
    {
        if (variantData != null) {
            return variantData.rangeX;
        }

        return 540;
    }

    public final int getRangeY()
    {
        if (variantData != null) {
            return variantData.rangeY;
        }

        return 250;
    }

    public final void setMode(int m)
    {
        // Only modes 1, 2 and 3 pass the check; the value later indexes variantData.meshes
        // directly.
        MainCanvas.check(m == 3 || m == 2 || m == 1, "c:\\mobiledevelopment\\ff53d\\src\\carappearance_shared.h", 64, engine);

        mode = m;
    }

    public final void setVariant(int i)
    {
    	// -1 picks a random trim
    	if (i == -1) {
    		// Example: with 6 trims and a random value of 17, the trim chosen is 17 % 6 = 5.
    		i = Math.abs(engine.randomInt()) % assets.trimCount();
    	}

        // Selecting the current trim again does nothing, so textures are rebuilt only on a real
        // change.
        if (variant != i)
        {
            MainCanvas.check(i >= 0 && i < assets.trimCount(), "c:\\mobiledevelopment\\ff53d\\src\\carappearance_shared.h", 82, engine);

            variant = i;
            trim = assets.getTrim(i);
            // The trim only names a variant index; the variant data supplies the meshes, sample
            // points and overlay positions.
            variantData = assets.getVariantData(trim.variantIndex);

            // This must run after both trim and variantData are updated, since texture loading
            // reads both of them.
            rebuildTextures();
        }
    }

    private void initDefaults(Car car)
    {
        // Mode 2 is the main mesh until setMode is called.
        mode = 2;
        variant = -1;
        assets = engine.data.meshTable;
        trim = null;
        variantData = null;
        workTransform = new Transform();
    }

    private void resetCounters()
    {
        steerAngle = 0;
        spinAngle = 0;
        flameFrame = 0;
    }

    public CarAppearance(MainCanvas game, SceneRenderer renderer, Car car)
    {
        engine = game;
        owner = renderer;

        // This call has to come before the part array is sized, because it is what assigns assets.
        initDefaults(car);

        partTextures = new Texture2D[assets.partCount()];

        for (int i = 0; i < assets.partCount(); i++) {
            partTextures[i] = null;
        }

        resetCounters();

        // Shadow quads replace the colour already in the frame buffer and take part in depth
        // testing and depth writing.
        compositing.setBlending(CompositingMode.REPLACE);
        compositing.setDepthTestEnable(true);
        compositing.setDepthWriteEnable(true);

        appearance.setPolygonMode(owner.wireMode);
        appearance.setCompositingMode(compositing);

        // Positions are scaled by 1/32 with no bias, and no colour array is set, so every shadow
        // vertex uses the opaque dark grey default colour.
        vertices.set(0, 4, quadCoords);
        vertexBuffer.setPositions(vertices, 0.03125F, null);
        vertexBuffer.setDefaultColor(0xFF1D1D1D);
    }

    /**
     * Drops the references to the body texture and to every part texture, so a part that
     * rebuildTextures does not reload stays null.
     */
    private void clearTextures()
    {
        if (bodyTexture != null)
        {
            bodyTexture = null;
        }

        for (int i = 0; i < assets.partCount(); i++)
        {
            if (partTextures[i] != null)
            {
                partTextures[i] = null;
            }
        }
    }

    /**
     * Builds the body texture with the trim's overlays drawn in, then one plain texture for each
     * part that both uses its own appearance and has a slot other than 255.
     */
    private void rebuildTextures()
    {
        clearTextures();

        int colorIndex = trim.colorIndex;
        int dataOffset = variantData.dataOffset;

        // The texture name and group are chosen by the variant's model index, and the same data
        // offset and colour apply to every texture of the car.
        bodyTexture = loadTexture(MeshTable.textureNames[variantData.modelIndex], MeshTable.textureGroups[variantData.modelIndex], dataOffset, colorIndex, true);

        for (int i = 0; i < assets.partCount(); i++)
        {       
            CarMeshPart part = assets.getMeshPart(i);

            if (part.useAppearance == 1 && trim.slots[i] != 255) {
                partTextures[i] = loadTexture(MeshTable.partTextureNames[i], MeshTable.textureGroups[variantData.modelIndex], dataOffset, colorIndex, false);
            }
        }
    }

    private Texture2D loadTexture(String path, int group, int offset, int color, boolean withOverlays)
    {
        Image2D image2d;

        // A colour index of 255 is turned into 0 for the base image only.
        Image baseImage = engine.getTextureImage(path, group, offset, color == 255 ? 0 : color);

        if (withOverlays)
        {
            // A blank image of the same size receives the base image first and then each overlay.
            Image combinedImage = Image.createImage(baseImage.getWidth(), baseImage.getHeight());

            Graphics combinedGraphics = combinedImage.getGraphics();

            combinedGraphics.drawImage(baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            System.gc();

            // Overlays are drawn onto the body image; a failing overlay stops the rest
            try
            {
				for (int overlay = 0; overlay < trim.overlayCount; ++overlay)
                {
                    // Overlay type 2 is loaded through the engine with the car's group, offset and
                    // the colour as given, so a colour of 255 reaches it unchanged; every other
                    // type loads directly as a resource named "/" followed by the overlay name.
                    Image overlayImage = assets.overlayTypes[trim.overlayIndices[overlay]] == 2 ? engine.getTextureImage(new StringBuffer().append("/").append(MeshTable.overlayNames[trim.overlayIndices[overlay]]).toString(), group, offset, color) : Image.createImage(new StringBuffer().append("/").append(MeshTable.overlayNames[trim.overlayIndices[overlay]]).toString());

                    // Each overlay's top-left corner comes from two consecutive entries of
                    // variantData.indices; for overlay index 3 that means indices[6] for x and
                    // indices[7] for y.
                    combinedGraphics.drawImage(overlayImage, variantData.indices[(trim.overlayIndices[overlay] << 1) + 0], variantData.indices[(trim.overlayIndices[overlay] << 1) + 1], Graphics.TOP | Graphics.LEFT);

                    System.gc();
                }
            }
            catch (Exception e) {

            }

            // The RGB format keeps only colour, so no alpha from the combined image reaches the
            // texture.
            image2d = new Image2D(Image2D.RGB, combinedImage);
        }
        else
        {
            image2d = new Image2D(Image2D.RGB, baseImage);
        }

        System.gc();

        Texture2D texture2d = new Texture2D(image2d);

        System.gc();

        // Uses the base level only with nearest sampling, repeats in both directions, and lets the
        // texture colour replace the fragment colour.
        texture2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        texture2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        texture2d.setBlending(Texture2D.FUNC_REPLACE);

        return texture2d;
    }

    public final void render(Transform transform, boolean renderBase, int distance, int wheelMask)
    {
        // The body texture is attached to the appearance of mesh 0, and it is set only when it
        // differs, so an unchanged texture is not set again.
        Appearance appearanceMesh = variantData.meshes[0].getAppearance(0);

        if (appearanceMesh.getTexture(0) != bodyTexture) {
            appearanceMesh.setTexture(0, bodyTexture);
        }

        // The mode mesh is always drawn, even when the distance cut below skips the rest of the
        // car.
        engine.renderer.graphics.render(variantData.meshes[mode], transform);
 
        // Beyond a distance of 4500 with a shadow scale of 0, only the mode mesh is drawn, and the
        // base and parts are skipped.
        if (distance > 4500 && engine.shadowScale == 0)
        {
            return;
        }

        // Mesh 0 is the base, drawn only when the caller asks for it.
        if (renderBase) {
            engine.renderer.graphics.render(variantData.meshes[0], transform);
            
        }
 
        for (int i = 0; i < assets.partCount(); i++)
        {
            // A value of 255 marks a part with no mesh on this trim; any other value selects which
            // of the part's meshes to draw.
            int partSlot = trim.slots[i];

            if (partSlot == 255) {
                continue;
            }
            
            CarMeshPart part = assets.getMeshPart(i);

			// Parts with useAppearance 1 get their own texture, parts with 2 share the body
			// texture, and any other value keeps whatever texture the mesh already holds.
			if (part.useAppearance == 1)
			{
				appearanceMesh = part.meshes[partSlot].getAppearance(0);

				if (appearanceMesh.getTexture(0) != partTextures[i]) {
					appearanceMesh.setTexture(0, partTextures[i]);
				}
			}
			else if (part.useAppearance == 2)
			{
				appearanceMesh = part.meshes[partSlot].getAppearance(0);

				if (appearanceMesh.getTexture(0) != bodyTexture) {
					appearanceMesh.setTexture(0, bodyTexture);
				}
			}
			
            // Each flag names a sample point, so a part is drawn once per flag; for example, flags
            // {0, 1} draw it at samples 0 and 1.
            for (int j = 0; j < part.flagCount; j++)
            {
                int sampleIndex = part.flags[j];

                // Starts from the car transform and moves to the sample point; a sample value of
                // 512 becomes 2.0 after the 1/256 scale.
                workTransform.set(transform);
                workTransform.postTranslate(variantData.samples[sampleIndex][0] * 0.00390625F, variantData.samples[sampleIndex][1] * 0.00390625F, variantData.samples[sampleIndex][2] * 0.00390625F);

                // Samples 0..3 are the wheels; each is skipped unless its bit is set in the mask
                switch (sampleIndex)
                {
                    case 0:
                    {
                        if ((wheelMask & 0x8) == 0)
                        {
                            // Here continue advances the flag loop, so nothing is rendered for
                            // this wheel; with wheelMask 0xC only samples 0 and 1 are drawn,
                            // because bits 0x1 and 0x2, which belong to samples 2 and 3, are
                            // clear.
                            continue;
                        }

                        workTransform.postTranslate(0, wheelOffsets[0] * 0.00390625F, 0);
                        // Samples 0 and 1 also spin about Y from spinAngle, while samples 2 and 3
                        // only steer.
                        workTransform.postRotate((spinAngle << 7) * 2.1457672E-005F, 0, 1, 0);
                        workTransform.postRotate((-steerAngle << 8) * 2.1457672E-005F, 1, 0, 0);

                        break;
                    }

                    case 1:
                    {
                        if ((wheelMask & 0x4) == 0)
                        {
                            continue;
                        }

                        workTransform.postTranslate(0, wheelOffsets[1] * 0.00390625F, 0);
                        workTransform.postRotate((spinAngle << 7) * 2.1457672E-005F, 0, 1, 0);
                        workTransform.postRotate((-steerAngle << 8) * 2.1457672E-005F, 1, 0, 0);
                        // Samples 1 and 3 get an extra 180 degree turn about Y after their other
                        // rotations.
                        workTransform.postRotate(180, 0, 1, 0);

                        break;
                    }

                    case 2:
                    {
                        if ((wheelMask & 0x1) == 0)
                        {
                            continue;
                        }

                        workTransform.postTranslate(0, wheelOffsets[2] * 0.00390625F, 0);
                        workTransform.postRotate((-steerAngle << 8) * 2.1457672E-005F, 1, 0, 0);

                        break;
                    }

                    case 3:
                    {
                        if ((wheelMask & 0x2) == 0)
                        {
                            continue;
                        }

                        workTransform.postTranslate(0, wheelOffsets[3] * 0.00390625F, 0);
                        workTransform.postRotate((-steerAngle << 8) * 2.1457672E-005F, 1, 0, 0);
                        workTransform.postRotate(180, 0, 1, 0);

                        break;
                    }

                    // Samples above 3 are drawn at their point with no wheel offset and no
                    // rotation.
                    default:
                    {
                        break;
                    }
                }

                engine.renderer.graphics.render(part.meshes[partSlot], workTransform);
            }
        }
    }

    public final void renderBoostFlame(Transform transform)
    {
        // The two-frame flame texture animation is held once the race is finished.
        if (engine.gameState != MainCanvas.RACE_FINISHED) {
            ++flameFrame;

            // flameFrame alternates between 0 and 1, matching the two flameTextures entries.
            if (flameFrame >= 2) {
                flameFrame = 0;
            }
        }

        Appearance appearancePart = assets.flameMesh.getAppearance(0);

        appearancePart.setTexture(0, assets.flameTextures[flameFrame]);

        workTransform.set(transform);
        // The flame mesh is drawn twice, at samples 10 and 11, with the same texture frame both
        // times.
        workTransform.postTranslate(variantData.samples[10][0] * 0.00390625F, variantData.samples[10][1] * 0.00390625F, variantData.samples[10][2] * 0.00390625F);
        engine.renderer.graphics.render(assets.flameMesh, workTransform);

        workTransform.set(transform);
        workTransform.postTranslate(variantData.samples[11][0] * 0.00390625F, variantData.samples[11][1] * 0.00390625F, variantData.samples[11][2] * 0.00390625F);
        engine.renderer.graphics.render(assets.flameMesh, workTransform);
    }

    public final void renderSkidMarks(Transform transform, HitResult[] values, int rotation)
    {
        workTransform.set(transform);
        // Skid meshes are placed at samples 7 and 8 and drawn at half size.
        workTransform.postTranslate(variantData.samples[7][0] * 0.00390625F, variantData.samples[7][1] * 0.00390625F, variantData.samples[7][2] * 0.00390625F);
        workTransform.postScale(0.5F, 0.5F, 0.5F);
        engine.renderer.graphics.render(assets.skidMesh, workTransform);

        workTransform.set(transform);
        workTransform.postTranslate(variantData.samples[8][0] * 0.00390625F, variantData.samples[8][1] * 0.00390625F, variantData.samples[8][2] * 0.00390625F);
        workTransform.postScale(0.5F, 0.5F, 0.5F);
        engine.renderer.graphics.render(assets.skidMesh, workTransform);
    }

    // Builds three quads from the four ground points and renders each with the shadow appearance
    public final void updateShadowMesh(HitResult[] values, int rotation)
    {
        // Each ground point is shifted right by 11 and raised by 2 in height, and its Y position
        // is negated into Z; for example, a posX of 8192 gives 4.
        quadCoords[0] = (short)(values[0].posX >> 11);
        quadCoords[1] = (short)((values[0].height >> 11) + 2);
        quadCoords[2] = (short)(-values[0].posY >> 11);

        quadCoords[3] = (short)(values[1].posX >> 11);
        quadCoords[4] = (short)((values[1].height >> 11) + 2);
        quadCoords[5] = (short)(-values[1].posY >> 11);

        quadCoords[6] = (short)(values[2].posX >> 11);
        quadCoords[7] = (short)((values[2].height >> 11) + 2);
        quadCoords[8] = (short)(-values[2].posY >> 11);

        quadCoords[9] = (short)(values[3].posX >> 11);
        quadCoords[10] = (short)((values[3].height >> 11) + 2);
        quadCoords[11] = (short)(-values[3].posY >> 11);

        // Takes the sine and cosine of the rotation shifted right by 8; the products below are
        // shifted right by 16, so a sine of 65536 times 25 gives 25.
        int steerSin = engine.sin(rotation >> 8);
        int steerCos = engine.cos(rotation >> 8);

        int sinNeg = steerSin * -25 >> 16;
        int cosNeg = steerCos * -25 >> 16;

        int sinPos = steerSin * 25 >> 16;
        int cosPos = steerCos * 25 >> 16;

        // Combined with the next block, points 0 and 1 move about +41 along the rotation direction
        // and points 2 and 3 about -73, at full sine.
        quadCoords[0] -= sinNeg;
        quadCoords[2] -= cosNeg;

        quadCoords[3] -= sinNeg;
        quadCoords[5] -= cosNeg;

        quadCoords[6] -= sinPos;
        quadCoords[8] -= cosPos;

        quadCoords[9] -= sinPos;
        quadCoords[11] -= cosPos;

        quadCoords[0] -= steerSin * -16 >> 16;
        quadCoords[2] -= steerCos * -16 >> 16;

        quadCoords[3] -= steerSin * -16 >> 16;
        quadCoords[5] -= steerCos * -16 >> 16;

        quadCoords[6] -= steerSin * 48 >> 16;
        quadCoords[8] -= steerCos * 48 >> 16;

        quadCoords[9] -= steerSin * 48 >> 16;
        quadCoords[11] -= steerCos * 48 >> 16;

        // Spreads the quad across the direction: points 0 and 2 move +16 and points 1 and 3 move
        // -16.
        quadCoords[0] += steerCos * 16 >> 16;
        quadCoords[2] += steerSin * -16 >> 16;

        quadCoords[3] += steerCos * -16 >> 16;
        quadCoords[5] += steerSin * 16 >> 16;

        quadCoords[6] += steerCos * 16 >> 16;
        quadCoords[8] += steerSin * -16 >> 16;

        quadCoords[9] += steerCos * -16 >> 16;
        quadCoords[11] += steerSin * 16 >> 16;

        vertices.set(0, 4, quadCoords);

        // This draws the first quad; the vertices are uploaded again from quadCoords before each
        // draw because the array holds only one quad.
        engine.renderer.graphics.render(vertexBuffer, strips, appearance, null);

        // Saves the first quad so that its points 0 and 1 can seed the third quad.
        short[] quadCopy = new short[12];

        quadCopy[0] = quadCoords[0];
        quadCopy[1] = quadCoords[1];
        quadCopy[2] = quadCoords[2];

        quadCopy[3] = quadCoords[3];
        quadCopy[4] = quadCoords[4];
        quadCopy[5] = quadCoords[5];

        quadCopy[6] = quadCoords[6];
        quadCopy[7] = quadCoords[7];
        quadCopy[8] = quadCoords[8];

        quadCopy[9] = quadCoords[9];
        quadCopy[10] = quadCoords[10];
        quadCopy[11] = quadCoords[11];

        // The second quad starts from the first quad's points 2 and 3; its new point 2 then moves
        // +24 along the direction and -32 across it, and its new point 3 moves +24 along and +32
        // across.
        quadCoords[0] = quadCoords[6];
        quadCoords[1] = quadCoords[7];
        quadCoords[2] = quadCoords[8];

        quadCoords[3] = quadCoords[9];
        quadCoords[4] = quadCoords[10];
        quadCoords[5] = quadCoords[11];

        quadCoords[6] += steerSin * 24 >> 16;
        quadCoords[8] += steerCos * 24 >> 16;

        quadCoords[9] += steerSin * 24 >> 16;
        quadCoords[11] += steerCos * 24 >> 16;

        quadCoords[6] -= steerCos * 32 >> 16;
        quadCoords[8] -= steerSin * -32 >> 16;

        quadCoords[9] -= steerCos * -32 >> 16;
        quadCoords[11] -= steerSin * 32 >> 16;

        vertices.set(0, 4, quadCoords);

        engine.renderer.graphics.render(vertexBuffer, strips, appearance, null);

        quadCoords[0] = quadCoords[6];
        quadCoords[1] = quadCoords[7];
        quadCoords[2] = quadCoords[8];

        quadCoords[3] = quadCoords[9];
        quadCoords[4] = quadCoords[10];
        quadCoords[5] = quadCoords[11];

        // The third quad restarts from the first quad's points 0 and 1 and uses copies of them as
        // its other two points.
        quadCoords[0] = quadCopy[0];
        quadCoords[1] = quadCopy[1];
        quadCoords[2] = quadCopy[2];

        quadCoords[3] = quadCopy[3];
        quadCoords[4] = quadCopy[4];
        quadCoords[5] = quadCopy[5];

        quadCoords[6] = quadCopy[0];
        quadCoords[7] = quadCopy[1];
        quadCoords[8] = quadCopy[2];

        quadCoords[9] = quadCopy[3];
        quadCoords[10] = quadCopy[4];
        quadCoords[11] = quadCopy[5];

        // The new points move -24 along the direction, then 32 across it, using the sine and
        // cosine of rotation minus 8388608, with the subtraction done before the shift.
        quadCoords[6] += steerSin * -24 >> 16;
        quadCoords[8] += steerCos * -24 >> 16;

        quadCoords[9] += steerSin * -24 >> 16;
        quadCoords[11] += steerCos * -24 >> 16;

        int sinBack = engine.sin(rotation - 8388608 >> 8);
        int cosBack = engine.cos(rotation - 8388608 >> 8);

        quadCoords[6] += cosBack * 32 >> 16;
        quadCoords[8] += sinBack * -32 >> 16;

        quadCoords[9] += cosBack * -32 >> 16;
        quadCoords[11] += sinBack * 32 >> 16;

        // The vertices go into quadCopy in the order 0, 2, 1, 3 instead of 0, 1, 2, 3, which
        // changes which points form each strip triangle.
        quadCopy[0] = quadCoords[0];
        quadCopy[1] = quadCoords[1];
        quadCopy[2] = quadCoords[2];

        quadCopy[3] = quadCoords[6];
        quadCopy[4] = quadCoords[7];
        quadCopy[5] = quadCoords[8];

        quadCopy[6] = quadCoords[3];
        quadCopy[7] = quadCoords[4];
        quadCopy[8] = quadCoords[5];

        quadCopy[9] = quadCoords[9];
        quadCopy[10] = quadCoords[10];
        quadCopy[11] = quadCoords[11];

        vertices.set(0, 4, quadCopy);

        engine.renderer.graphics.render(vertexBuffer, strips, appearance, null);
    }

    public final void renderSprite(int type, int x, int y, int z, int size)
    {
        // Type 0 selects the primary sprite, and any other value selects the secondary sprite.
        Sprite3D sprite3D = type == 0 ? assets.primarySprite : assets.secondarySprite;

        // Size is in 1/256 units, so 512 scales the sprite to 2.0; because the transform starts
        // from identity, x, y and z are not relative to any car transform.
        float transformScale = size * 0.00390625F;

        workTransform.setIdentity();

        workTransform.postTranslate(x * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
        workTransform.postScale(transformScale, transformScale, transformScale);

        engine.renderer.graphics.render(sprite3D, workTransform);
    }

    public final void renderMarker(int x, int y, int z)
    {
        float scale = 1.5F;

        workTransform.setIdentity();

        // The marker sits at sample 13 added to the given point, raised by 152 units (about 0.59
        // after scaling), and drawn at 1.5 times mesh size.
        int dx = x + variantData.samples[13][0];
        int dy = y + variantData.samples[13][1];
        int dz = z + variantData.samples[13][2];

        workTransform.postTranslate(dx * 0.00390625F, (dy + 152) * 0.00390625F, dz * 0.00390625F);
        workTransform.postScale(scale, scale, scale);

        engine.renderer.graphics.render(assets.markerMesh, workTransform);
    }
}

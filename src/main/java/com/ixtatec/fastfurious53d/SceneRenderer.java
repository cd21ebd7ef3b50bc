/*
 * Drives M3G rendering through the Graphics3D singleton. initRenderer creates the backgrounds, the
 * camera and shared polygon and compositing modes that other classes assign to appearances; each
 * frame runs beginFrame, the draw methods, then endFrame. Meshes sit in meshSets, loaded from
 * resources, and each placed object gets a Transform built on first use from four ints per node in
 * game.nodeData. Several methods reach fields through game.renderer, so they rely on it being this
 * instance.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

final class SceneRenderer
{

	MainCanvas game;

	Mesh[][] meshSets;

	Transform[] transforms;

	Mesh mesh;

	PolygonMode solidMode;

	PolygonMode wireMode;

	CompositingMode overlayMode;

	CompositingMode depthOnlyMode;

	CompositingMode transparentMode;

	CompositingMode overlayBlendMode;

	CompositingMode opaqueMode;

	CompositingMode alphaBlendMode;

	CompositingMode alphaTestMode;

	CompositingMode ghostMode;

	CompositingMode ghostWriteMode;

	Background clearBackground;

	Background skyBackground;

	public Graphics3D graphics;

	float aspectRatio = 1.0F;

	float innerAspect = 1.0F;

	Camera camera;

	float[] worldMatrix;

	float fov;

	float focalLength;

	float[] cameraMatrix;

	public SceneRenderer(MainCanvas game)
	{
		this.game = game;
	}

	/**
	 * clearBackground has colour clearing off, so each frame clears only depth and keeps the
	 * colour already drawn; skyBackground clears colour and leaves depth.
	 */
	final void initRenderer() throws Exception
	{
		game.renderer.graphics = Graphics3D.getInstance();
		clearBackground = new Background();
		clearBackground.setColor(0x577994);
		clearBackground.setColorClearEnable(false);
		clearBackground.setDepthClearEnable(true);
		game.renderer.skyBackground = new Background();
		game.renderer.skyBackground.setColor(0x4d4345);
		game.renderer.skyBackground.setColorClearEnable(true);
		game.renderer.skyBackground.setDepthClearEnable(false);
		game.renderer.camera = new Camera();
		game.renderer.createModes();
		cameraMatrix = new float[16];
		worldMatrix = new float[16];
	}

	final void release()
	{
		solidMode = null;
		wireMode = null;
		opaqueMode = null;
		alphaBlendMode = null;
		alphaTestMode = null;
		depthOnlyMode = null;
		overlayMode = null;
		ghostMode = null;
		ghostWriteMode = null;
		transparentMode = null;
		overlayBlendMode = null;
		cameraMatrix = null;
		worldMatrix = null;
		clearBackground = null;
		game.renderer.skyBackground = null;
		game.renderer.camera = null;
	}

	// Approximates sqrt(value) as value multiplied by a fast inverse square root estimate.
	static float fastSqrt(float value)
	{
		int bits = 0x5f3759df - (Float.floatToIntBits(value) >> 1);
		float approx = Float.intBitsToFloat(bits);
		return (1.5F - 0.5F * value * approx * approx) * approx * value;
	}

	/**
	 * innerAspect leaves out 29 + 14 rows: for 240x320 it is 240 / 277 ≈ 0.87, against 0.75 for
	 * the full screen. Zeroing fov forces the next setFov to recompute focalLength.
	 */
	final void updateProjection() throws Exception
	{
		innerAspect = (float) game.width / (game.height - 29 - 14);
		aspectRatio = (float) game.width / game.height;
		game.renderer.camera.setPerspective(80.0F, aspectRatio, 0.5F, 400.0F);
		fov = 0.0F;
		focalLength = 0.0F;
	}

	/**
	 * After this, renderMesh rebuilds the transforms lazily, but meshSets must be reallocated
	 * before loadMeshSet writes into it.
	 */
	final void releaseMeshes()
	{
		if (meshSets != null)
		{
			for (int i = 0; i < meshSets.length; i++)
			{
				for (int j = 0; j < meshSets[i].length; j++)
				{
					meshSets[i][j] = null;
				}

				meshSets[i] = null;
			}

			meshSets = null;
		}

		if (transforms != null)
		{
			for (int i = 0; i < transforms.length; i++)
			{
				transforms[i] = null;
			}

			transforms = null;
		}
	}

	private void createModes()
	{
		solidMode = new PolygonMode();
		wireMode = new PolygonMode();
		opaqueMode = new CompositingMode();
		alphaBlendMode = new CompositingMode();
		alphaTestMode = new CompositingMode();
		depthOnlyMode = new CompositingMode();
		overlayMode = new CompositingMode();
		ghostMode = new CompositingMode();
		ghostWriteMode = new CompositingMode();
		transparentMode = new CompositingMode();
		overlayBlendMode = new CompositingMode();
		wireMode.setPerspectiveCorrectionEnable(false);
		wireMode.setCulling(PolygonMode.CULL_BACK);
		wireMode.setShading(PolygonMode.SHADE_FLAT);
		solidMode.setPerspectiveCorrectionEnable(true);
		solidMode.setCulling(PolygonMode.CULL_BACK);
		solidMode.setShading(PolygonMode.SHADE_FLAT);
		overlayMode.setDepthTestEnable(false);
		overlayMode.setDepthWriteEnable(false);
		overlayMode.setAlphaWriteEnable(false);
		transparentMode.setDepthTestEnable(true);
		transparentMode.setDepthWriteEnable(false);
		transparentMode.setBlending(CompositingMode.ALPHA_ADD);
		transparentMode.setAlphaWriteEnable(false);
		overlayBlendMode.setDepthTestEnable(false);
		overlayBlendMode.setDepthWriteEnable(false);
		overlayBlendMode.setBlending(CompositingMode.ALPHA_ADD);
		overlayBlendMode.setAlphaWriteEnable(false);
		ghostMode.setDepthTestEnable(true);
		ghostMode.setDepthWriteEnable(false);
		ghostMode.setBlending(CompositingMode.ALPHA);
		ghostMode.setAlphaWriteEnable(false);
		ghostWriteMode.setDepthTestEnable(false);
		ghostWriteMode.setDepthWriteEnable(true);
		ghostWriteMode.setBlending(CompositingMode.ALPHA);
		ghostWriteMode.setAlphaWriteEnable(false);
		alphaBlendMode.setDepthTestEnable(true);
		alphaBlendMode.setDepthWriteEnable(true);
		alphaBlendMode.setBlending(CompositingMode.ALPHA_ADD);
		alphaBlendMode.setAlphaWriteEnable(false);
		opaqueMode.setDepthTestEnable(true);
		opaqueMode.setDepthWriteEnable(true);
		opaqueMode.setAlphaWriteEnable(false);
		alphaTestMode.setAlphaThreshold(1.0F);
		alphaTestMode.setAlphaWriteEnable(false);
		depthOnlyMode.setDepthTestEnable(false);
		depthOnlyMode.setDepthWriteEnable(true);
		depthOnlyMode.setAlphaWriteEnable(false);
	}

	final boolean loadMeshSet(String name, int index) throws Exception
	{
		Mesh[] meshes;

		if ((meshes = SceneRenderer.loadMeshes(name)) == null)
		{
			return false;
		}
		else
		{
			meshSets[index] = meshes;
			return true;
		}
	}

	/**
	 * Up to four load attempts are made: the first three failures are swallowed and the fourth is
	 * rethrown. Non-mesh objects are dropped, and meshes keep the loader's order, counted in one
	 * pass and copied in a second.
	 */
	static Mesh[] loadMeshes(String name) throws Exception
	{
		Object3D[] data = null;
		String path = (new StringBuffer()).append("/").append(name).toString();
		int attempt = 0;
		boolean loaded = false;

		do
		{
			try
			{
				attempt++;
				data = Loader.load(path);
				loaded = true;
			}
			catch (Exception e)
			{
				if (attempt > 3)
				{
					throw e;
				}
			}
		} while (!loaded);

		int count = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] instanceof Mesh)
			{
				count++;
			}
		}

		Mesh[] meshes = new Mesh[count];
		int idx = 0;

		for (int i = 0; i < data.length; i++)
		{
			if (data[i] instanceof Mesh)
			{
				meshes[idx++] = (Mesh) data[i];
			}
		}

		return meshes;
	}

	/**
	 * Returns null when the name lacks ".png" or starts with it (index 0 fails the > 0 test), and
	 * also when createImage throws.
	 */
	static Image loadImage(String name)
	{
		Image image = null;

		try
		{
			if (name.indexOf(".png") <= 0)
			{
				return null;
			}

			String path = (new StringBuffer()).append("/").append(name).toString();
			image = Image.createImage(path);
		}
		catch (Exception e)
		{
		}

		return image;
	}

	/**
	 * Binds MainCanvas.renderTarget with a depth buffer, clears depth and sets the camera from
	 * game.cameraTransform; endFrame must follow to release the target.
	 */
	final void beginFrame()
	{
		game.renderer.graphics.bindTarget(MainCanvas.renderTarget, true, 0);
		game.renderer.graphics.clear(clearBackground);
		game.renderer.graphics.setCamera(game.renderer.camera, game.cameraTransform);
	}

	final void endFrame()
	{
		game.renderer.graphics.releaseTarget();
	}

	final void drawScenery()
	{
		int left = 0;
		int startY = 0;
		int tileW = game.tileWidth(game.playerCar.trackIndex);
		int tileH = game.tileHeight(game.playerCar.trackIndex);
		game.cameraTransform.get(worldMatrix);
		int pos;

		// Transform.get fills the array row-major, so elements 5 and 6 are the second row's Y and
		// Z terms; their ratio times focalLength shifts the row the tiles end at, and element 5
		// being zero skips the division.
		if (worldMatrix[5] == 0.0F)
		{
			pos = -game.playerCar.offsetY;
		}
		else
		{
			int k = (int) (focalLength * worldMatrix[6] / worldMatrix[5]);
			// The shift applies to the whole difference: for height 320 and k of 10, (277 >> 1) +
			// 29 - 10 = 157.
			pos = (game.height - 29 - 14 >> 1) + 29 - k;
		}

		startY = pos - tileH + game.playerCar.offsetY;
		// scrollPos >> 8 times ten tile widths, >> 16, then wrapped into one tile width; the empty
		// loop steps back to x = 0 or left of it, so tileW 64 and offset 20 draw tiles at -44, 20,
		// 84 and onward.
		pos = (game.scrollPos >> 8) * (tileW * 10) >> 16;
		pos %= tileW;

		for (left = pos; left > 0; left -= tileW)
		{
			;
		}

		while (left < game.width)
		{
			game.drawTile(game.playerCar.trackIndex, left, startY);
			left += tileW;
		}

		if (startY > 29)
		{
			game.drawStrip(0, 29, game.width, startY - 29, game.playerCar.skyColour);
		}
	}

	final void animateTextures()
	{
		float[] samples = new float[3];
		float[] coords = new float[2];

		for (int i = 0; i < game.entryCount; i++)
		{
			short reg = game.entrySlots[i];
			int offsetX = 0;
			int offsetY = 0;
			// delta cycles from 0 to stepSize * (period - 1) as frameCount advances, so the offset
			// wraps each period; an unknown mode or direction leaves both offsets at zero.
			int delta = game.stepSize[reg] * (game.frameCount % game.period[reg]);

			switch (game.mode[reg])
			{
				case 0:
					switch (game.direction[reg])
					{
						case 0:
							offsetX = delta;
							break;

						case 1:
							offsetX = -delta;
							break;

						case 2:
							offsetY = delta;
							break;

						case 3:
							offsetY = -delta;
							break;
					}
					break;

				case 1:
					switch (game.direction[reg])
					{
						case 0:
							offsetX = (delta * game.speed[reg] >> 24) * game.scale[reg];
							break;

						case 1:
							offsetX = -(delta * game.speed[reg] >> 24) * game.scale[reg];
							break;

						case 2:
							offsetY = delta * game.speed[reg] >> 24;
							offsetY *= game.scale[reg];
							break;

						case 3:
							offsetY = -(delta * game.speed[reg] >> 24) * game.scale[reg];
							break;
					}
					break;
			}

			// Offsets are 16.16 fixed point, so 32768 becomes a bias of 0.5. getTexCoords fills
			// samples with the current scale then bias, and the array and scale are set back with
			// only the bias replaced.
			coords[0] = 1.5258789E-005F * offsetX;
			coords[1] = 1.5258789E-005F * offsetY;
			VertexArray va = game.texBuffers[i].getTexCoords(0, samples);
			game.texBuffers[i].setTexCoords(0, va, samples[0], coords);
		}
	}

	final void renderVisibleObjects()
	{
		game.visibleCount = 0;

		for (int i = 0; i < game.visibleLists[game.listIndex].length; i++)
		{
			// Each entry packs a mesh id in the high 16 bits and a mask in the low 16: 0x00050003
			// is id 5, drawn when visibleMask has bit 0 or 1 set.
			int meshId = (game.visibleLists[game.listIndex][i] >> 16) & 0xFFFF;
			int mask = game.visibleLists[game.listIndex][i] & 0xFFFF;

			if ((mask & game.visibleMask) == 0)
			{
				continue;
			}

			game.renderer.renderMesh(meshId);
			game.visibleCount++;
		}
	}

	final void renderNearby()
	{
		int x0 = game.cars[0].posX;
		int z0 = game.cars[0].posZ;
		int y0 = game.cars[0].height;

		for (int i = 0; i < game.nearCount; i++)
		{
			int pair = i << 1;

			// nearPairs holds (lane, id) pairs; an object is drawn only in the player's lane and
			// when its Manhattan distance from car 0 over the three nodeData coordinates is below
			// 40000.
			if (game.playerCar.laneId != game.nearPairs[pair + 0])
			{
				continue;
			}

			int id = game.nearPairs[pair + 1];
			int idx = id << 2;
			int distance = Math.abs(x0 - game.nodeData[idx]) + Math.abs(y0 - game.nodeData[idx + 1]) + Math.abs(
					z0 - game.nodeData[idx + 2]);

			if (distance < 40000)
			{
				game.renderer.renderMesh(id);
			}
		}
	}

	private void buildTransform(int index)
	{
		int w = 256;
		int posX = game.nodeData[(index << 2) + 0];
		int posY = game.nodeData[(index << 2) + 1];
		int posZ = game.nodeData[(index << 2) + 2];
		int angle = game.nodeData[(index << 2) + 3];
		transforms[index] = new Transform();
		transforms[index].setIdentity();
		// Positions are divided by 256 and the angle scaled to degrees for a turn about Y;
		// translating first makes the object turn about its own position.
		transforms[index].postTranslate(posX * (1.0F / w), posY * (1.0F / w), posZ * (1.0F / w));
		transforms[index].postRotate(angle * 2.1457672E-005F, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * meshRows and meshCols map an object id to a mesh set and an index within it; transforms is
	 * sized by transformCount on first use and each entry is built once, then reused until
	 * releaseMeshes.
	 */
	private void renderMesh(int id)
	{
		short meshId = game.meshRows[id];
		short meshIndex = game.meshCols[id];

		if (transforms == null)
		{
			transforms = new Transform[game.transformCount];
		}

		if (transforms[id] == null)
		{
			game.renderer.buildTransform(id);
		}

		game.renderer.graphics.render(meshSets[meshId][meshIndex], transforms[id]);
	}

	final void setViewport(int x, int y, int w, int h)
	{
		game.renderer.graphics.setViewport(x, y, w, h);
	}

	/**
	 * focalLength is half the screen width over tan(fov / 2), recomputed only when fov changes:
	 * width 240 at 80 degrees gives 120 / 0.839 ≈ 143. Option bit 0x2000 selects innerAspect, and
	 * the perspective is reset on every call.
	 */
	final void setFov(float newFov)
	{
		if (fov != newFov)
		{
			fov = newFov;
			float angle = (float) Math.tan(newFov * 0.008726646F);
			focalLength = (game.width >> 1) / angle;
		}

		float ratio;

		if ((game.optionFlags & 0x2000) != 0)
		{
			ratio = innerAspect;
		}
		else
		{
			ratio = aspectRatio;
		}

		game.renderer.camera.setPerspective(newFov, ratio, 0.5F, 400.0F);
	}

}

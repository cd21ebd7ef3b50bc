/*
 * Loads and holds the meshes of one car part: load takes them through SceneRenderer.loadMeshes
 * from the MeshTable.partResources entry at partIndex, and MainCanvas.check is given the condition
 * that exactly partCount came back. With useAppearance nonzero, all of them then get one shared
 * new Appearance in the renderer's opaque compositing mode. The constructor loads nothing, so
 * meshes stays null until load runs.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarMeshPart
{
	public int[]	flags;
	public int		partIndex;
	public int		partCount;
	public int		flagCount;
	public int		useAppearance;
	public Mesh[]	meshes;
	public MainCanvas	game;

	public CarMeshPart(MainCanvas game, int partIndex, int partCount, int useAppearance, int flagCount ) throws Exception
	{
		this.game = game;
		this.partIndex = partIndex;
		this.partCount = partCount;
		this.useAppearance = useAppearance;
		this.flagCount = flagCount;

		this.flags = new int[this.flagCount];
		this.meshes = null;

		for( int i = 0; i < this.flagCount; i++ )
		{
			this.flags[i] = 0;
		}
	}

	private void clearMeshes()
	{
		if( this.meshes != null )
		{
			this.meshes = null;
		}
	}

	public final void load() throws Exception
	{
		loadMeshes();
	}

	private void loadMeshes() throws Exception
	{
		// Clearing first lets a repeated load replace the part's meshes rather than keep the old
		// array.
		clearMeshes();

		meshes = SceneRenderer.loadMeshes( MeshTable.partResources[partIndex] );

		MainCanvas.check( meshes.length == partCount, "c:\\mobiledevelopment\\ff53d\\src\\" + "carmeshpartdata.hpp", 89, game );
		

		if( useAppearance != 0 )
		{
			Appearance appearance = new Appearance();
			appearance.setCompositingMode( game.renderer.opaqueMode );

			for( int i = 0; i < meshes.length; i++ )
			{
				MainCanvas.check( meshes[i].getAppearance( 0 ) == null, "c:\\mobiledevelopment\\ff53d\\src\\" + "carmeshpartdata.hpp", 102, game );
				meshes[i].setAppearance( 0, appearance );
			}
		}
		else
		{
			for( int i = 0; i < meshes.length; i++ )
			{
				// Without a shared appearance, each mesh must bring its own at submesh 0.
				MainCanvas.check( meshes[i].getAppearance( 0 ) != null, "c:\\mobiledevelopment\\ff53d\\src\\" +  "carmeshpartdata.hpp", 114, game );
			}
		}
	}
}

/*
 * Loads one car's meshes and a 16-row table of three-value samples. The constructor only stores
 * indices and a box, and meshes stay null until load() runs loadModel and then loadSamples, so
 * setWireframe must wait for it. Every mesh gets the same new Appearance with the renderer's
 * opaque compositing mode, so changing that Appearance through any one mesh changes all of them.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

final class CarModel {
   public MainCanvas game;
   public int modelIndex;
   public int dataOffset;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int[] indices;
   public Mesh[] meshes;
   public short[][] samples;
   public int extentX;
   public int extentY;
   public int rangeX;
   public int rangeY;

   public CarModel(MainCanvas game, int modelIndex, int dataOffset, int reserved, int left, int top) throws Exception {
      this.samples = new short[16][3];
      this.game = game;
      this.modelIndex = modelIndex;
      this.dataOffset = dataOffset;
      this.left = left;
      this.top = top;
      // The box spans 40 units right of left and 40 units below top, so bottom ends up smaller
      // than top.
      this.right = left + 40;
      this.bottom = top - 40;
      this.indices = null;
      this.meshes = null;
   }

   private void releaseMeshes() {
      if(this.meshes != null) {
         this.meshes = null;
      }

   }

   public final void load() throws Exception {
      this.loadModel();
      this.loadSamples();
   }

   private void loadModel() throws Exception {
      this.releaseMeshes();
      this.meshes = SceneRenderer.loadMeshes(MeshTable.paths[this.modelIndex]);
      // The loaded meshes must number exactly four, each with no appearance yet on submesh 0; both
      // conditions are passed to MainCanvas.check.
      MainCanvas.check(this.meshes.length == 4, "c:\\mobiledevelopment\\ff53d\\src\\carmeshdata.hpp", 102, this.game);
      Appearance appearance;
      (appearance = new Appearance()).setCompositingMode(this.game.renderer.opaqueMode);

      for(int i = 0; i < this.meshes.length; ++i) {
         MainCanvas.check(this.meshes[i].getAppearance(0) == null, "c:\\mobiledevelopment\\ff53d\\src\\carmeshdata.hpp", 114, this.game);
         this.meshes[i].setAppearance(0, appearance);
      }

      System.gc();
   }

   private void loadSamples() throws Exception {
      int offset = MeshTable.offsets[this.modelIndex];
      // openSection and closeSection take the same table offset and bracket every read below.
      int section = this.game.openSection(offset);
      short count;
      MainCanvas.check((count = this.game.readSample(section)) == 16, "c:\\mobiledevelopment\\ff53d\\src\\carmeshdata.hpp", 170, this.game);

      for(int i = 0; i < 16; ++i) {
         // The stream holds 16 triples. Each value is shifted right by 2, the second is negated
         // and stored in slot 2, and the third goes to slot 1: reads 400, 100, -8 give the row
         // {100, -2, -25}.
         this.samples[i][0] = (short)(this.game.readSample(section) >> 2);
         this.samples[i][2] = (short)(-(this.game.readSample(section) >> 2));
         this.samples[i][1] = (short)(this.game.readSample(section) >> 2);
      }

      this.game.closeSection(offset);
   }

   public final void setWireframe(boolean enabled) {
      int i;
      if(enabled) {
         for(i = 0; i < this.meshes.length; ++i) {
            this.meshes[i].getAppearance(0).setPolygonMode(this.game.renderer.solidMode);
         }
      } else {
         for(i = 0; i < this.meshes.length; ++i) {
            this.meshes[i].getAppearance(0).setPolygonMode(this.game.renderer.wireMode);
         }
      }

   }
}

/*
 * Carries a CollisionMesh lookup: triangle index, -1 when none, plus horizontal position and
 * height.
 */
package com.ixtatec.fastfurious53d;

final class HitResult {
   public short triangle;
   public int posX;
   public int posY;
   public int height;

   public HitResult() {
      this.reset();
   }

   public final void reset() {
      this.triangle = -1;
      this.height = this.posY = this.posX = 0;
   }
}

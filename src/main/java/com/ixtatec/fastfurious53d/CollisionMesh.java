/*
 * Holds a ground mesh of triangles that tracks horizontal positions and gives heights at them.
 * loadData unpacks a flat short array into vertices, triangles and a fixed-point frame. Positions
 * inside the mesh are local (vertex values times 256) and are mapped to world values by a per-mesh
 * shift and offset. findFloor locates a point by testing every triangle, while moveAlongSurface
 * walks from the triangle in a HitResult through neighbour links toward a target, sliding along
 * edges it cannot cross. visibilityMask limits which neighbours a walk may enter.
 */
package com.ixtatec.fastfurious53d;

final class CollisionMesh {
   int shift;
   int offsetX;
   int offsetY;
   int offsetZ;
   int triangleCount;
   int vertexCount;
   CollisionMesh.Vertex[] vertices;
   CollisionMesh.Triangle[] triangles;
   int visibilityMask;
   public boolean hit;

   public final void setMask(int mask) {
      this.visibilityMask = mask;
   }

   /**
    * Reads in order: three 32-bit offsets as high then low shorts, the shift plus 8, a vertex
    * count and x, z, height for each vertex, then a triangle count and, per triangle, flags, three
    * vertex indices and three neighbour indices.
    */
   public final void loadData(short[] data) {
      this.hit = false;
      int pos = 0;
      this.visibilityMask = -1;
      this.offsetX = data[pos++] << 16;
      this.offsetX |= data[pos++] & 0xFFFF;
      this.offsetY = data[pos++] << 16;
      this.offsetY |= data[pos++] & 0xFFFF;
      this.offsetZ = data[pos++] << 16;
      this.offsetZ |= data[pos++] & 0xFFFF;
      // A stored value of 8 gives shift 0, where one local unit is one world unit; each step above
      // or below doubles or halves that size.
      this.shift = data[pos++] - 8;
      // Clearing the low shift bits makes each offset a multiple of 2^shift: with shift 2, an
      // offset of 0x1237 becomes 0x1234.
      if(this.shift >= 0) {
         this.offsetX >>= this.shift;
         this.offsetX <<= this.shift;
         this.offsetY >>= this.shift;
         this.offsetY <<= this.shift;
         this.offsetZ >>= this.shift;
         this.offsetZ <<= this.shift;
      }

      this.vertexCount = data[pos++];
      this.vertices = new CollisionMesh.Vertex[this.vertexCount];

      for(int i = 0; i < this.vertexCount; ++i) {
         this.vertices[i] = new CollisionMesh.Vertex();
         this.vertices[i].x = data[pos++];
         this.vertices[i].z = data[pos++];
         this.vertices[i].height = data[pos++];
      }

      this.triangleCount = data[pos++];
      this.triangles = new CollisionMesh.Triangle[this.triangleCount];

      for(int i = 0; i < this.triangleCount; ++i) {
         this.triangles[i] = new CollisionMesh.Triangle();
         this.triangles[i].flags = data[pos++];
         this.triangles[i].vertexIndices[0] = data[pos++];
         this.triangles[i].vertexIndices[1] = data[pos++];
         this.triangles[i].vertexIndices[2] = data[pos++];
         this.triangles[i].neighbors[0] = data[pos++];
         this.triangles[i].neighbors[1] = data[pos++];
         this.triangles[i].neighbors[2] = data[pos++];
      }

   }

   public final void clear() {
      int i;
      if(this.vertices != null) {
         for(i = 0; i < this.vertexCount; ++i) {
            this.vertices[i] = null;
         }
      }

      this.vertices = null;
      this.vertexCount = 0;
      if(this.triangles != null) {
         for(i = 0; i < this.triangleCount; ++i) {
            this.triangles[i] = null;
         }
      }

      this.triangles = null;
      this.triangleCount = 0;
   }

   /**
    * A vertex x of 3 is local 768, which with shift 1 and offsetX 1000 becomes world 2536; the Y
    * and Z variants scale the second horizontal axis and heights the same way.
    */
   private int toWorldX(int value) {
      if(this.shift >= 0) {
         value <<= this.shift;
      } else {
         value >>= -this.shift;
      }

      return value + this.offsetX;
   }

   private int fromWorldX(int value) {
      return this.shift >= 0?(value -= this.offsetX) >> this.shift:(value -= this.offsetX) << -this.shift;
   }

   private int toWorldY(int value) {
      if(this.shift >= 0) {
         value <<= this.shift;
      } else {
         value >>= -this.shift;
      }

      return value + this.offsetY;
   }

   private int fromWorldY(int value) {
      return this.shift >= 0?(value -= this.offsetY) >> this.shift:(value -= this.offsetY) << -this.shift;
   }

   private int toWorldZ(int value) {
      if(this.shift >= 0) {
         value <<= this.shift;
      } else {
         value >>= -this.shift;
      }

      return value + this.offsetZ;
   }

   // Interpolates the vertex heights of a triangle at a local position.
   private int interpolateHeight(int triangle, int x, int z) {
      CollisionMesh.Triangle tri = this.triangles[triangle];
      CollisionMesh.Vertex v1 = this.vertices[tri.vertexIndices[0] & 32767];
      CollisionMesh.Vertex v2 = this.vertices[tri.vertexIndices[1] & 32767];
      CollisionMesh.Vertex v3 = this.vertices[tri.vertexIndices[2] & 32767];
      long dx = x - ((long)v1.x << 8);
      long dz = z - ((long)v1.z << 8);
      long edge23X = (long)(v3.x - v2.x) << 8;
      long edge23Z = (long)(v3.z - v2.z) << 8;
      long edge12X = (long)(v2.x - v1.x) << 8;
      long edge12Z = (long)(v2.z - v1.z) << 8;
      long denominator = edge23X * edge12Z - edge23Z * edge12X;
      // The result is in local height units: at v1 dx and dz are zero, giving v1.height * 256, and
      // at v2 the second numerator equals the denominator, giving v2.height * 256.
      long height = (long)v1.height << 8;
      // A zero denominator means the vertices are collinear, and the height then stays at v1's.
      if(denominator != 0L) {
         height += (int)((((long)(v3.height - v2.height) << 8) * (dx * edge12Z - dz * edge12X)
               + ((long)(v2.height - v1.height) << 8) * (dz * edge23X - dx * edge23Z)) / denominator);
      }

      return (int)height;
   }

   // Searches every triangle for the one containing the local position.
   private void findFloor(int x, int z, HitResult result) {
      result.triangle = -1;

      for(int t = 0; t < this.triangleCount; ++t) {
         CollisionMesh.Triangle tri = this.triangles[t];

         int edge;
         for(edge = 0; edge < 3; ++edge) {
            int next = edge < 2?edge + 1:0;
            CollisionMesh.Vertex start;
            CollisionMesh.Vertex end;
            boolean reversed;
            // A negative vertex index flags its edge as reversed. The endpoints are swapped, which
            // flips the cross product's sign, and the outside test becomes side <= 0, so a point
            // exactly on an edge is inside for an unflagged edge and outside for a flagged one.
            if(tri.vertexIndices[edge] < 0) {
               start = this.vertices[tri.vertexIndices[next] & 32767];
               end = this.vertices[tri.vertexIndices[edge] & 32767];
               reversed = true;
            } else {
               start = this.vertices[tri.vertexIndices[edge] & 32767];
               end = this.vertices[tri.vertexIndices[next] & 32767];
               reversed = false;
            }

            long side = (x - ((long)start.x << 8)) * ((long)(end.z - start.z) << 8)
                  + (z - ((long)start.z << 8)) * ((long)(start.x - end.x) << 8);
            if(reversed?side <= 0L:side > 0L) {
               break;
            }
         }

         if(edge == 3) {
            result.triangle = (short)t;
            result.posX = this.toWorldX(x);
            result.posY = this.toWorldY(z);
            result.height = this.toWorldZ(this.interpolateHeight(t, x, z));
            return;
         }
      }

   }

   /**
    * Uses the stored triangle without checking that the position still lies in it; a result with
    * triangle -1 is left unchanged.
    */
   final void refreshHeight(HitResult result) {
      if(result.triangle != -1) {
         result.height = this.toWorldZ(this.interpolateHeight(result.triangle, this.fromWorldX(result.posX), this.fromWorldY(result.posY)));
      }
   }

   /**
    * result must hold a world position and its triangle. The position is turned into local units
    * in place and only written back in world units when the walk settles.
    */
   final void moveAlongSurface(int targetX, int targetZ, HitResult result) {
      result.posX = this.fromWorldX(result.posX);
      result.posY = this.fromWorldY(result.posY);
      int x = this.fromWorldX(targetX);
      int z = this.fromWorldY(targetZ);
      short previous = result.triangle;
      int lastEdge = -1;

      // At most seven triangle steps are taken; past that, or when result has no triangle,
      // findFloor searches all triangles for the target.
      for(int step = 0; step <= 6 && result.triangle != -1; ++step) {
         CollisionMesh.Triangle tri = this.triangles[result.triangle];

         int edge;
         for(edge = 0; edge < 3; ++edge) {
            int next = edge < 2?edge + 1:0;
            CollisionMesh.Vertex start;
            CollisionMesh.Vertex end;
            boolean reversed;
            if(tri.vertexIndices[edge] < 0) {
               start = this.vertices[tri.vertexIndices[next] & 32767];
               end = this.vertices[tri.vertexIndices[edge] & 32767];
               reversed = true;
            } else {
               start = this.vertices[tri.vertexIndices[edge] & 32767];
               end = this.vertices[tri.vertexIndices[next] & 32767];
               reversed = false;
            }

            long side = (x - ((long)start.x << 8)) * ((long)(end.z - start.z) << 8)
                  + (z - ((long)start.z << 8)) * ((long)(start.x - end.x) << 8);
            // The target lies outside this edge. crossed holds when the edge's endpoints fall on
            // opposite sides of the line from the current position to the target, or when the
            // current position is itself outside the edge.
            if(reversed && side <= 0L || !reversed && side > 0L) {
               int dirZ = z - result.posY;
               int dirX = result.posX - x;
               long startSide = (long)((start.x << 8) - result.posX) * dirZ + (long)((start.z << 8) - result.posY) * dirX;
               long endSide = (long)((end.x << 8) - result.posX) * dirZ + (long)((end.z << 8) - result.posY) * dirX;
               long originSide = (result.posX - ((long)start.x << 8)) * ((long)(end.z - start.z) << 8)
                     + (result.posY - ((long)start.z << 8)) * ((long)(start.x - end.x) << 8);
               boolean crossed;
               if(reversed) {
                  crossed = startSide <= 0L && endSide > 0L || originSide <= 0L;
               } else {
                  crossed = startSide > 0L && endSide <= 0L || originSide > 0L;
               }

               if(crossed) {
                  short neighbor;
                  if((neighbor = tri.neighbors[edge]) >= 0 && (this.triangles[neighbor].flags & this.visibilityMask) != 0) {
                     previous = result.triangle;
                     result.triangle = neighbor;
                     lastEdge = -1;
                     break;
                  }

                  // The edge blocks. In the starting triangle, a second blocking edge after a
                  // slide stops the walk at the current position, and the same edge blocking again
                  // is only recorded; otherwise the target is slid onto this edge.
                  if(lastEdge != edge || previous != result.triangle) {
                     if(lastEdge != -1 && previous == result.triangle) {
                        x = result.posX;
                        z = result.posY;
                        edge = 3;
                        break;
                     }

                     // Push the target back onto the blocking edge.
                     long edgeX = (long)(end.x - start.x) << 8;
                     long edgeZ = (long)(end.z - start.z) << 8;
                     // Scaling by 5/4 lands the target about a quarter of its overshoot inside the
                     // edge, and both terms drop 16 bits before dividing. Edge (0,0) to (10,0),
                     // target z -400: distance 5120000 >> 16 = 78, length 400, z = -400 + 2560 *
                     // 78 / 400 = 99.
                     long distance = (edgeZ * (x - (start.x << 8)) - edgeX * (z - (start.z << 8))) * 5L;
                     long lengthSq = (edgeZ * edgeZ + edgeX * edgeX) * 4L;
                     long scaledDistance = distance >> 16;
                     long scaledLength = lengthSq >> 16;
                     x -= (int)(edgeZ * scaledDistance / scaledLength);
                     z += (int)(edgeX * scaledDistance / scaledLength);
                     lastEdge = edge;
                     break;
                  }

                  lastEdge = edge;
               }
            }
         }

         if(edge == 3) {
            if(result.triangle >= 0) {
               result.posX = this.toWorldX(x);
               result.posY = this.toWorldY(z);
               result.height = this.toWorldZ(this.interpolateHeight(result.triangle, x, z));
            }

            return;
         }
      }

      this.findFloor(x, z, result);
   }

   /**
    * Only the low 15 bits of a vertex index select a vertex, the top bit marking a reversed edge;
    * the edge from index k to the next (wrapping) borders neighbors[k], and a negative neighbour
    * is never entered.
    */
   static class Triangle {
      public short flags;
      public short[] vertexIndices = new short[3];
      public short[] neighbors = new short[3];
   }

   static class Vertex {
      public short x;
      public short z;
      public short height;
   }
}

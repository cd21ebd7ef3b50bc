/*
 * Checks CollisionMesh's floor search, its crossing into a neighbour and its wall response on a
 * two-triangle square. Positions are held as posX and posY in world units of 256 per vertex unit.
 */
package com.ixtatec.fastfurious53d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollisionMeshTest
{
    /**
     * A square of side 100 split along its diagonal: triangle 0 below it, triangle 1 above,
     * neighbours across the diagonal, walls round the edge; the far corner stands 100 high.
     * A stored shift of 8 keeps world units at 256 a vertex unit.
     */
    private static CollisionMesh square()
    {
        CollisionMesh mesh = new CollisionMesh();
        mesh.loadData(new short[] { 0, 0, 0, 0, 0, 0, 8,
            4, 0, 0, 0, 100, 0, 0, 100, 100, 100, 0, 100, 0,
            2, 1, 0, 1, 2, -1, -1, 1, 1, 0, 2, 3, 0, -1, -1 });
        return mesh;
    }

    private static HitResult at(int x, int z, int triangle)
    {
        HitResult hit = new HitResult();
        // posY carries the second ground coordinate, z; a triangle of -1 means none is known yet.
        hit.posX = x << 8;
        hit.posY = z << 8;
        hit.triangle = (short) triangle;
        return hit;
    }

    @Test
    public void theFloorSearchFindsTheTriangleUnderAPointAndItsHeight()
    {
        CollisionMesh mesh = square();
        HitResult hit = at(0, 0, -1);

        // At (80, 40), z is below x, so the point lies under the diagonal in triangle 0.
        mesh.moveAlongSurface(80 << 8, 40 << 8, hit);
        assertEquals(0, hit.triangle);
        assertEquals(40 << 8, hit.height);

        mesh.moveAlongSurface(20 << 8, 60 << 8, hit);
        assertEquals(1, hit.triangle);

        // Reset to -1 before a point outside the square; the search then finds no triangle.
        hit.triangle = -1;
        mesh.moveAlongSurface(150 << 8, 50 << 8, hit);
        assertEquals(-1, hit.triangle);
    }

    @Test
    public void aMoveCrossesIntoTheNeighbour()
    {
        CollisionMesh mesh = square();
        HitResult hit = at(80, 20, 0);

        // The move from (80, 20) to (20, 80) crosses the diagonal and ends exactly at its target
        // inside triangle 1.
        mesh.moveAlongSurface(20 << 8, 80 << 8, hit);

        assertEquals(1, hit.triangle);
        assertEquals(20 << 8, hit.posX);
        assertEquals(80 << 8, hit.posY);
    }

    @Test
    public void aWallPushesTheMoveBackOntoTheFloor()
    {
        CollisionMesh mesh = square();
        HitResult hit = at(60, 20, 0);

        // The target z of -30 lies past the edge wall at z 0. The result stays in triangle 0 with
        // z between 0 and 20 and x untouched.
        mesh.moveAlongSurface(60 << 8, -30 << 8, hit);

        assertEquals(0, hit.triangle);
        assertTrue(hit.posY >= 0 && hit.posY < 20 << 8);
        assertEquals(60 << 8, hit.posX);
    }
}

package com.ixtatec.fastfurious53d;

/**
 * One smoke or spark particle: position and velocity in car units, life counting down in ms.
 */
final class Particle
{
    public int x;

    public int y;

    public int z;

    public int velX;

    public int velY;

    public int velZ;

    /**
     * Milliseconds left, out of maxLife.
     */
    public int life;

    public int maxLife;

    public int type;
}

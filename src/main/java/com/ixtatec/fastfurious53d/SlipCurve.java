package com.ixtatec.fastfurious53d;

/**
 * Counter-steer curve of a drift: the yaw change per ms for a 24-bit slip angle, rising like a
 * sine to 8192 at a quarter turn.
 */
final class SlipCurve
{
    /**
     * A full turn is 1 << 24. A slip of 1 << 22 gives 8192, and 1 << 23 gives 0.
     */
    static double value(int slip)
    {
        return 8192 * Math.sin(slip * (Math.PI / 8388608));
    }
}

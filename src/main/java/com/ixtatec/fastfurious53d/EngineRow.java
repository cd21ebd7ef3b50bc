package com.ixtatec.fastfurious53d;

/**
 * One engine row of the data, chosen by CarTrim.engineIndex.
 */
final class EngineRow
{
    /**
     * Any range rule for these values lies with the code that reads them.
     */
    public int topSpeed;

    public int steerReturn;

    public int brakeShift;

    public int maxSteer;

    public int sideGrip;

    public int yawDamping;

    public int reverseSpeed;
}

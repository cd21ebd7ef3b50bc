package com.ixtatec.fastfurious53d;

/**
 * One drift handling row of the data, chosen by CarTrim.handlingIndex; slipAngle is 1..255.
 */
final class HandlingRow
{
    /**
     * The 1..255 range is a rule of the data; nothing here enforces it.
     */
    public int slipAngle;

    public int slipSteer;

    public int slipSpeedLoss;

    public int driftSteer;

    public int counterSteer;

    public int driftMaxSpeed;

    public int driftRecovery;
}

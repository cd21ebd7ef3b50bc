package com.ixtatec.fastfurious53d;

/**
 * The race chosen in the menu: mode 0 race, 1 drift, 2 chase; carCount pursuers in a chase.
 */
final class RaceSettings
{
    /**
     * Takes the menu entry's index, since the menu passes selected to startRace.
     */
    public int mode;

    public int carCount;
}

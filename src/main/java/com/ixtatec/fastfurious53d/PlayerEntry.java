/*
 * Pairs a media Player with an integer priority, both set by the constructor.
 */
package com.ixtatec.fastfurious53d;

import javax.microedition.media.Player;

final class PlayerEntry
{

    Player player = null;
    int priority = 0;

    PlayerEntry(int prio, Player pl)
    {
        player = pl;
        priority = prio;
    }
}

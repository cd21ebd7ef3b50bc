package com.ixtatec.fastfurious53d;

/**
 * The type Bounds's constructor takes; it holds nothing.
 */
final class Scenery
{
}

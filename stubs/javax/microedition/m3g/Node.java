/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

/**
 * Extends Object3D directly; M3G's Node extends Transformable.
 */
public abstract class Node extends Object3D {
}

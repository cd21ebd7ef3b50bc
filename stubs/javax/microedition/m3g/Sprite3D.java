/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class Sprite3D extends Node {
    /**
     * Arguments ignored; M3G rejects a null image.
     */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }
}

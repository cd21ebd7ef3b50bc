/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class Camera extends Node {
    /**
     * Ignored here; M3G stores this projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}

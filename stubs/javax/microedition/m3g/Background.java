/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class Background extends Object3D {
    /**
     * Ignored here; M3G stores the clear colour.
     */
    public void setColor(int argb) {
    }

    public void setColorClearEnable(boolean enable) {
    }

    public void setDepthClearEnable(boolean enable) {
    }
}

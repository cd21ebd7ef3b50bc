/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    /**
     * Setters store nothing here; M3G keeps and checks them.
     */
    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setAlphaThreshold(float threshold) {
    }
}

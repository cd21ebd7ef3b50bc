/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

/** One submesh; a loaded mesh starts without an appearance. */
public class Mesh extends Node {
    private Appearance appearance;

    /**
     * One appearance for every index here, unlike M3G.
     */
    public Appearance getAppearance(int index) {
        return appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        this.appearance = appearance;
    }
}

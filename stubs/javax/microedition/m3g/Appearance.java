/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Texture2D texture;

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    /**
     * One texture for every index here; M3G keeps one per unit.
     */
    public Texture2D getTexture(int index) {
        return texture;
    }

    public void setTexture(int index, Texture2D texture) {
        this.texture = texture;
    }
}

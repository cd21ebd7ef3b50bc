/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

/** Draws nothing. */
public class Graphics3D {
    private static final Graphics3D INSTANCE = new Graphics3D();

    public static Graphics3D getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the target; M3G throws IllegalStateException if one is already bound.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance, Transform transform) {
    }
}

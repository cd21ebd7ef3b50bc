/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

/** Keeps what it is given: texture coordinates with their scale and bias, read back by getTexCoords. */
public class VertexBuffer extends Object3D {
    private VertexArray texCoords;
    private float texScale;
    private float[] texBias = new float[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setDefaultColor(int argb) {
    }

    /**
     * Index ignored; M3G keeps one set per texture unit.
     */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords = texCoords;
        texScale = scale;
        texBias[0] = bias == null ? 0 : bias[0];
        texBias[1] = bias == null ? 0 : bias[1];
    }

    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null) {
            scaleBias[0] = texScale;
            scaleBias[1] = texBias[0];
            scaleBias[2] = texBias[1];
        }
        return texCoords;
    }
}

/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final short[] values;
    private final int components;

    /**
     * componentSize is ignored and shorts are always kept; M3G accepts only 1 or 2.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        values = new short[numVertices * numComponents];
        components = numComponents;
    }

    public void set(int firstVertex, int numVertices, short[] source) {
        System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
    }
}

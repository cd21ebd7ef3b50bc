/* Stand-in for the phone's 3D renderer (JSR 184, javax.microedition.m3g): only what the game calls. */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads an M3G file: the file identifier, then sections (compression byte, total length,
 * uncompressed length, objects, checksum), each object a type byte, a length and its data.
 * Uncompressed sections only; each object becomes one Object3D, a Mesh for type 14.
 */
public class Loader {
    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    public static Object3D[] load(String name) throws IOException {
        InputStream stream = Loader.class.getResourceAsStream(name);
        if (stream == null) {
            throw new IOException("no resource " + name);
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            byte[] identifier = new byte[IDENTIFIER.length];
            in.readFully(identifier);
            for (int i = 0; i < IDENTIFIER.length; i++) {
                if (identifier[i] != IDENTIFIER[i]) {
                    throw new IOException("not an M3G file: " + name);
                }
            }
            Vector objects = new Vector();
            int compression;
            while ((compression = in.read()) != -1) {
                // M3G also inflates zlib sections; here they throw.
                if (compression != 0) {
                    throw new IOException("compressed section in " + name);
                }
                int totalLength = readInt(in);
                readInt(in);
                int left = totalLength - 13;
                while (left > 0) {
                    int type = in.readUnsignedByte();
                    int length = readInt(in);
                    in.skipBytes(length);
                    left -= 5 + length;
                    // All objects are returned; M3G returns only those no other object references.
                    objects.addElement(type == 14 ? new Mesh() : new Object3D());
                }
                readInt(in);
            }
            Object3D[] result = new Object3D[objects.size()];
            objects.copyInto(result);
            return result;
        } finally {
            in.close();
        }
    }

    /** M3G stores integers little-endian. */
    private static int readInt(DataInputStream in) throws IOException {
        return in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
    }
}

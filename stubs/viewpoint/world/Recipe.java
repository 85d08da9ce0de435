// Stand-in for the renderer's viewpoint.world.Recipe: the mesh recipe of one chunk level, a list of ops.
package viewpoint.world;

import java.util.ArrayList;
import java.util.List;
import zombie.core.textures.Texture;

public class Recipe {
    public static final int QUAD = 1;
    public static final int FLOOR = 3;
    /** Floats per vertex in {@link Op#raw}: position, uv, depth, three unused, normal, unused, flag bits. */
    public static final int VERTEX = 14;

    public final List<Op> ops = new ArrayList<>();
    /** Build generation the recipe was made for. */
    public int generation;

    /** One mesh op: a textured quad ({@link #QUAD}) or raw floor vertices ({@link #FLOOR}). */
    public static class Op {
        public int kind;
        /** Vertices, {@link #VERTEX} floats each, or null. */
        public float[] raw;
        /** Square slot << 2 | owner kind (3 = floor). */
        public int owner;
        public int flags;
        /** Scene height of a quad. */
        public float height;
        public Texture texture;

        public Op() {
        }
    }

    /** Six vertices of the flat square {@code slot} at scene height y. */
    public static float[] flat(int slot, float y, int flags) {
        int[] qx = {0, 1, 1, 0, 1, 0}, qy = {0, 0, 1, 0, 1, 1};
        float[] r = new float[VERTEX * 6];
        for (int c = 0, p = 0; c < 6; c++, p += VERTEX) {
            float x = slot % 8 + qx[c], z = slot / 8 + qy[c];
            r[p] = -x;
            r[p + 1] = y;
            r[p + 2] = -z;
            r[p + 3] = (x + 1) / 10f;
            r[p + 4] = (z + 1) / 10f;
            r[p + 7] = 1f;
            r[p + 8] = 1f;
            r[p + 10] = 1f;
            r[p + 13] = Float.intBitsToFloat(flags);
        }
        return r;
    }
}

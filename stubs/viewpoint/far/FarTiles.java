// Stand-in for the renderer's viewpoint.far.FarTiles: far colours of tile sprites and far ground building.
package viewpoint.far;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FarTiles {
    static final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    /** A sprite's far look. */
    public static class Tile {
        /** 0xRRGGBB */
        public int colour;

        public Tile(int colour) {
            this.colour = colour;
        }
    }

    /** One square handed to {@link #ground}: flag bits and its floor values (at least 14). */
    public static class Ground {
        public byte flags;
        public float[] floor;

        public Ground(byte flags, float[] floor) {
            this.flags = flags;
            this.floor = floor;
        }
    }

    /** Sets the far colour of a sprite name. */
    public static void define(String name, int colour) {
        tiles.put(name, new Tile(colour));
    }

    /** The far look of a sprite name, or null when unknown. */
    public static Tile of(String name) {
        return name == null ? null : tiles.get(name);
    }

    /** Builds a far tile's ground from its squares (Ground, or null): their floor values in a row. */
    public static float[] ground(Object[] squares) {
        float[] out = new float[squares.length * 14];
        for (int i = 0; i < squares.length; i++) {
            if (squares[i] instanceof Ground g && g.floor != null) {
                System.arraycopy(g.floor, 0, out, i * 14, Math.min(14, g.floor.length));
            }
        }
        return out;
    }
}

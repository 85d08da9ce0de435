// Stand-in for the renderer's viewpoint.far.FarCell: one 256 x 256 cell of the far terrain.
package viewpoint.far;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FarCell {
    public static final int SIZE = 256;
    /** Top colours (0xRRGGBB) stored per cell; a host puts them in. */
    static final Map<Long, int[]> stored = new ConcurrentHashMap<>();

    public final int lng, lat;
    /** Top colour of each square, index localY * 256 + localX. */
    public int[] top;

    FarCell(int lng, int lat, int[] top) {
        this.lng = lng;
        this.lat = lat;
        this.top = top;
    }

    static long key(int lng, int lat) {
        return ((long) lng << 32) ^ (lat & 0xFFFFFFFFL);
    }

    /** Stores the top colours of a cell (a copy). */
    public static void put(int lng, int lat, int[] top) {
        stored.put(key(lng, lat), top.clone());
    }

    /** Reads a cell: a fresh copy of its stored colours, or all 0 when none are stored. */
    public static FarCell read(int lng, int lat) {
        int[] top = stored.get(key(lng, lat));
        return new FarCell(lng, lat, top != null ? top.clone() : new int[SIZE * SIZE]);
    }
}

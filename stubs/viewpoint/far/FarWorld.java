// Stand-in for the renderer's viewpoint.far.FarWorld: the far cells read so far.
package viewpoint.far;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FarWorld {
    static final Map<Long, FarCell> cells = new ConcurrentHashMap<>();
    /** Times {@link #clear} ran. */
    public static volatile int clears;

    /** The cell, read once and kept until {@link #clear}. */
    public static FarCell cell(int lng, int lat) {
        return cells.computeIfAbsent(FarCell.key(lng, lat), k -> FarCell.read(lng, lat));
    }

    /** Drops every cell, so each is read again. */
    public static void clear() {
        cells.clear();
        clears++;
    }
}

// Stand-in for the game's zombie.pathfind.PolygonalMap2: the pathfinder; records the squares it is told changed, with their new bits.
package zombie.pathfind;

import java.util.LinkedHashMap;
import java.util.Map;

import zombie.iso.IsoGridSquare;

public class PolygonalMap2 {
    public static PolygonalMap2 instance = new PolygonalMap2();

    /** Each square passed to {@link #squareChanged}, with the walk bits read for it then (latest call). */
    public final Map<IsoGridSquare, Integer> squareBits = new LinkedHashMap<>();
    /** Number of {@link #squareChanged} calls. */
    public int changes;

    /** Re-reads the square's walk bits. */
    public void squareChanged(IsoGridSquare square) {
        changes++;
        squareBits.put(square, SquareUpdateTask.getBits(square));
    }
}

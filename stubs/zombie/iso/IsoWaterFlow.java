// Stand-in for the game's zombie.iso.IsoWaterFlow: the map's river flow records and the nearest ones to a square.
package zombie.iso;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class IsoWaterFlow {
    public static final List<WaterFlowObject> flows = new ArrayList<>();

    public static void addFlow(WaterFlowObject flow) {
        flows.add(flow);
    }

    /** The record nearest to x, y, or null when there is none. */
    public static WaterFlowObject getNearest(int x, int y) {
        List<WaterFlowObject> near = getNearestMultiple(x, y, 1);
        return near.isEmpty() ? null : near.get(0);
    }

    /** Up to {@code count} records, nearest first. */
    public static List<WaterFlowObject> getNearestMultiple(int x, int y, int count) {
        List<WaterFlowObject> sorted = new ArrayList<>(flows);
        sorted.sort(Comparator.comparingDouble(f -> (f.x - x) * (f.x - x) + (f.y - y) * (f.y - y)));
        return new ArrayList<>(sorted.subList(0, Math.min(count, sorted.size())));
    }
}

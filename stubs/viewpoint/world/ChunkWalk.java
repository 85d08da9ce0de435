// Stand-in for the renderer's viewpoint.world.ChunkWalk: walks the levels of a chunk that get meshed.
package viewpoint.world;

import java.util.ArrayList;
import java.util.List;

public class ChunkWalk {
    /** Lowest and highest level walked. */
    public int lowest = 0;
    public int highest = 7;
    /** Levels visited by the last {@link #run}, bottom up. */
    public final List<Integer> visited = new ArrayList<>();

    public void run() {
        visited.clear();
        for (int z = lowest; z <= highest; z++) visited.add(z);
    }
}

// Stand-in for the renderer's viewpoint.world.FloorGather: gathers the floor blood stains of a chunk level.
package viewpoint.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import zombie.iso.IsoChunk;

public class FloorGather {
    /** Stains {x, y, level, size} in world coordinates; a host adds them. */
    public static final List<float[]> stains = new CopyOnWriteArrayList<>();
    /** Result of the last {@link #bloodOf}: 64 lists, index y * 8 + x of the chunk's squares. */
    public static final List<List<float[]>> bloodBySquare = new ArrayList<>();

    static {
        for (int i = 0; i < 64; i++) bloodBySquare.add(new ArrayList<>());
    }

    public static void stain(float x, float y, float level, float size) {
        stains.add(new float[] {x, y, level, size});
    }

    /** Sorts the stains lying on the chunk at that level into {@link #bloodBySquare}. */
    public static void bloodOf(IsoChunk chunk, int z) {
        for (List<float[]> list : bloodBySquare) list.clear();
        int x0 = chunk.wx * 8, y0 = chunk.wy * 8;
        for (float[] s : stains) {
            int x = (int) Math.floor(s[0]) - x0, y = (int) Math.floor(s[1]) - y0;
            if (x < 0 || y < 0 || x >= 8 || y >= 8 || (int) Math.floor(s[2]) != z) continue;
            bloodBySquare.get(y * 8 + x).add(s);
        }
    }
}

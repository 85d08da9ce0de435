// Stand-in for the renderer's viewpoint.render.IrisFrame: a frame drawn by a shader pack.
package viewpoint.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IrisFrame {
    /** Values the pack declared for this frame, by name (for example "exitWater"). */
    public final Map<String, float[]> values = new ConcurrentHashMap<>();

    public Map<String, float[]> values() {
        return values;
    }
}

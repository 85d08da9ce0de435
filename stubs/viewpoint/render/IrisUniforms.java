// Stand-in for the renderer's viewpoint.render.IrisUniforms: values handed to a shader pack's uniforms.
package viewpoint.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IrisUniforms {
    /** Uniform values by pack uniform name. */
    public final Map<String, float[]> values = new ConcurrentHashMap<>();

    /** Refreshes the values for a frame; the camera is above water as far as the renderer knows. */
    public void update() {
        values.put("isEyeInWater", new float[] {0f});
    }
}

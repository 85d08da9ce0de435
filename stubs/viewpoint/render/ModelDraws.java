// Stand-in for the renderer's viewpoint.render.ModelDraws: the model draws of a frame, one record each.
package viewpoint.render;

import java.util.Arrays;
import org.joml.Matrix4f;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.textures.Texture;

/**
 * A record holds {@link #VALUES} floats: 0..15 the model matrix (column-major, so 12..14 are the
 * position), 16..23 unused here, {@link #SPHERE}..+3 the bounding sphere (centre, radius). Draws
 * are grouped in slots, one per captured object: slot i starts at draw {@code slotFirst[i]}.
 */
public class ModelDraws {
    public static final int VALUES = 28;
    public static final int SPHERE = 24;

    public int[] slotFirst = new int[16];
    public int slotCount;
    public int count;
    public float[] values = new float[VALUES * 64];
    public Object[] owners = new Object[64];

    /** Starts the slot of the next captured object; returns its index. */
    public int beginSlot() {
        if (slotCount == slotFirst.length) slotFirst = Arrays.copyOf(slotFirst, slotCount * 2);
        slotFirst[slotCount] = count;
        return slotCount++;
    }

    /** Adds one draw of a submodel with its texture at the matrix (copied now); returns the draw id. */
    public int add(Object owner, ModelInstance submodel, Texture texture, Matrix4f model) {
        int id = count;
        if ((id + 1) * VALUES > values.length) values = Arrays.copyOf(values, values.length * 2);
        if (id == owners.length) owners = Arrays.copyOf(owners, id * 2);
        int k = id * VALUES;
        model.get(values, k);
        values[k + SPHERE] = model.m30();
        values[k + SPHERE + 1] = model.m31();
        values[k + SPHERE + 2] = model.m32();
        values[k + SPHERE + 3] = 1f;
        owners[id] = owner;
        count = id + 1;
        return id;
    }

    /** Empties the list for the next frame. */
    public void clear() {
        Arrays.fill(owners, 0, count, null);
        count = 0;
        slotCount = 0;
    }
}

// Stand-in for the renderer's viewpoint.core.Frame: the camera and model list of one view frame.
package viewpoint.core;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import zombie.iso.objects.IsoWorldInventoryObject;

/** Scene space: x = camX - world x, y = (level - camZ) * 2.4494896, z = camY - world y. */
public class Frame {
    public static final float STOREY = 2.4494896f;

    /** Camera position in world coordinates (x, y, level). */
    public float camX, camY, camZ;
    /** Eye position in scene space. */
    public float eyeX, eyeY, eyeZ;
    /** World items drawn as models this frame. */
    public final List<IsoWorldInventoryObject> modelItems = new ArrayList<>();

    /** Sets {@code out} to the translation to a world position in scene space. */
    public Matrix4f place(Matrix4f out, float x, float y, float z) {
        return out.translation(camX - x, (z - camZ) * STOREY, camY - y);
    }
}

// Stand-in for the renderer's viewpoint.models.CorpseCapture: draws a dead body's model.
package viewpoint.models;

import org.joml.Matrix4f;
import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.iso.objects.IsoDeadBody;

public class CorpseCapture {
    /** Placement of the body being drawn (scene space). */
    public static Matrix4f place = new Matrix4f();
    /** Model matrix handed to {@link ModelDraws#add}: the placement of the lying body. */
    public static Matrix4f model = new Matrix4f();

    /** Places the body and adds its draw; returns the draw id. */
    public static int draw(ModelDraws draws, IsoDeadBody body, Frame frame) {
        draws.beginSlot();
        frame.place(place, body.getX(), body.getY(), body.getZ());
        model.set(place);
        return draws.add(body, null, null, model);
    }
}

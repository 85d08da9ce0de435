// Stand-in for the renderer's viewpoint.models.Models: takes the model snapshot of a frame.
package viewpoint.models;

import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.iso.objects.IsoWorldInventoryObject;

public class Models {
    /** Captures every model item of the frame into a new draw list. */
    public static ModelDraws snapshot(Frame frame) {
        ModelDraws draws = new ModelDraws();
        for (IsoWorldInventoryObject object : frame.modelItems) {
            RigidCapture.item(draws, frame, object, object.getItem());
        }
        return draws;
    }
}

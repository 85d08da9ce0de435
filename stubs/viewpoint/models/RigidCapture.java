// Stand-in for the renderer's viewpoint.models.RigidCapture: captures a world item's rigid model.
package viewpoint.models;

import org.joml.Matrix4f;
import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.objects.IsoWorldInventoryObject;

public class RigidCapture {
    /** Adds the draw of an item lying in the world, turned by its z rotation; the draw id, or -1. */
    public static int item(ModelDraws draws, Frame frame, IsoWorldInventoryObject object,
            InventoryItem item) {
        IsoGridSquare square = object.getSquare();
        if (square == null) return -1;
        draws.beginSlot();
        Matrix4f m = frame.place(new Matrix4f(), square.getX() + object.xoff, square.getY() + object.yoff,
                square.getZ() + object.zoff);
        if (item != null) m.rotateY((float) Math.toRadians(item.worldZRotation));
        return draws.add(object, null, null, m);
    }
}

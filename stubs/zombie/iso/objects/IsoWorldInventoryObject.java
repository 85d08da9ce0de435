// Stand-in for the game's zombie.iso.objects.IsoWorldInventoryObject: an item lying on a square at an offset.
package zombie.iso.objects;

import zombie.inventory.InventoryItem;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

public class IsoWorldInventoryObject extends IsoObject {
    /** Offset inside the square: x and y in squares, z in levels. */
    public float xoff, yoff, zoff;
    private final InventoryItem item;

    public IsoWorldInventoryObject(InventoryItem item, IsoGridSquare square, float xoff, float yoff, float zoff) {
        this.item = item;
        this.square = square;
        this.xoff = xoff;
        this.yoff = yoff;
        this.zoff = zoff;
    }

    public InventoryItem getItem() {
        return item;
    }
}

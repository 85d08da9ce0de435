// Stand-in for the game's worn item: an item being worn.
package zombie.characters.WornItems;

import zombie.inventory.InventoryItem;

public class WornItem {
    private final InventoryItem item;

    public WornItem(InventoryItem item) {
        this.item = item;
    }

    public InventoryItem getItem() {
        return item;
    }
}

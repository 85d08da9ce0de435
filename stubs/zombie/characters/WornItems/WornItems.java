// Stand-in for the game's zombie.characters.WornItems.WornItems: the items a character wears, in order.
package zombie.characters.WornItems;

import java.util.ArrayList;
import java.util.List;

import zombie.inventory.InventoryItem;

public class WornItems {
    private final List<WornItem> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public WornItem get(int index) {
        return items.get(index);
    }

    public void add(InventoryItem item) {
        items.add(new WornItem(item));
    }
}

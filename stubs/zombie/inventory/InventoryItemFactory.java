// Stand-in for the game's zombie.inventory.InventoryItemFactory: makes an item of a type.
package zombie.inventory;

public class InventoryItemFactory {
    /** A new item of that full type; null for no type. */
    public static InventoryItem CreateItem(String fullType) {
        // Any non-empty type gives an item in this stub, even one naming no item, unlike the game,
        // which returns null for it.
        return fullType == null || fullType.isEmpty() ? null : new InventoryItem(fullType);
    }
}

// Stand-in for the game's zombie.inventory.InventoryItem: an item of a type ("Module.Type"), with mod data and world pose.
package zombie.inventory;

import se.krka.kahlua.vm.KahluaTable;

public class InventoryItem {
    private final String fullType;
    /** Rotation of the item lying in the world, degrees. */
    public float worldXRotation, worldYRotation, worldZRotation;
    private float worldScale = 1f;
    private KahluaTable modData;

    public InventoryItem(String fullType) {
        this.fullType = fullType;
    }

    /** The type without its module: "Base.Bass" gives "Bass". */
    public String getType() {
        int dot = fullType.lastIndexOf('.');
        return dot < 0 ? fullType : fullType.substring(dot + 1);
    }

    public float getWorldScale() {
        return worldScale;
    }

    public void setWorldScale(float worldScale) {
        this.worldScale = worldScale;
    }

    public boolean hasModData() {
        return modData != null;
    }

    /** The item's mod data table, made on first use. */
    public KahluaTable getModData() {
        if (modData == null) modData = new KahluaTable();
        return modData;
    }
}

// Stand-in for the game's zombie.inventory.types.HandWeapon: a weapon with range, damage and pellets.
package zombie.inventory.types;

import zombie.inventory.InventoryItem;

/**
 * Holds range, damage and pellet count as plain settable fields, each starting at 1.
 */
public class HandWeapon extends InventoryItem {
    private float maxRange = 1f;
    private float maxDamage = 1f;
    private int projectileCount = 1;

    public HandWeapon(String fullType) {
        super(fullType);
    }

    public float getMaxRange() {
        return maxRange;
    }

    public void setMaxRange(float maxRange) {
        this.maxRange = maxRange;
    }

    public float getMaxDamage() {
        return maxDamage;
    }

    public void setMaxDamage(float maxDamage) {
        this.maxDamage = maxDamage;
    }

    public int getProjectileCount() {
        return projectileCount;
    }

    public void setProjectileCount(int projectileCount) {
        this.projectileCount = projectileCount;
    }
}

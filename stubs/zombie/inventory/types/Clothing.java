// Stand-in for the game's zombie.inventory.types.Clothing: a garment with blood, dirt and the body parts it covers.
package zombie.inventory.types;

import java.util.ArrayList;

import zombie.characterTextures.BloodBodyPartType;
import zombie.core.skinnedmodel.visual.ItemVisual;
import zombie.inventory.InventoryItem;

public class Clothing extends InventoryItem {
    /** Levels 0..100. */
    private float bloodLevel, dirtiness;
    private final ItemVisual visual = new ItemVisual();
    private final ArrayList<BloodBodyPartType> coveredParts = new ArrayList<>();

    public Clothing(String fullType) {
        super(fullType);
    }

    public float getBloodLevel() {
        return bloodLevel;
    }

    public void setBloodLevel(float bloodLevel) {
        this.bloodLevel = bloodLevel;
    }

    public float getDirtiness() {
        return dirtiness;
    }

    public void setDirtiness(float dirtiness) {
        this.dirtiness = dirtiness;
    }

    public ItemVisual getVisual() {
        return visual;
    }

    /** The parts the garment covers; live. */
    public ArrayList<BloodBodyPartType> getCoveredParts() {
        return coveredParts;
    }
}

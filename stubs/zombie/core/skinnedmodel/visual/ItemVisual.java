// Stand-in for the game's zombie.core.skinnedmodel.visual.ItemVisual: blood and dirt (0..1) per body part of a garment.
package zombie.core.skinnedmodel.visual;

import java.util.EnumMap;

import zombie.characterTextures.BloodBodyPartType;

/**
 * Stores blood and dirt per body part in separate maps, giving 0 for parts never set.
 */
public class ItemVisual {
    private final EnumMap<BloodBodyPartType, Float> blood = new EnumMap<>(BloodBodyPartType.class);
    private final EnumMap<BloodBodyPartType, Float> dirt = new EnumMap<>(BloodBodyPartType.class);

    public float getBlood(BloodBodyPartType part) {
        return blood.getOrDefault(part, 0f);
    }

    public void setBlood(BloodBodyPartType part, float amount) {
        blood.put(part, amount);
    }

    public float getDirt(BloodBodyPartType part) {
        return dirt.getOrDefault(part, 0f);
    }

    public void setDirt(BloodBodyPartType part, float amount) {
        dirt.put(part, amount);
    }
}

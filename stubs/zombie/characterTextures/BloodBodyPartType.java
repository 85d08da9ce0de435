// Stand-in for the game's zombie.characterTextures.BloodBodyPartType: body parts that take blood and dirt; MAX counts them.
package zombie.characterTextures;

public enum BloodBodyPartType {
    Head, Neck, Torso_Upper, Torso_Lower, Back, Groin,
    UpperArm_L, UpperArm_R, ForeArm_L, ForeArm_R, Hand_L, Hand_R,
    UpperLeg_L, UpperLeg_R, LowerLeg_L, LowerLeg_R, Foot_L, Foot_R,
    MAX
}

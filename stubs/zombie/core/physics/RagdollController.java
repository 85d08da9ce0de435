// Stand-in for the game's zombie.core.physics.RagdollController: a character's ragdoll, its pelvis and whether it stands.
package zombie.core.physics;

import zombie.characters.IsoGameCharacter;

public class RagdollController {
    private final IsoGameCharacter character;
    private boolean initialized, upright;
    private float pelvisX, pelvisY, pelvisZ;
    /** Physics updates run. */
    public int updates;

    public RagdollController(IsoGameCharacter character) {
        this.character = character;
    }

    public IsoGameCharacter getGameCharacterObject() {
        return character;
    }

    /** True once the first update has set the ragdoll up. */
    public boolean isInitialized() {
        return initialized;
    }

    /** One physics update; the first one sets the ragdoll up. */
    public void update() {
        initialized = true;
        updates++;
    }

    public boolean isUpright() {
        return upright;
    }

    public void setUpright(boolean upright) {
        this.upright = upright;
    }

    public float getPelvisPositionX() {
        return pelvisX;
    }

    public float getPelvisPositionY() {
        return pelvisY;
    }

    public float getPelvisPositionZ() {
        return pelvisZ;
    }

    public void setPelvisPosition(float x, float y, float z) {
        pelvisX = x;
        pelvisY = y;
        pelvisZ = z;
    }
}

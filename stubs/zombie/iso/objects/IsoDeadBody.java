// Stand-in for the game's zombie.iso.objects.IsoDeadBody: a corpse lying at a position, with its time of death.
package zombie.iso.objects;

import zombie.iso.IsoMovingObject;

public class IsoDeadBody extends IsoMovingObject {
    private float deathTime;

    /** World age in hours at the death. */
    public float getDeathTime() {
        return deathTime;
    }

    public void setDeathTime(float deathTime) {
        this.deathTime = deathTime;
    }
}

// Stand-in for the game's zombie.iso.objects.IsoFire: a fire, and whether a square can take one.
package zombie.iso.objects;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;

public class IsoFire extends IsoObject {
    /**
     * Whether a fire can start on the square: it must exist, not be water or burnt out, and have
     * something to burn (a floor or an object) unless {@code noFuelNeeded}.
     */
    public static boolean CanAddFire(IsoGridSquare sq, boolean noFuelNeeded) {
        if (sq == null) return false;
        if (sq.getProperties().has(IsoFlagType.water) || sq.getProperties().has(IsoFlagType.burntOut)) return false;
        return noFuelNeeded || sq.isSolidFloor() || !sq.getObjects().isEmpty();
    }
}

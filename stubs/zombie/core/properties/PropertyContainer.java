// Stand-in for the game's property set of a sprite or square: which tile flags are on.
package zombie.core.properties;

import java.util.EnumSet;

import zombie.iso.SpriteDetails.IsoFlagType;

public class PropertyContainer {
    private final EnumSet<IsoFlagType> flags = EnumSet.noneOf(IsoFlagType.class);

    public boolean has(IsoFlagType flag) {
        return flags.contains(flag);
    }

    public void set(IsoFlagType flag) {
        flags.add(flag);
    }

    public void unset(IsoFlagType flag) {
        flags.remove(flag);
    }

    /** Turns on every flag that is on in the other container. */
    public void addAll(PropertyContainer other) {
        flags.addAll(other.flags);
    }

    public void clear() {
        flags.clear();
    }
}

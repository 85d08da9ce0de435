// Stand-in for the game's zombie.iso.IsoMetaGrid: the map zones.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

import zombie.iso.zones.Zone;

public class IsoMetaGrid {
    public final List<Zone> zones = new ArrayList<>();

    public void addZone(Zone zone) {
        zones.add(zone);
    }

    /** Appends to {@code out} the zones covering square x, y on level z. */
    public ArrayList<Zone> getZonesAt(int x, int y, int z, ArrayList<Zone> out) {
        for (Zone zone : zones) if (zone.contains(x, y, z)) out.add(zone);
        return out;
    }
}

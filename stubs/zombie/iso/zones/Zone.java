// Stand-in for the game's zombie.iso.zones.Zone: a typed rectangle of the map on one level.
package zombie.iso.zones;

public class Zone {
    private final String type;
    private final int x, y, z, w, h;

    /** A zone of {@code type} ("TownZone", "Forest", ...) over w x h squares from x, y on level z. */
    public Zone(String type, int x, int y, int z, int w, int h) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.h = h;
    }

    public String getType() {
        return type;
    }

    public boolean contains(int px, int py, int pz) {
        return pz == z && px >= x && px < x + w && py >= y && py < y + h;
    }
}

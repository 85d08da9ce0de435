// Stand-in for the game's zombie.iso.IsoGridSquare: one square of the map with its objects, flags, room and corpses.
package zombie.iso;

import java.util.ArrayList;

import se.krka.kahlua.vm.KahluaTable;
import zombie.core.properties.PropertyContainer;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.zones.Zone;
import zombie.util.list.PZArrayList;

public class IsoGridSquare {
    private final int x, y, z;
    IsoChunk chunk;
    private final PZArrayList<IsoObject> objects = new PZArrayList<>();
    private final ArrayList<IsoWorldInventoryObject> worldObjects = new ArrayList<>();
    private final ArrayList<IsoDeadBody> deadBodys = new ArrayList<>();
    private final PropertyContainer properties = new PropertyContainer();
    private IsoRoom room;
    private KahluaTable modData;

    public IsoGridSquare(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** The chunk holding this square, when it belongs to a cell. */
    public IsoChunk getChunk() {
        return chunk;
    }

    public PZArrayList<IsoObject> getObjects() {
        return objects;
    }

    /** Puts an object on the square; its sprite's flags become the square's. */
    public void addObject(IsoObject object) {
        objects.add(object);
        object.setSquare(this);
        if (object.getSprite() != null) properties.addAll(object.getSprite().getProperties());
    }

    /** Takes an object off the square; the flags are gathered again from the remaining sprites. */
    public void removeObject(IsoObject object) {
        if (!objects.remove(object)) return;
        properties.clear();
        for (IsoObject o : objects)
            if (o.getSprite() != null) properties.addAll(o.getSprite().getProperties());
    }

    /** The flags of the square: those of its objects' sprites, plus any set here. */
    public PropertyContainer getProperties() {
        return properties;
    }

    /** The first object whose sprite is a floor, or null. */
    public IsoObject getFloor() {
        for (IsoObject o : objects) {
            IsoSprite s = o.getSprite();
            if (s != null && s.solidfloor) return o;
        }
        return null;
    }

    /** True when some object's sprite is a floor. */
    public boolean isSolidFloor() {
        return getFloor() != null;
    }

    /** Blocked by a solid tile (a wall, a tree trunk). */
    public boolean isSolid() {
        return properties.has(IsoFlagType.solid);
    }

    /** Blocked by a solid see-through tile (a fence, a window). */
    public boolean isSolidTrans() {
        return properties.has(IsoFlagType.solidtrans);
    }

    /** Items lying on the square; live and mutable. */
    public ArrayList<IsoWorldInventoryObject> getWorldObjects() {
        return worldObjects;
    }

    /** Corpses on the square; live. */
    public ArrayList<IsoDeadBody> getDeadBodys() {
        return deadBodys;
    }

    public void addCorpse(IsoDeadBody body, boolean remote) {
        if (!deadBodys.contains(body)) deadBodys.add(body);
        body.setCurrent(this);
    }

    public void removeCorpse(IsoDeadBody body, boolean remote) {
        deadBodys.remove(body);
        if (body.getCurrentSquare() == this) body.setCurrent(null);
    }

    public IsoRoom getRoom() {
        return room;
    }

    public void setRoom(IsoRoom room) {
        this.room = room;
    }

    /** The building of the square's room, or null. */
    public IsoBuilding getBuilding() {
        return room == null ? null : room.getBuilding();
    }

    /** The type of the first map zone over the square (from the world's meta grid), or null. */
    public String getZoneType() {
        IsoMetaGrid grid = IsoWorld.instance == null ? null : IsoWorld.instance.getMetaGrid();
        if (grid == null) return null;
        ArrayList<Zone> zones = new ArrayList<>();
        grid.getZonesAt(x, y, z, zones);
        return zones.isEmpty() ? null : zones.get(0).getType();
    }

    public boolean hasModData() {
        return modData != null;
    }

    /** The square's mod data table, made on first use. */
    public KahluaTable getModData() {
        if (modData == null) modData = new KahluaTable();
        return modData;
    }

    @Override
    public String toString() {
        return "IsoGridSquare(" + x + "," + y + "," + z + ")";
    }
}

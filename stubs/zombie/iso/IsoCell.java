// Stand-in for the game's zombie.iso.IsoCell: the loaded squares by x, y, z, their 8x8 chunks, and the live objects.
package zombie.iso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import zombie.characters.IsoZombie;
import zombie.vehicles.BaseVehicle;

public class IsoCell {
    private final Map<Long, IsoGridSquare> squares = new HashMap<>();
    private final Map<Long, IsoChunk> chunks = new LinkedHashMap<>();
    private final IsoChunkMap chunkMap = new IsoChunkMap(this);
    private final Set<IsoMovingObject> objectList = new LinkedHashSet<>();
    private final Set<BaseVehicle> vehicles = new LinkedHashSet<>();
    private final ArrayList<IsoZombie> zombieList = new ArrayList<>();

    static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0x3FFFFFF) << 12) | (z & 0xFFF);
    }

    static long chunkKey(int wx, int wy) {
        return ((long) wx << 32) ^ (wy & 0xFFFFFFFFL);
    }

    /** The loaded square, or null when none is loaded there. */
    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(key(x, y, z));
    }

    /** Loads a square (or returns the one there), with its chunk. */
    public IsoGridSquare createGridSquare(int x, int y, int z) {
        IsoGridSquare sq = squares.get(key(x, y, z));
        if (sq != null) return sq;
        sq = new IsoGridSquare(x, y, z);
        squares.put(key(x, y, z), sq);
        int wx = Math.floorDiv(x, IsoChunk.SIZE), wy = Math.floorDiv(y, IsoChunk.SIZE);
        IsoChunk chunk = chunks.computeIfAbsent(chunkKey(wx, wy), k -> new IsoChunk(wx, wy));
        chunk.add(sq);
        return sq;
    }

    /** Unloads a square. */
    public void removeGridSquare(int x, int y, int z) {
        IsoGridSquare sq = squares.remove(key(x, y, z));
        if (sq != null && sq.chunk != null) sq.chunk.remove(sq);
    }

    /** The chunk holding square (x, y); the level does not matter. Null when none is loaded. */
    public IsoChunk getChunkForGridSquare(int x, int y, int z) {
        return chunks.get(chunkKey(Math.floorDiv(x, IsoChunk.SIZE), Math.floorDiv(y, IsoChunk.SIZE)));
    }

    /** The chunk window of a player; the stand-in has one window, showing every chunk. */
    public IsoChunkMap getChunkMap(int playerIndex) {
        return chunkMap;
    }

    IsoChunk[] chunkArray() {
        return chunks.values().toArray(new IsoChunk[0]);
    }

    /** Every live moving object: characters, corpses, vehicles. */
    public Set<IsoMovingObject> getObjectList() {
        return objectList;
    }

    public Set<BaseVehicle> getVehicles() {
        return vehicles;
    }

    public ArrayList<IsoZombie> getZombieList() {
        return zombieList;
    }

    /** Adds a live object; zombies and vehicles also go to their own lists. */
    public void addObject(IsoMovingObject o) {
        objectList.add(o);
        if (o instanceof IsoZombie z && !zombieList.contains(z)) zombieList.add(z);
        if (o instanceof BaseVehicle v) vehicles.add(v);
    }

    public void removeObject(IsoMovingObject o) {
        objectList.remove(o);
        zombieList.remove(o);
        vehicles.remove(o);
    }
}

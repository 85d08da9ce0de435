package sylevex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.render.FloorArt;

import zombie.Lua.LuaManager;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWaterFlow;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.WaterFlowObject;
import zombie.iso.sprite.IsoSprite;
import zombie.util.list.PZArrayList;

/**
 * Natural lakes and rivers: classifies the map's water, queues recipes that turn it into sloped lake
 * beds, and builds the submerged bed mesh for the renderer.
 */
public final class Lakes {
    private Lakes() {}

    public static final String LAKE_SPRITE = 'p' + "oolpit_water_01_1";

    // --- tuning ---
    static volatile float slope = 10.0f;     // tiles of bank to reach full depth
    static volatile float maxDepth = 0.9F;    // depth of the bank ramp

    // Past DEEP_START tiles from the bank the depth ramps further toward DEEP_MAX over DEEP_SLOPE tiles.
    static final float DEEP_START = 13.0f;
    static final float DEEP_SLOPE = 15.0f;
    static final float DEEP_MAX = 1.85F;

    /** How far around a chunk the scan looks for banks. */
    static final int REACH = 30;
    /** Cap on the flood fill size (in tiles). A body that reaches it is treated as huge. */
    static final int FLOOD_CAP = 6500;
    /** Bodies of at most this many tiles are checked for nearby towns and houses. */
    static final int DECOR_MAX = 60;
    /** Tiles searched around a small body's edge for a building. */
    static final int HOUSE_REACH = 6;

    /** Flow at or below this speed counts as still water. */
    static final float STILL = 0.02F;

    // --- classification, cached per body so neighbours never re-flood ---
    static final byte UNKNOWN = 0, LAKE = 1, NOT_LAKE = 2, HUGE = 3, RIVER = 4;
    static final Map<Long, Byte> bodies = new HashMap<>();
    static final Set<Long> undecided = new HashSet<>();
    /** Resolved lazily from the first lake object seen. */
    static volatile IsoSprite lakeSprite;

    // --- reservoirs --------------------------------------------------------
    // Water is moving when a flow record faster than STILL lies within FLOW_REACH. A reservoir is an
    // enclosed body with no natural ground on its edge; it gets a flat street floor at RES_DEPTH.
    static final float FLOW_REACH = 320.0F;
    static final int POOL_MAX = 800;
    static final int POOL_MIN = 10;
    private static final float[] flowTmp = new float[2];

    static final float RES_DEPTH = 0.9F;
    static final String RES_FLOOR = "floors_exterior_street_01_0";
    static final byte RES_YES = 1, RES_NO = 2;
    static final Map<Long, Byte> reservoirs = new HashMap<>();

    /** Longest bridge span, in squares, that still counts as crossing a lake. */
    static final int BRIDGE_MAX = 16;
    /** Longest run of natural ground a bridge trace may cross. */
    static final int PATCH_MAX = 2;
    /** Ground beyond the bridge's ends: not ground we could stand on. */
    static final int END_NOT = -1;
    /** Could not tell (off the loaded map). */
    static final int END_UNKNOWN = -2;

    /** Tile sets the bed is laid from, one per material; each material's 16 tiles start at BASE. */
    static final int SAND = 0, MUD = 1, DIRT = 2, CLAY = 3, GRAVEL = 4;
    static final String[] SET = {
        "bl" + "en" + "ds_" + "natur" + "al_01_", "blends_n" + "atu" + "ral_01_", "b" + "l" + "ends_natural_01_",
        "bl" + "en" + "ds_na" + "tural_01_", "bl" + "en" + "ds_street_01_" };
    static final int[] BASE     = { 0, 80, 64, 96, 48 };
    static final int[] PRIORITY = { 3, 2,  1,  0,  4  };
    /** Offsets of each material's full tiles, one picked per square by hash. */
    static final int[] FULL = { 0, 5, 6, 7 };
    /** How many single-edge variants each material has. */
    static final int[] EDGE_VARIANTS = { 2, 2, 2, 2, 1 };
    // Grass and plant sprites scattered over the bed.
    static final String GRASS = "e_" + "n" + "ewgra" + "ss_1_";
    static final String PLANT = "d_plants_1_";
    static final String[] SHALLOW = { GRASS + 9, GRASS + 11, GRASS + 25, GRASS + 27, GRASS + 29, GRASS + 39 };
    static final String[] MIDDLE = { GRASS + 30, GRASS + 31, GRASS + 32, GRASS + 33, GRASS + 34, GRASS + 35,
        GRASS + 12, GRASS + 13, GRASS + 14, GRASS + 15, GRASS + 16, GRASS + 17,
        GRASS + 48, GRASS + 49,
        PLANT + 32, PLANT + 33, PLANT + 34, PLANT + 35, PLANT + 38, PLANT + 39,
        PLANT + 50, PLANT + 52, PLANT + 53 };
    /** Cover for deeper water. */
    static final String[] DEEP = { GRASS + 0, GRASS + 1, GRASS + 2, GRASS + 3, GRASS + 4, GRASS + 5,
        GRASS + 24, GRASS + 26, GRASS + 28,
        PLANT + 20, PLANT + 21, PLANT + 22, PLANT + 23, PLANT + 36, PLANT + 37, PLANT + 51,
        PLANT + 54, PLANT + 55 };
    /** Tallest grass, only used in the deepest water. */
    static final String[] TALL = { GRASS + 18, GRASS + 19, GRASS + 20, GRASS + 22, GRASS + 23 };
    static final float MID_DEPTH = 0.35F;
    static final float DEEP_DEPTH = 0.8F;
    static final float TALL_DEPTH = 1.1F;
    /** d_generic_1_ stones and branches scattered loose in the water. */
    static final int[] ROCKS = { 23, 24, 40, 41, 43 };
    static final int[] BRANCHES = { 8, 11, 12, 14, 15, 44, 45, 47, 31 };

    static final Map<Long, Long> nextCheck = new HashMap<>();
    static int cursor;
    static long lastRun;
    /** Lake objects recorded with older decor or depth versions get re-queued. */
    static final int DECOR_VERSION = 7;
    static final int DEPTH_VERSION = 8;
    /** Per square, how many burnt-bed requests were already queued; given up after BURNT_TRIES. */
    static final Map<Long, Integer> burntAsked = new HashMap<>();
    static final int BURNT_TRIES = 3;
    /** Least depth of a corner next to a bridge. */
    static final float BRIDGE_DEPTH = 0.85f;

    /** Cell and level of the chunk scan in progress, for corner queries. */
    private static IsoCell scanCell;
    private static int scanZ;

    /** Height of one level in render units. */
    static final float STOREY = 2.4494896F;
    /** Sub-squares across one square of bed. */
    static final int SUB = 2;

    static final int FLAG_BED = 0x400000;
    static final int FLAGS = FLAG_BED | 0x44;
    /** Floor owner slot of the bed. */
    static final int FLOOR_OWNER = 3;

    static Constructor<?> opNew;
    static Field opKind, opRaw, opOwner, batchOps;
    static volatile boolean broken;

    /** Signature of the lake squares each chunk layer's bed was built from, so a changed neighbourhood
     *  can trigger a remesh. */
    static final Map<Long, Long> meshedSig = new ConcurrentHashMap<>();
    static int sigCursor;
    static long lastSigCheck;

    /** Corner offsets of the two triangles that tile a square. */
    static final int[] QX = { 0, 1, 1, 0, 1, 0 };
    static final int[] QY = { 0, 0, 1, 0, 1, 1 };

    /**
     * Packs x into the high 32 bits and y into the low 32. The y mask keeps a negative y from
     * sign-extending over x. Unpacking is (int) (k >> 32) and (int) k, as poolShape does.
     */
    static long key(int x, int y) { return ((long) x) << 32 ^ (y & 0xFFFFFFFFL); }

    /** Drop everything cached about the old world. */
    static void resetWorld() {
        lakeSprite = null;
        bodies.clear();
        undecided.clear();
        reservoirs.clear();
        nextCheck.clear();
        burntAsked.clear();
        meshedSig.clear();
        cursor = 0;
        lastRun = 0;
        sigCursor = 0;
        lastSigCheck = 0;
    }

    /** Is this one of our lake objects? Matches the cached sprite, or by name until one is cached. */
    static boolean isLakeObject(IsoObject o) {
        IsoSprite s = o == null ? null : o.getSprite();
        if (s == null) return false;
        if (s == lakeSprite) return true;
        // Caches the first sprite matching by name, so later checks compare by reference.
        // resetWorld clears it.
        if (lakeSprite == null && LAKE_SPRITE.equals(s.getName())) { lakeSprite = s; return true; }
        return false;
    }

    /** This square's lake object, or null. */
    static IsoObject lakeObject(IsoGridSquare sq) {
        if (sq == null) return null;
        PZArrayList<IsoObject> objs = sq.getObjects();
        for (int i = 0; i < objs.size(); i++) if (isLakeObject(objs.get(i))) return objs.get(i);
        return null;
    }

    /** The four corner depths a lake square recorded - [NW, NE, SE, SW] - or null when it recorded
     *  none or any of them is not a number. */
    public static float[] cornersOf(IsoGridSquare sq) {
        IsoObject o = lakeObject(sq);
        if (o == null || !o.hasModData()) return null;
        if (!(o.getModData().rawget("ppl") instanceof KahluaTable t)) return null;
        float[] c = new float[4];
        for (int i = 0; i < 4; i++) {
            if (!(t.rawget(i + 1) instanceof Double d)) return null;
            c[i] = d.floatValue();
        }
        return c;
    }

    /** The water column at a point: level, depth there and drop, or null. Falls back to pool water. */
    static float[] column(IsoCell world, float x, float y, float z, float[] out) {
        int tx = (int) Math.floor(x);
        int ty = (int) Math.floor(y);
        int base = (int) Math.floor(z + 0.001f);
        for (int level = base; level <= base + 2; level++) {
            IsoGridSquare square = world.getGridSquare(tx, ty, level);
            if (square == null) continue;
            float[] corners = cornersOf(square);
            if (corners == null) {
                // Pool water is only looked for on this level and the one above, while lake
                // squares are looked for up to two levels above.
                if (level <= base + 1 && SyleVex.isPoolWater(square)) {
                    out[0] = level;
                    out[1] = 1.0f;
                    out[2] = SyleVex.waterDrop / STOREY;
                    return out;
                }
                continue;
            }
            // A bridge deck at or above this level has no water column under it.
            if (z > level - 0.05f && isBridge(square)) return null;
            float fx = x - tx;
            float fy = y - ty;
            out[0] = level;
            // Bilinear interpolation of the corners [NW, NE, SE, SW]. At the centre of the square
            // it gives their mean.
            out[1] = (corners[0] * (1.0f - fx) + corners[1] * fx) * (1.0f - fy)
                   + (corners[3] * (1.0f - fx) + corners[2] * fx) * fy;
            out[2] = SyleVex.lakeDrop / STOREY;
            return out;
        }
        return null;
    }

    static String spriteName(IsoObject o) {
        IsoSprite s = o == null ? null : o.getSprite();
        return s == null ? null : s.getName();
    }

    /** Map water: a water-flagged square carrying a blends_natural_02_ tile. */
    static boolean isRawWater(IsoGridSquare sq) {
        if (sq == null || !sq.getProperties().has(IsoFlagType.water)) return false;
        PZArrayList<IsoObject> objs = sq.getObjects();
        for (int i = 0; i < objs.size(); i++) {
            String name = spriteName(objs.get(i));
            if (name != null && name.startsWith("blends_natural_02_")) return true;
        }
        return false;
    }

    /** A square we recorded as a bridge deck. */
    static boolean isBridge(IsoGridSquare sq) {
        IsoObject o = lakeObject(sq);
        return o != null && o.hasModData() && o.getModData().rawget("ppb") != null;
    }

    /** Natural ground: a natural blend or exterior natural floor. */
    static boolean isNaturalGround(IsoGridSquare sq) {
        String name = spriteName(sq.getFloor());
        return name != null && (name.startsWith("b" + "l" + "ends_natural_01_")
            || name.startsWith("floo" + "rs_e" + "x" + "ter" + "ior" + "_n" + "atura" + "l"));
    }

    /** Is the nearest flow record moving and within FLOW_REACH? */
    static boolean movingFlow(int x, int y) {
        WaterFlowObject flow = IsoWaterFlow.getNearest(x, y);
        if (flow == null || flow.speed <= STILL) return false;
        float dx = flow.x - x;
        float dy = flow.y - y;
        return dx * dx + dy * dy < FLOW_REACH * FLOW_REACH;
    }

    /** Find the body containing this square and cache its kind: LAKE, RIVER (mostly moving water),
     *  NOT_LAKE (small town or house water, pool shapes) or UNKNOWN while part of it is unloaded. */
    static byte classify(IsoCell world, int sx, int sy, int sz) {
        Byte known = bodies.get(key(sx, sy));
        // HUGE is stored for the whole capped flood. Each square then decides river or lake by its
        // own nearest flow, so one large body can hold both.
        if (known != null) return known == HUGE ? (movingFlow(sx, sy) ? RIVER : LAKE) : known;
        // Squares already seen in this tick's unfinished floods are not flooded again. tick clears
        // this set every run, so they get retried once more of the map has loaded.
        if (undecided.contains(key(sx, sy))) return UNKNOWN;

        // Flood-fill the body, capped at FLOOD_CAP tiles.
        Set<Long> body = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        body.add(key(sx, sy));
        queue.add(new int[] { sx, sy });
        boolean touchesLand = false;
        boolean miss = false;   // an unloaded neighbour: we walked only part of the body
        int moving = 0;
        int checked = 0;
        ArrayDeque<IsoGridSquare> near = new ArrayDeque<>();
        // The flood stops after FLOOD_CAP tiles have been polled. The body set can still hold
        // more, because it also includes queued squares that were never visited.
        while (!queue.isEmpty() && checked < FLOOD_CAP) {
            int[] p = queue.poll();
            checked++;
            if (movingFlow(p[0], p[1])) moving++;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    int nx = p[0] + dx, ny = p[1] + dy;
                    long k = key(nx, ny);
                    if (body.contains(k)) continue;
                    IsoGridSquare n = world.getGridSquare(nx, ny, sz);
                    if (n == null) { miss = true; continue; }   // unloaded: body not closed
                    if (isRawWater(n)) { body.add(k); queue.add(new int[] { nx, ny }); }
                    else {
                        // An existing lake square or natural ground counts as a bank.
                        if (lakeObject(n) != null || isNaturalGround(n)) touchesLand = true;
                        // Neighbours are only collected while the flood is still within DECOR_MAX
                        // tiles, and at most 200 of them, so only small bodies pay for the town
                        // and house checks.
                        if (checked <= DECOR_MAX && near.size() < 200) near.add(n);
                    }
                }
        }
        // A river needs more than half of its visited tiles within FLOW_REACH of a moving flow
        // record. For example, 30 moving tiles out of 50 is a river.
        boolean moves = moving * 2 > checked;
        byte kind = moves ? RIVER : LAKE;
        // Reaching the cap marks the whole flooded part HUGE, before the unloaded-neighbour wait.
        // A huge body is therefore never left undecided.
        if (checked >= FLOOD_CAP) { mark(body, HUGE); return movingFlow(sx, sy) ? RIVER : LAKE; }
        // Large water without any bank is kept by its size.
        if (!touchesLand && checked > POOL_MAX) { mark(body, kind); return kind; }
        // Unloaded neighbours: wait for them when the body is small or has no bank yet.
        if (miss && (checked <= DECOR_MAX || !touchesLand)) { undecided.addAll(body); return UNKNOWN; }
        // Small water in a town or trailer zone, or next to a building, is not a lake.
        if (checked <= DECOR_MAX) {
            boolean inhabited = false;
            for (IsoGridSquare square : near) {
                String zone = square.getZoneType();
                if ("TownZone".equals(zone) || "TrailerPark".equals(zone)) {
                    inhabited = true;
                    break;
                }
            }
            if (inhabited || nearHouse(world, near, sz)) {
                mark(body, NOT_LAKE);
                return NOT_LAKE;
            }
        }
        // Bankless water in a blocky shape is a built pool.
        if (!touchesLand && poolShape(body)) { mark(body, NOT_LAKE); return NOT_LAKE; }
        mark(body, kind);
        return kind;
    }

    /** True if the wet set is a small block shape: bounded size, at least 3x3, no diagonal pinch and
     *  few corners. Per grid point we count how many of the four cells around it are wet. */
    static boolean poolShape(Set<Long> body) {
        if (body.size() < POOL_MIN || body.size() > POOL_MAX) return false;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (long k : body) {
            int x = (int) (k >> 32), y = (int) k;
            if (x < minX) minX = x; if (x > maxX) maxX = x;
            if (y < minY) minY = y; if (y > maxY) maxY = y;
        }
        // A body narrower than three tiles on either axis is a channel, not a built pool.
        if (maxX - minX + 1 < 3 || maxY - minY + 1 < 3) return false;   // a line is not a pool
        int corners = 0;
        // This walks every grid point of the bounding box, including its outer edge at max + 1.
        // Each point looks at the 2x2 cells around it.
        for (int px = minX; px <= maxX + 1; px++) {
            for (int py = minY; py <= maxY + 1; py++) {
                boolean a = body.contains(key(px - 1, py - 1)), b = body.contains(key(px, py - 1));
                boolean c = body.contains(key(px - 1, py)), d = body.contains(key(px, py));
                int n = (a ? 1 : 0) + (b ? 1 : 0) + (c ? 1 : 0) + (d ? 1 : 0);
                // A grid point with one or three wet cells is a corner of the outline. A plain
                // rectangle has exactly 4, and an L-shape has 6.
                if (n == 1 || n == 3) corners++;
                else if (n == 2 && ((a && d) || (b && c))) return false;   // diagonal: pinch, not a block
            }
        }
        // At most eight outline corners counts as blocky. This allows rectangles and simple L, T
        // or step shapes.
        return corners <= 8;
    }

    /** Is a building or room within {@link #HOUSE_REACH} of any of these squares? Samples every
     *  second square. */
    static boolean nearHouse(IsoCell world, Iterable<IsoGridSquare> sources, int z) {
        Set<Long> seen = new HashSet<>();
        for (IsoGridSquare source : sources)
            for (int dy = -HOUSE_REACH; dy <= HOUSE_REACH; dy += 2)
                for (int dx = -HOUSE_REACH; dx <= HOUSE_REACH; dx += 2) {
                    int x = source.getX() + dx, y = source.getY() + dy;
                    if (!seen.add(key(x, y))) continue;
                    IsoGridSquare near = world.getGridSquare(x, y, z);
                    if (near != null && (near.getBuilding() != null || near.getRoom() != null)) return true;
                }
        return false;
    }

    static boolean flowingNear(IsoCell world, int sx, int sy, int z) {
        IsoGridSquare raw = world.getGridSquare(sx, sy, z);
        if (isRawWater(raw)) return classify(world, sx, sy, z) == RIVER;
        return movingFlow(sx, sy);
    }

    /** Distance-weighted current at a lake square recorded as flowing, from the nearest flow records;
     *  null when there is none. The returned array is shared. */
    static float[] flowAt(IsoCell world, float x, float y, int z) {
        IsoGridSquare square = world.getGridSquare((int) Math.floor(x), (int) Math.floor(y), z);
        IsoObject lake = lakeObject(square);
        if (lake == null || !lake.hasModData() || lake.getModData().rawget("ppf") == null) return null;
        float vx = 0.0f, vy = 0.0f, total = 0.0f;
        List<WaterFlowObject> flows = IsoWaterFlow.getNearestMultiple((int) x, (int) y, 4);
        if (flows == null || flows.isEmpty()) return null;
        for (WaterFlowObject flow : flows) {
            if (flow == null || flow.speed <= STILL) continue;
            float dx = flow.x - x;
            float dy = flow.y - y;
            // The +1 keeps a record on the exact point finite and caps its weight at 1.
            float weight = 1.0f / (dx * dx + dy * dy + 1.0f);
            // Turns the flow record's angle into screen direction. The modulo can come out
            // negative, and the next line fixes that.
            double degrees = (360.0 - Math.toDegrees(flow.radians) - 45.0) % 360.0;
            if (degrees < 0.0) degrees += 360.0;
            double angle = Math.toRadians(degrees);
            vx += weight * (float) Math.sin(angle) * flow.speed;
            vy += weight * (float) -Math.cos(angle) * flow.speed;
            total += weight;
        }
        if (total <= 0.0f) return null;
        flowTmp[0] = vx / total;
        flowTmp[1] = vy / total;
        return flowTmp;
    }

    static boolean isReservoirObject(IsoObject o) {
        return o != null && o.hasModData() && o.getModData().rawget("ppr") != null;
    }

    /** Is this body an enclosed reservoir? Floods the body; natural ground on its edge, or a body
     *  past FLOOD_CAP, makes it RES_NO. UNKNOWN while part of it is unloaded. */
    static byte reservoir(IsoCell world, int sx, int sy, int z) {
        Byte known = reservoirs.get(key(sx, sy));
        if (known != null) return known;
        Set<Long> body = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        body.add(key(sx, sy));
        queue.add(new int[] { sx, sy });
        boolean sea = false, miss = false;
        while (!queue.isEmpty() && !sea) {
            int[] p = queue.poll();
            // A body larger than FLOOD_CAP counts the same as touching natural ground: it is never
            // a reservoir.
            if (body.size() > FLOOD_CAP) { sea = true; break; }
            for (int dx = -1; dx <= 1 && !sea; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx == 0 && dy == 0) continue;
                    int nx = p[0] + dx, ny = p[1] + dy;
                    long k = key(nx, ny);
                    if (body.contains(k)) continue;
                    IsoGridSquare n = world.getGridSquare(nx, ny, z);
                    if (n == null) { miss = true; continue; }
                    IsoObject o = lakeObject(n);
                    // Raw water and our own non-bridge lake squares belong to the body.
                    if (isRawWater(n) || (o != null && !isBridgeObject(o))) { body.add(k); queue.add(new int[] { nx, ny }); }
                    else if (isNaturalGround(n)) { sea = true; break; }
                }
        }
        // A body that only stopped at unloaded squares stays undecided and is not cached, so it
        // gets flooded again on a later scan.
        byte verdict = sea ? RES_NO : (miss ? UNKNOWN : RES_YES);
        if (verdict == UNKNOWN) return UNKNOWN;
        // A crude memory bound: the whole cache is dropped and rebuilt on demand instead of
        // evicting entries one by one.
        if (reservoirs.size() > 2_000_000) reservoirs.clear();
        for (long k : body) reservoirs.put(k, verdict);
        return verdict;
    }

    static void mark(Set<Long> body, byte kind) {
        // Same bound as the reservoir cache. Clearing it loses every verdict, which only costs new
        // floods later.
        if (bodies.size() > 2_000_000) bodies.clear();
        for (long k : body) bodies.put(k, kind);
    }

    /** What this square is: {@link #LAKE} (rivers included), {@link #NOT_LAKE} or {@link #UNKNOWN}.
     *  Squares that are not water may still be the span of a bridge over a lake. */
    static byte state(IsoCell world, int sx, int sy, int sz) {
        IsoGridSquare sq = world.getGridSquare(sx, sy, sz);
        if (sq == null) return UNKNOWN;
        if (lakeObject(sq) != null) return LAKE;
        if (isRawWater(sq)) {
            byte b = classify(world, sx, sy, sz);
            // Callers see a river as LAKE. Only flowingNear and the flow flag in the recipe tell a
            // river apart.
            return b == RIVER ? LAKE : b;   // a river is filled with a pit like a lake
        }
        return bridgeSpan(world, sq, sx, sy, sz);
    }

    /** Is this outdoor floor part of a bridge across a lake? Traced along both axes to lake water on
     *  both ends within {@link #BRIDGE_MAX} squares. On natural ground both sides must be built up.
     *  @return {@link #LAKE}; {@link #NOT_LAKE}; {@link #UNKNOWN} when an end is off the loaded map. */
    static byte bridgeSpan(IsoCell world, IsoGridSquare sq, int sx, int sy, int sz) {
        if (sq.getFloor() == null || sq.getRoom() != null) return NOT_LAKE;
        boolean shore = isNaturalGround(sq);
        int unknown = 0;
        for (int dim = 0; dim < 2; dim++) {
            int dx = dim == 0 ? 1 : 0, dy = 1 - dx;
            // On natural ground the floor only counts as a bridge when built floor or a deck lies
            // within PATCH_MAX on both sides along this axis. This keeps plain shore from passing
            // as a span between two lakes.
            if (shore && !(builtNear(world, sx, sy, sz, dx, dy) && builtNear(world, sx, sy, sz, -dx, -dy))) continue;
            int a = bridgeEnd(world, sx, sy, sz, dx, dy);
            if (a == END_NOT) continue;
            int b = bridgeEnd(world, sx, sy, sz, -dx, -dy);
            if (b == END_NOT) continue;
            // One undecided axis is remembered, but the other axis may still prove the span.
            // UNKNOWN is only returned when neither axis does.
            if (a == END_UNKNOWN || b == END_UNKNOWN) { unknown = 1; continue; }
            // a and b are the step counts to water on each side, so the dry run between them is a
            // + b - 1 squares. For example, water 3 steps east and 4 steps west gives a span of 6.
            if (a + b - 1 <= BRIDGE_MAX) return LAKE;
        }
        return unknown != 0 ? UNKNOWN : NOT_LAKE;
    }

    /** Steps outward until lake water: the step count, or END_NOT / END_UNKNOWN. Indoor or floorless
     *  squares, or more than PATCH_MAX squares of natural ground, end the trace. */
    static int bridgeEnd(IsoCell world, int x, int y, int z, int dx, int dy) {
        int natural = 0;
        for (int step = 1; step <= BRIDGE_MAX; step++) {
            IsoGridSquare sq = world.getGridSquare(x + dx * step, y + dy * step, z);
            if (sq == null) return END_UNKNOWN;
            IsoObject lakeObj = lakeObject(sq);
            // Water reached after a stretch of natural ground means the trace crossed land first,
            // so this direction is not a bridge end.
            if (lakeObj != null && !isBridgeObject(lakeObj)) return natural > 0 ? END_NOT : step;
            if (lakeObj == null && isRawWater(sq)) {
                if (natural > 0) return END_NOT;
                byte state = classify(world, x + dx * step, y + dy * step, z);
                return state == LAKE || state == RIVER ? step : state == UNKNOWN ? END_UNKNOWN : END_NOT;
            }
            if (sq.getFloor() == null || sq.getRoom() != null) return END_NOT;
            // The natural-ground counter resets on built floor, so only an unbroken run longer
            // than PATCH_MAX ends the trace.
            natural = lakeObj == null && isNaturalGround(sq) ? natural + 1 : 0;
            if (natural > PATCH_MAX) return END_NOT;
        }
        return END_NOT;
    }

    /** Is there built (non-natural) outdoor floor or a bridge deck within PATCH_MAX steps this way? */
    static boolean builtNear(IsoCell world, int sx, int sy, int sz, int dx, int dy) {
        for (int step = 1; step <= PATCH_MAX; step++) {
            IsoGridSquare sq = world.getGridSquare(sx + dx * step, sy + dy * step, sz);
            if (sq == null || sq.getFloor() == null || sq.getRoom() != null) return false;
            IsoObject lakeObj = lakeObject(sq);
            if (lakeObj != null) return isBridgeObject(lakeObj);
            if (isRawWater(sq)) return false;
            if (!isNaturalGround(sq)) return true;
        }
        return false;
    }

    static boolean isBridgeObject(IsoObject o) {
        return o.hasModData() && o.getModData().rawget("ppb") != null;
    }

    /** Depth at a distance from the bank: a smooth ramp to maxDepth, a second ramp toward DEEP_MAX
     *  further out, and some noise. */
    static float curve(float dist, int x, int y) {
        // slope is volatile and may be changed at runtime. It sets how many tiles of bank it takes
        // to reach maxDepth.
        float t = Math.max(0.0f, Math.min(1.0f, dist / slope));
        // Smoothstep of t: zero slope at the bank and at full depth. t = 0.5 gives 0.5, t = 0.25
        // gives about 0.156.
        float bank = t * t * (3.0f - 2.0f * t);
        float u = Math.max(0.0f, Math.min(1.0f, (dist - DEEP_START) / DEEP_SLOPE));
        float deep = u * u * (3.0f - 2.0f * u);
        // wobble stays between 0.88 and 1.12, so the noise scales depth by at most ±12%.
        float wobble = 0.88f + 0.24f * noise(x * 0.13f + 31.7f, y * 0.13f - 12.3f);
        // With the defaults, at 28 or more tiles out the depth before noise is 0.9 + 0.95 = 1.85.
        // The cap of 1.95 stops wobble from taking it past that.
        return Math.min(1.95f, (maxDepth * bank + (DEEP_MAX - maxDepth) * deep) * wobble);
    }

    /** Levels the bed sits below: 2 when any corner is deeper than 0.98. */
    static int bedOffset(float nw, float ne, float se, float sw) {
        // 0.98 sits just under one level of water. A deeper corner needs the bed two levels down.
        return Math.max(Math.max(nw, ne), Math.max(se, sw)) > 0.98f ? 2 : 1;
    }

    static int hash(int x, int y) {
        // Integer overflow is intended: multiplying wraps, and Java defines that for int, so the
        // hash is the same on every run.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return h ^ h >>> 16;
    }

    static float lattice(int x, int y) {
        return (hash(x, y) & 0xFFFF) / 65535.0f;
    }

    /** Smooth value noise in [0, 1]. */
    static float noise(float x, float y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        float sx = fx * fx * (3.0f - 2.0f * fx);
        float sy = fy * fy * (3.0f - 2.0f * fy);
        float a = lattice(x0, y0);
        float b = lattice(x0 + 1, y0);
        float c = lattice(x0, y0 + 1);
        float top = a + (b - a) * sx;
        // Bilinear blend of the four lattice values with smoothstepped weights, so the result
        // stays within [0, 1].
        return top + (c + (lattice(x0 + 1, y0 + 1) - c) * sx - top) * sy;
    }

    static String tile(int material, int offset) {
        return SET[material] + (BASE[material] + offset);
    }

    /** Bed material at a square: gravel in noisy patches (more of them in moving water), otherwise
     *  sand, dirt or clay by noise and depth. */
    static int material(int x, int y, float depth, boolean flowing) {
        if (noise(x * 0.13f + 300.0f, y * 0.13f - 80.0f) * 0.75f + noise(x * 0.41f - 17.0f, y * 0.41f + 9.0f) * 0.25f
                > (flowing ? 0.42f : 0.74f)) {
            return GRAVEL;
        }
        // Guards against maxDepth being tuned to 0, which would divide by zero.
        float rel = maxDepth <= 0.0f ? 0.0f : depth / maxDepth;
        float v = noise(x * 0.1f + 100.0f, y * 0.1f - 50.0f) * 0.8f + rel * 0.45f - 0.12f;
        return v < 0.32f ? SAND : v < 0.7f ? DIRT : CLAY;
    }

    static String bedFloor(int x, int y, int material) {
        // Bits 4 and 5 of the hash pick one of the four entries of FULL.
        return tile(material, FULL[hash(x * 7 + 3, y * 13 + 5) >>> 4 & 3]);
    }

    /** Edge pieces of higher-priority neighbouring materials laid over this square's bed. */
    static String overlays(int x, int y, int own, int[] sides) {
        StringBuilder out = new StringBuilder();
        for (int m = 0; m < BASE.length; m++) {
            // Only neighbours whose material ranks higher draw edges over this square. Of two
            // squares that touch, only one is ever overlaid, so no edges are doubled.
            if (PRIORITY[m] > PRIORITY[own]) pieces(out, x, y, m, sides);
        }
        return out.toString();
    }

    /** Appends the corner and edge tiles of one material for its sides among [N, W, E, S]. */
    static void pieces(StringBuilder out, int x, int y, int m, int[] sides) {
        boolean n = sides[0] == m;
        boolean w = sides[1] == m;
        boolean e = sides[2] == m;
        boolean s = sides[3] == m;
        if (!n && !w && !e && !s) return;
        // Gravel has only one edge variant, so only the other materials pick a second set by hash.
        // Variant 1 moves the edge offsets from 8..11 to 12..15.
        int variant = EDGE_VARIANTS[m] > 1 ? hash(x * 3 + m, y * 5 - m) >>> 8 & 1 : 0;
        // Two touching sides are drawn as one corner piece, and those sides are then cleared so
        // they do not also get a single edge piece.
        if (n && w) { add(out, m, 1); n = false; w = false; }
        if (e && s) { add(out, m, 2); e = false; s = false; }
        if (s && w) { add(out, m, 3); w = false; s = false; }
        if (e && n) { add(out, m, 4); n = false; e = false; }
        if (n) add(out, m, 8 + 4 * variant);
        if (w) add(out, m, 9 + 4 * variant);
        if (e) add(out, m, 10 + 4 * variant);
        if (s) add(out, m, 11 + 4 * variant);
    }

    /** Edge pieces of every other material laid over a shore square. */
    static String shoreOverlays(int x, int y, int own, int[] sides) {
        StringBuilder out = new StringBuilder();
        for (int m = 0; m < BASE.length; m++) {
            if (m != own) pieces(out, x, y, m, sides);
        }
        return out.toString();
    }

    /** The material of a square's floor tile, or -1 when it is none of ours. */
    static int landMaterial(IsoGridSquare sq) {
        String name = spriteName(sq.getFloor());
        if (name == null) return -1;
        try {
            for (int m = 0; m < BASE.length; m++) {
                if (name.startsWith(SET[m])) {
                    int index = Integer.parseInt(name.substring(SET[m].length()));
                    // Only the 16 tiles from the material's BASE count. The same set name is used
                    // for several materials, and the index range tells them apart. For example,
                    // index 85 of SET[1] is mud.
                    if (index >= BASE[m] && index < BASE[m] + 16) return m;
                }
            }
            return -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean blendWanted(IsoGridSquare sq) {
        if (!sq.hasModData()) return true;
        Object version = sq.getModData().rawget("ppBlendV");
        // No recorded blend, or version 2.0, means the square still wants blending. Any other
        // recorded version is left alone.
        return version == null || version instanceof Double d && d == 2.0;
    }

    /** Natural ground beside a lake square that still wants a shore blend. */
    static boolean needsShoreBlend(IsoCell world, IsoGridSquare sq) {
        if (sq == null || lakeObject(sq) != null || isRawWater(sq) || !isNaturalGround(sq) || !blendWanted(sq)) {
            return false;
        }
        int x = sq.getX();
        int y = sq.getY();
        int z = sq.getZ();
        return lakeObject(world.getGridSquare(x, y - 1, z)) != null
            || lakeObject(world.getGridSquare(x - 1, y, z)) != null
            || lakeObject(world.getGridSquare(x + 1, y, z)) != null
            || lakeObject(world.getGridSquare(x, y + 1, z)) != null;
    }

    /** As {@link #needsShoreBlend}, judged against the scan's state grid. */
    static boolean needsShoreBlendNear(IsoGridSquare sq, byte[] states, int size, int pad, int col, int row) {
        if (sq == null || lakeObject(sq) != null || isRawWater(sq) || !isNaturalGround(sq) || !blendWanted(sq)) {
            return false;
        }
        int gx = col + pad;
        int gy = row + pad;
        // The state grid holds the chunk plus pad on each side, and this only looks at rows and
        // columns 0..7, so all four neighbour reads stay in bounds.
        return states[(gy - 1) * size + gx] == LAKE || states[gy * size + gx - 1] == LAKE
            || states[gy * size + gx + 1] == LAKE || states[(gy + 1) * size + gx] == LAKE;
    }

    static void add(StringBuilder out, int material, int offset) {
        if (out.length() > 0) out.append(';');
        out.append(tile(material, offset));
    }

    static String pick(String[] names, int h) {
        // Uses the high 16 bits, since the low 16 bits of the same hash already decided whether a
        // plant appears.
        return names[(h >>> 16) % names.length];
    }

    /** Grass, plants, rocks and branches for a bed square, picked by depth and hash. */
    static String decor(int x, int y, float depth) {
        float rel = maxDepth <= 0.0f ? 0.0f : depth / maxDepth;
        StringBuilder out = new StringBuilder();
        int h0 = hash(x * 31 + 7, y * 17 + 3);
        int h1 = hash(x * 13 - 5, y * 29 + 11);
        int h2 = hash(x * 7 + 19, y * 3 - 23);
        int h3 = hash(x * 5 + 41, y * 11 - 17);
        float r0 = (h0 & 0xFFFF) / 65535.0f;
        float r1 = (h1 & 0xFFFF) / 65535.0f;
        float r2 = (h2 & 0xFFFF) / 65535.0f;
        float r3 = (h3 & 0xFFFF) / 65535.0f;
        float patch = noise(x * 0.15f + 51.0f, y * 0.15f - 7.0f);
        // The plant chance goes from 25% to 85% as the patch noise rises, which clusters plants
        // into patches.
        if (depth > 0.1f && r3 < 0.25f + patch * 0.6f) {
            String[] pool;
            if (depth < MID_DEPTH) {
                pool = SHALLOW;
            } else if (depth < DEEP_DEPTH) {
                pool = r0 < 0.25f ? SHALLOW : MIDDLE;
            } else if (depth < TALL_DEPTH) {
                pool = r0 < 0.45f ? DEEP : r0 < 0.85f ? MIDDLE : SHALLOW;
            } else {
                pool = r0 < 0.2f ? TALL : r0 < 0.5f ? DEEP : r0 < 0.85f ? MIDDLE : SHALLOW;
            }
            out.append(pick(pool, h3));
        }
        // Rocks are twice as likely in the shallow first 30% of the ramp. Branches only appear
        // where no rock was placed.
        if (r1 < (rel < 0.3f ? 0.07f : 0.035f)) {
            if (out.length() > 0) out.append(';');
            out.append("d_generic_1_").append(ROCKS[(h1 >>> 16) % ROCKS.length]);
        } else if (r2 < 0.035f) {
            if (out.length() > 0) out.append(';');
            out.append("d_generic_1_").append(BRANCHES[(h2 >>> 16) % BRANCHES.length]);
        }
        return out.toString();
    }

    /** Scans loaded chunks for a few milliseconds, queuing lake recipes into modData.lakeQ. */
    static void tick(KahluaTable modData, KahluaTable options) {
        long now = System.currentTimeMillis();
        // Runs at most every 100 ms. Inside a run, the scan stops after 3 ms or once 300 recipes
        // are queued.
        if (now - lastRun < 100) return;
        lastRun = now;
        undecided.clear();
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return;
        IsoChunkMap chunkMap = cell.getChunkMap(0);
        if (chunkMap == null) return;
        IsoChunk[] chunks = chunkMap.getChunks();
        if (chunks == null || chunks.length == 0) return;
        recheckFloors(cell, chunks);
        KahluaTable queue = table(modData, "lakeQ");
        KahluaTable ignore = options != null && options.rawget("lakeIgnore") instanceof KahluaTable t ? t
                : LuaManager.platform.newTable();
        // At 300 queued recipes the scan waits for the queue to drain.
        if (queue.len() > 300) return;
        Set<Long> queued = new HashSet<>();
        // Squares already queued are collected, so the same square is never added twice across
        // runs.
        for (int i = 1; i <= queue.len(); i++) {
            if (queue.rawget(i) instanceof KahluaTable entry && entry.rawget(1) instanceof Double x
                    && entry.rawget(2) instanceof Double y) {
                queued.add(key(x.intValue(), y.intValue()));
            }
        }
        long deadline = System.nanoTime() + 3_000_000L;
        int visited = 0;
        while (visited < chunks.length && System.nanoTime() < deadline && queue.len() < 300) {
            cursor = (cursor + 1) % chunks.length;
            visited++;
            IsoChunk chunk = chunks[cursor];
            if (chunk == null || !chunk.loaded) continue;
            long k = key(chunk.wx, chunk.wy);
            Long due = nextCheck.get(k);
            if (due != null && due > now) continue;
            int found = scanChunk(cell, chunk, queue, queued, ignore);
            // Undecided chunks are checked again after 3 s and chunks that queued work after 2.5
            // s. Chunks with nothing to do wait a minute.
            nextCheck.put(k, now + (found < 0 ? 3000L : found > 0 ? 2500L : 60000L));
        }
    }

    static KahluaTable table(KahluaTable parent, String name) {
        if (parent.rawget(name) instanceof KahluaTable existing) return existing;
        KahluaTable created = LuaManager.platform.newTable();
        parent.rawset(name, created);
        return created;
    }

    /** A lake square recorded without decor, or with an older decor or depth version. */
    static boolean needsDecor(IsoGridSquare sq) {
        IsoObject o = lakeObject(sq);
        if (o == null) return false;
        if (!o.hasModData()) return true;
        return !(o.getModData().rawget("ppv") instanceof Double d) || d < DECOR_VERSION
            || depthVersion(o) < DEPTH_VERSION;
    }

    static int depthVersion(IsoObject o) {
        return o.hasModData() && o.getModData().rawget("ppd") instanceof Double d ? d.intValue() : 1;
    }

    /** Levels the bed sits below the lake object, 1 unless recorded. */
    static int bedOffsetOf(IsoObject o) {
        return o.hasModData() && o.getModData().rawget("ppz") instanceof Double d ? d.intValue() : 1;
    }

    /** Is the bed under this lake square burnt? Asked at most BURNT_TRIES times per square. */
    static boolean burntBed(IsoCell world, IsoGridSquare sq, IsoObject lake) {
        int x = sq.getX();
        int y = sq.getY();
        int z = sq.getZ();
        Integer asked = burntAsked.get(key(x, y));
        if (asked != null && asked >= BURNT_TRIES) return false;
        // The bed lies bedOffsetOf levels under the lake square. Deep squares also check two
        // levels down, and reservoirs check pier walls one level down to the east and south.
        if (burnt(world.getGridSquare(x, y, z - bedOffsetOf(lake)), true, false)) return true;
        if (lake.hasModData() && lake.getModData().rawget("ppdeep") != null
                && burnt(world.getGridSquare(x, y, z - 2), false, false)) {
            return true;
        }
        return isReservoirObject(lake) && (burnt(world.getGridSquare(x + 1, y, z - 1), false, true)
            || burnt(world.getGridSquare(x, y + 1, z - 1), false, true));
    }

    /** A square flagged burnt out, or carrying a burnt sprite (only pier walls when asked). */
    static boolean burnt(IsoGridSquare sq, boolean checkFlag, boolean pierWallOnly) {
        if (sq == null) return false;
        if (checkFlag && sq.getProperties().has(IsoFlagType.burntOut)) return true;
        PZArrayList<IsoObject> objs = sq.getObjects();
        for (int i = 0; i < objs.size(); i++) {
            IsoObject o = objs.get(i);
            String name = spriteName(o);
            if (name != null && name.contains("_burnt_")
                    && (!pierWallOnly || o.hasModData() && o.getModData().rawget("ppPierWall") != null)) {
                return true;
            }
        }
        return false;
    }

    /** Queues recipes for one chunk's lake and shore squares. Returns how many were queued, or -1
     *  when part of the neighbourhood is still undecided. */
    static int scanChunk(IsoCell world, IsoChunk chunk, KahluaTable queue, Set<Long> queued, KahluaTable ignore) {
        int x0 = chunk.wx * 8;
        int y0 = chunk.wy * 8;
        boolean found = false;
        // Cheap check before the full scan: any water, stale decor, shore blend or burnt bed
        // inside the chunk, or water on its one-square border, makes it worth scanning.
        for (int i = 0; i < 64 && !found; i++) {
            IsoGridSquare sq = world.getGridSquare(x0 + i % 8, y0 + i / 8, 0);
            IsoObject lake = lakeObject(sq);
            found = isRawWater(sq) || needsDecor(sq) || needsShoreBlend(world, sq)
                || lake != null && burntBed(world, sq, lake);
        }
        for (int i = -1; i <= 8 && !found; i++) {
            found = waterAt(world, x0 + i, y0 - 1, 0) || waterAt(world, x0 + i, y0 + 8, 0)
                || waterAt(world, x0 - 1, y0 + i, 0) || waterAt(world, x0 + 8, y0 + i, 0);
        }
        if (!found) return 0;

        // State of every square in the chunk plus a margin around it.
        int margin = REACH;
        int pad = margin + 1;
        // pad is REACH + 1, so the corner distance search can see REACH tiles past the chunk's
        // outer corners, and the 1-square shore neighbours stay in bounds. size is 8 + 2 * 31 =
        // 70.
        int size = 8 + 2 * pad;
        byte[] states = new byte[size * size];
        for (int row = 0; row < size; row++)
            for (int col = 0; col < size; col++)
                states[row * size + col] = state(world, x0 - pad + col, y0 - pad + row, 0);
        scanCell = world;
        scanZ = 0;

        // Corner depths, corners -1..9 on each axis: index (cy + 1) * 11 + cx + 1.
        float[] depth = new float[121];
        boolean[] wet = new boolean[121];
        boolean[] far = new boolean[121];
        for (int cy = -1; cy <= 9; cy++)
            for (int cx = -1; cx <= 9; cx++) {
                int idx = (cy + 1) * 11 + cx + 1;
                int result = cornerDepth(states, size, pad, margin, cx, cy, x0, y0, depth, idx);
                wet[idx] = result != 0;
                far[idx] = result == 2;
            }

        // Bed material per square -1..8: -1 not a lake square, -2 a corner is undecided.
        int[] mats = new int[100];
        for (int ty = -1; ty <= 8; ty++)
            for (int tx = -1; tx <= 8; tx++) {
                int idx = (ty + 1) * 11 + tx + 1;
                // A square only gets a material once all four of its corners are decided. A lake
                // square with an undecided corner is marked -2, so no neighbour blends against it
                // too early.
                mats[(ty + 1) * 10 + tx + 1] = states[(ty + pad) * size + tx + pad] != LAKE ? -1
                    : wet[idx] && wet[idx + 1] && wet[idx + 12] && wet[idx + 11]
                    ? material(x0 + tx, y0 + ty, (depth[idx] + depth[idx + 1] + depth[idx + 12] + depth[idx + 11]) / 4.0f,
                        movingFlow(x0 + tx, y0 + ty))
                    : -2;
            }

        int count = 0;
        boolean incomplete = false;
        int[] sides = new int[4];   // neighbour materials [N, W, E, S]
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int x = x0 + col;
                int y = y0 + row;
                byte b = states[(row + pad) * size + col + pad];
                if (b == NOT_LAKE) {
                    IsoGridSquare sq = world.getGridSquare(x, y, 0);
                    if (needsShoreBlendNear(sq, states, size, pad, col, row) && !queued.contains(key(x, y))) {
                        // A shore square waits until all four neighbours have a decided material.
                        // Otherwise its overlays could not be built and the scan stays incomplete.
                        if (mats[row * 10 + col + 1] != -2 && mats[(row + 1) * 10 + col] != -2
                                && mats[(row + 1) * 10 + col + 2] != -2 && mats[(row + 2) * 10 + col + 1] != -2) {
                            sides[0] = Math.max(-1, mats[row * 10 + col + 1]);
                            sides[1] = Math.max(-1, mats[(row + 1) * 10 + col]);
                            sides[2] = Math.max(-1, mats[(row + 1) * 10 + col + 2]);
                            sides[3] = Math.max(-1, mats[(row + 2) * 10 + col + 1]);
                            if (sides[0] >= 0 || sides[1] >= 0 || sides[2] >= 0 || sides[3] >= 0) {
                                KahluaTable entry = LuaManager.platform.newTable();
                                entry.rawset(1, Double.valueOf(x));
                                entry.rawset(2, Double.valueOf(y));
                                entry.rawset(3, Double.valueOf(0.0));
                                // Action 3 is the shore-blend recipe. Only the x, y, z, overlay
                                // and action slots are filled.
                                entry.rawset(9, shoreOverlays(x, y, landMaterial(sq), sides));
                                entry.rawset(12, Double.valueOf(3.0));
                                queue.rawset(queue.len() + 1, entry);
                                queued.add(key(x, y));
                                count++;
                            }
                        } else {
                            incomplete = true;
                        }
                    }
                } else if (b != LAKE) {
                    if (b == UNKNOWN) incomplete = true;
                } else {
                    IsoGridSquare sq = world.getGridSquare(x, y, 0);
                    boolean raw = isRawWater(sq);
                    IsoObject lake = raw ? null : lakeObject(sq);
                    boolean bridge = !raw && lake == null;   // a lake state on dry floor: a bridge span
                    // A bridge span is never a reservoir, so it skips the reservoir flood.
                    byte verdict = bridge ? RES_NO : reservoir(world, x, y, 0);
                    if (verdict == UNKNOWN) {
                        incomplete = true;
                        continue;
                    }
                    boolean res = verdict == RES_YES;
                    boolean resMismatch = lake != null && isReservoirObject(lake) != res;
                    boolean burntNow = lake != null && burntBed(world, sq, lake);
                    if (!(raw || bridge || needsDecor(sq) || resMismatch || burntNow)
                            || ignore.rawget(x + "," + y + ",0") != null || queued.contains(key(x, y))) {
                        continue;
                    }
                    int nw = (row + 1) * 11 + col + 1;
                    int ne = nw + 1;
                    int se = nw + 12;
                    int sw = nw + 11;
                    int mat = mats[(row + 1) * 10 + col + 1];
                    // A reservoir has a fixed flat floor, so it does not need a decided material.
                    if (mat < 0 && !res) {
                        incomplete = true;
                        continue;
                    }
                    sides[0] = Math.max(-1, mats[row * 10 + col + 1]);
                    sides[1] = Math.max(-1, mats[(row + 1) * 10 + col]);
                    sides[2] = Math.max(-1, mats[(row + 1) * 10 + col + 2]);
                    sides[3] = Math.max(-1, mats[(row + 2) * 10 + col + 1]);
                    float avg = (depth[nw] + depth[ne] + depth[se] + depth[sw]) / 4.0f;
                    // Action codes used here: 1 turns raw water into a lake, 2 refreshes decor and
                    // keeps the depths, 3 blends a shore, 4 lays a bridge span, 5 rebuilds the
                    // depths, 6 redoes a burnt bed.
                    int action = raw ? 1 : bridge ? 4 : 2;
                    int offset = bedOffset(depth[nw], depth[ne], depth[se], depth[sw]);
                    float[] old = lake == null ? null : cornersOf(sq);
                    boolean farOnly = !res && (far[nw] || far[ne] || far[se] || far[sw]);
                    // Recorded corners more than 0.03 off from the new ones, or a bed that is not
                    // one level down, count as a change of depth.
                    boolean changed = old != null && (bedOffsetOf(lake) != 1
                        || Math.abs(old[0] - depth[nw]) > 0.03f || Math.abs(old[1] - depth[ne]) > 0.03f
                        || Math.abs(old[2] - depth[se]) > 0.03f || Math.abs(old[3] - depth[sw]) > 0.03f);
                    if (lake != null && depthVersion(lake) < DEPTH_VERSION && old != null) {
                        // An old square whose depths come only from undecided far squares is left
                        // alone unless something actually changed.
                        if (farOnly && !changed && !burntNow) continue;
                        // A square only one depth version behind, with nothing changed, just gets
                        // its decor refreshed. Any other outdated square has its depths rebuilt.
                        action = depthVersion(lake) == DEPTH_VERSION - 1 && !changed && !resMismatch && !farOnly ? 2 : 5;
                    }
                    if (resMismatch) action = 5;
                    // Keeping the recorded depths applies to decor refreshes and to burnt redos
                    // that are not also rebuilds.
                    boolean keep = old != null && (action == 2 || burntNow && action != 5);
                    if (burntNow) {
                        action = 6;
                        // Counts burnt requests per square, so burntBed stops reporting a square
                        // after BURNT_TRIES attempts.
                        burntAsked.merge(key(x, y), 1, Integer::sum);
                    }
                    float c0 = depth[nw];
                    float c1 = depth[ne];
                    float c2 = depth[se];
                    float c3 = depth[sw];
                    if (res) {
                        avg = RES_DEPTH;
                        c3 = RES_DEPTH;
                        c2 = RES_DEPTH;
                        c1 = RES_DEPTH;
                        c0 = RES_DEPTH;
                        offset = 1;
                    }
                    int base = 1;
                    if (keep) {
                        base = bedOffsetOf(lake);
                        c0 = old[0];
                        c1 = old[1];
                        c2 = old[2];
                        c3 = old[3];
                        avg = (c0 + c1 + c2 + c3) / 4.0f;
                        if (action == 6) offset = res ? 1 : bedOffset(c0, c1, c2, c3);
                    }
                    // The bed is base levels down minus the mean depth, clamped to -1..2. For
                    // example, base 1 and mean 0.4 give 0.6.
                    float rise = Math.max(-1.0f, Math.min(2.0f, base - avg));
                    boolean deck = bridge || lake != null && isBridgeObject(lake);
                    // Entry: x, y, z, corner depths, floor, overlays, decor, rise, action, flowing,
                    // bed offset, far-bank flag, reservoir flag.
                    KahluaTable entry = LuaManager.platform.newTable();
                    entry.rawset(1, Double.valueOf(x));
                    entry.rawset(2, Double.valueOf(y));
                    entry.rawset(3, Double.valueOf(0.0));
                    entry.rawset(4, Double.valueOf(c0));
                    entry.rawset(5, Double.valueOf(c1));
                    entry.rawset(6, Double.valueOf(c2));
                    entry.rawset(7, Double.valueOf(c3));
                    entry.rawset(8, res ? RES_FLOOR : bedFloor(x, y, mat));
                    entry.rawset(9, res ? "" : overlays(x, y, mat, sides));
                    entry.rawset(10, !res && !deck ? decor(x, y, avg) : "");
                    entry.rawset(11, Double.valueOf(rise));
                    entry.rawset(12, Double.valueOf(action));
                    // The flow flag is only set for new raw water or a bridge span. Existing lake
                    // squares always get 0.
                    entry.rawset(13, Double.valueOf(!raw && !bridge || !flowingNear(world, x, y, 0) ? 0.0 : 1.0));
                    entry.rawset(14, Double.valueOf(offset));
                    // The far-bank flag is only set when the depths were newly computed from
                    // undecided squares.
                    entry.rawset(15, Double.valueOf(farOnly && !keep ? 1.0 : 0.0));
                    entry.rawset(16, Double.valueOf(res ? 1.0 : 0.0));
                    queue.rawset(queue.len() + 1, entry);
                    queued.add(key(x, y));
                    count++;
                }
            }
        }
        // Any undecided square makes the whole chunk count as incomplete, so it is rescanned after
        // 3 s even when it queued work.
        return incomplete ? -1 : count;
    }

    static boolean waterAt(IsoCell world, int x, int y, int z) {
        IsoGridSquare sq = world.getGridSquare(x, y, z);
        return sq != null && (isRawWater(sq) || lakeObject(sq) != null);
    }

    /** Depth at a corner from its distance to the nearest non-lake square. Returns 0 when undecided
     *  squares are nearer than the bank ramp, 2 when depth comes from undecided squares, 1 otherwise. */
    static int cornerDepth(byte[] states, int size, int pad, int margin, int cx, int cy, int x0, int y0,
            float[] out, int idx) {
        int gx = cx + pad;
        int gy = cy + pad;
        for (int y = gy - 1; y <= gy; y++)
            for (int x = gx - 1; x <= gx; x++)
                if (states[y * size + x] == NOT_LAKE) {
                    out[idx] = 0.0f;
                    return 1;
                }
        // Starts at margin, so a corner with no bank within REACH gets the depth for a distance of
        // 30 tiles.
        float land = margin;
        float unknown = Float.MAX_VALUE;
        for (int y = Math.max(0, gy - margin); y < Math.min(size, gy + margin); y++) {
            // Distance is measured from a corner, not a square: the row gy is the first row below
            // corner gy and gy - 1 the first above, so both count as 0 rows away. For gy = 31, row
            // 31 gives 0, row 30 gives 0 and row 29 gives 1.
            int dy = y >= gy ? y - gy : gy - y - 1;
            // The whole row is skipped once it is no nearer than both the best bank and the best
            // undecided distance, since no square in it can beat either.
            if (dy >= land && dy >= unknown) continue;
            for (int x = Math.max(0, gx - margin); x < Math.min(size, gx + margin); x++) {
                byte b = states[y * size + x];
                if (b == LAKE) continue;
                int dx = x >= gx ? x - gx : gx - x - 1;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (b == UNKNOWN) unknown = Math.min(unknown, dist);
                else land = Math.min(land, dist);
            }
        }
        // An undecided square nearer than any bank means the real bank may lie there. When it is
        // within the bank ramp, the depth is not trusted and 0 is returned.
        if (unknown < land) {
            if (unknown <= slope + 1.0f) return 0;
            out[idx] = curve(unknown, x0 + cx, y0 + cy);
            return 2;
        }
        out[idx] = curve(land, x0 + cx, y0 + cy);
        // Past the first 1.5 tiles of bank, corners under a bridge are kept at least BRIDGE_DEPTH
        // deep. bridgeCorner reads scanCell and scanZ, so scanChunk must set them before any
        // corner is computed.
        if (land >= 1.5f && bridgeCorner(x0 + cx, y0 + cy)) out[idx] = Math.max(out[idx], BRIDGE_DEPTH);
        return 1;
    }

    /** Does a bridge deck or bridge span touch this corner? */
    static boolean bridgeCorner(int x, int y) {
        IsoCell world = scanCell;
        if (world == null) return false;
        for (int sy = y - 1; sy <= y; sy++)
            for (int sx = x - 1; sx <= x; sx++) {
                IsoGridSquare sq = world.getGridSquare(sx, sy, scanZ);
                if (sq == null) continue;
                IsoObject o = lakeObject(sq);
                // A square without a lake object that is not raw water but whose state is LAKE is
                // a bridge span. This can trigger a flood through classify.
                if (o != null ? isBridgeObject(o) : !isRawWater(sq) && state(world, sx, sy, scanZ) == LAKE) return true;
            }
        return false;
    }

    /** Whether a lake square gets the sloped bed: always on the first level above, on the second only
     *  with a bed offset of 2. */
    static boolean usesBed(int side, int dz) { return side == 0 || dz == 2; }

    /** Hash of the corner depths and bed offsets of the lake squares a chunk's bed is built from. */
    static long floorSig(IsoCell world, int x0, int y0, int z) {
        long h = 1125899906842597L;
        for (int side = 0; side < 2; side++)
            for (int y = 0; y < 12; y++)
                for (int x = 0; x < 12; x++) {
                    // The window is the same 12x12 squares (two past each edge), on the two levels
                    // above, that lakeFloor reads. The signature matches when the bed inputs are
                    // unchanged.
                    IsoGridSquare sq = world.getGridSquare(x0 + x - 2, y0 + y - 2, z + 1 + side);
                    float[] c = cornersOf(sq);
                    // Squares with no lake add a constant, so a lake appearing or disappearing
                    // still changes the hash.
                    if (c == null) { h = h * 31 + 7; continue; }
                    h = h * 31 + bedOffsetOf(lakeObject(sq));
                    for (float v : c) h = h * 31 + Math.round(v * 1000f);
                }
        return h;
    }

    /** Remesh chunk levels whose lake neighbourhood changed since their bed was built. Checks a few
     *  chunks every 250 ms. */
    static void recheckFloors(IsoCell world, IsoChunk[] chunks) {
        long now = System.currentTimeMillis();
        if (now - lastSigCheck < 250 || meshedSig.isEmpty()) return;
        lastSigCheck = now;
        int checked = 0;
        while (checked < 6 && chunks.length > 0) {   // amortized: a few chunks per pass
            sigCursor = (sigCursor + 1) % chunks.length;
            IsoChunk c = chunks[sigCursor];
            checked++;
            if (c == null || !c.loaded) continue;
            for (int z = -2; z <= -1; z++) {
                Long seen = meshedSig.get(sigKey(c.wx, c.wy, z));
                if (seen == null) continue;
                // The stored signature is compared against a fresh one. Any difference drops it
                // and asks for this chunk level to be remeshed, and the next build stores a new
                // one.
                if (seen == floorSig(world, c.wx * 8, c.wy * 8, z)) continue;
                meshedSig.remove(sigKey(c.wx, c.wy, z));
                try { c.invalidateRenderChunkLevel(z, 1L); SyleVex.once("fundo remontado (vizinho mudou)"); }
                catch (Throwable ignored) {}
            }
        }
        // meshedSig is only filled by lakeFloor, so after a clear the checks pause until beds are
        // built again.
        if (meshedSig.size() > 20000) meshedSig.clear();   // memory bound; entries rebuild
    }

    static long sigKey(int cx, int cy, int z) {
        // Packs chunk x into bits 36 and up, the low 24 bits of chunk y into bits 12..35 and the
        // low 12 bits of z below, so the negative levels -1 and -2 stay apart from each other and
        // from the coordinates.
        return ((long) cx << 36) ^ ((cy & 0xFFFFFFL) << 12) ^ (z & 0xFFFL);
    }

    /** Adds the sloped lake bed of a chunk level to the batch, or returns false to leave the floor
     *  alone. Reads lake squares on the two levels above, over the chunk plus two squares each side. */
    public static boolean lakeFloor(Object batch, IsoChunk chunk, int z, FloorArt art, float spanZ) {
        // After one failure broken stays set, and every later call leaves the floor flat.
        if (broken || batch == null || chunk == null || art == null) return false;
        try {
            IsoCell cell = IsoWorld.instance.getCell();
            int sx0 = chunk.wx * 8, sy0 = chunk.wy * 8;

            int W = 12, B = 2;   // window: one chunk + B squares each side
            float[][][] sq = new float[2][W * W][];
            int[][] bedZ = new int[2][W * W];
            boolean any = false;   // any own square uses the sloped bed
            for (int side = 0; side < 2; side++) {
                int zz = z + 1 + side;
                for (int y = 0; y < W; y++)
                    for (int x = 0; x < W; x++) {
                        IsoGridSquare s = cell.getGridSquare(sx0 + x - B, sy0 + y - B, zz);
                        float[] c = cornersOf(s);
                        sq[side][y * W + x] = c;
                        if (c != null) {
                            bedZ[side][y * W + x] = bedOffsetOf(lakeObject(s));
                            if (x >= B && x < B + 8 && y >= B && y < B + 8 && usesBed(side, bedZ[side][y * W + x])) any = true;
                        }
                    }
            }
            // The signature is stored even when there is no bed, so a lake appearing later next to
            // this chunk still triggers a remesh.
            meshedSig.put(sigKey(chunk.wx, chunk.wy, z), floorSig(cell, sx0, sy0, z));
            if (!any) return false;

            // The reflection lookup runs once, on the first batch that needs a bed.
            if (opNew == null) reflect(batch);
            @SuppressWarnings("unchecked")
            List<Object> ops = (List<Object>) batchOps.get(batch);

            float[][] height = new float[2][];
            for (int side = 0; side < 2; side++) height[side] = depthField(sq[side]);

            for (int slot = 0; slot < 64; slot++) {
                if (!art.present(slot)) continue;
                int x = slot % 8, y = slot / 8;
                float[] rows = null;
                // The first level whose square uses the sloped bed; otherwise a flat floor.
                for (int side = 0; side < 2 && rows == null; side++) {
                    if (sqAt(sq[side], x, y) == null) continue;
                    if (!usesBed(side, bedZ[side][(y + B) * W + x + B])) continue;
                    // The bed is drawn one or two storeys above spanZ, at the level of the lake
                    // square it belongs to, and lowered by depth from there.
                    rows = bed(x, y, spanZ + STOREY * (side + 1), height[side]);
                }
                if (rows == null) rows = flat(x, y, spanZ);
                Object op = opNew.newInstance();
                opKind.setInt(op, 3);
                opRaw.set(op, rows);
                // The owner packs the slot into the upper bits and FLOOR_OWNER into the low two
                // bits. Slot 5 gives 23.
                opOwner.setInt(op, slot << 2 | FLOOR_OWNER);
                ops.add(op);
            }
            SyleVex.once("fundo dos lagos deformado (FloorSpans.emit)");
            return true;
        } catch (Throwable t) {
            broken = true;
            SyleVex.log("lakeFloor falhou (fundo dos lagos fica plano): " + t);
            return false;
        }
    }

    /** Per-corner bed depth over the chunk: each corner averages the matching corner of every lake
     *  square around it, 0 where there is none. Index (y + 1) * 11 + x + 1 for corners -1..9. */
    static float[] depthField(float[][] sq) {
        float[] dep = new float[11 * 11];
        for (int y = -1; y <= 9; y++)
            for (int x = -1; x <= 9; x++) {
                float sum = 0; int n = 0; float[] c;
                if ((c = sqAt(sq, x, y)) != null)         { sum += c[0]; n++; }   // NW of the square to the SE
                if ((c = sqAt(sq, x - 1, y)) != null)     { sum += c[1]; n++; }   // NE of the square to the SW
                if ((c = sqAt(sq, x - 1, y - 1)) != null) { sum += c[2]; n++; }   // SE of the square to the NW
                if ((c = sqAt(sq, x, y - 1)) != null)     { sum += c[3]; n++; }   // SW of the square to the NE
                // A corner with no lake square around it gets depth 0, so the mesh meets the bank
                // at floor height.
                dep[(y + 1) * 11 + x + 1] = n > 0 ? sum / n : 0;
            }
        return dep;
    }

    static float[] sqAt(float[][] sq, int x, int y) {
        x += 2; y += 2;
        // The offset of 2 and the width of 12 must match B and W in lakeFloor.
        return x < 0 || y < 0 || x >= 12 || y >= 12 ? null : sq[y * 12 + x];
    }

    /** Looks up the batch's op list and the op class's constructor and fields by name. */
    static void reflect(Object batch) throws Exception {
        Field bo = batch.getClass().getDeclaredField("ops");
        bo.setAccessible(true);
        Class<?> opClass = Class.forName("viewpoint.world.Recipe$Op");
        Constructor<?> opCtor = opClass.getDeclaredConstructor();
        opCtor.setAccessible(true);
        Field fKind  = opClass.getDeclaredField("kind");
        Field fRaw   = opClass.getDeclaredField("raw");
        Field fOwner = opClass.getDeclaredField("owner");
        fKind.setAccessible(true); fRaw.setAccessible(true); fOwner.setAccessible(true);
        opKind = fKind; opRaw = fRaw; opOwner = fOwner; batchOps = bo; opNew = opCtor;
    }

    /** Six vertices of a flat square at spanZ. */
    static float[] flat(int x, int y, float spanZ) {
        float[] r = new float[14 * 6];
        int p = 0;
        for (int c = 0; c < 6; c++)
            p = put(r, p, x + QX[c], spanZ, y + QY[c], 0, 1, 0, 68, 0);
        return r;
    }

    /** One square's sloped bed, {@link #SUB} sub-squares across. Depth is bilinear in the square's
     *  corner depths; normals blend the field's finite differences at the four corners. */
    static float[] bed(int x, int y, float spanZ, float[] dep) {
        float[] r = new float[14 * SUB * SUB * 6];
        // Corner depths in [NW, NE, SE, SW] order, to match the recorded corners.
        float[] k = { depAt(dep, x, y), depAt(dep, x + 1, y), depAt(dep, x + 1, y + 1), depAt(dep, x, y + 1) };
        int p = 0;
        for (int vy = 0; vy < SUB; vy++)
            for (int vx = 0; vx < SUB; vx++)
                for (int c = 0; c < 6; c++) {
                    float ax = (vx + QX[c]) / (float) SUB;
                    float ay = (vy + QY[c]) / (float) SUB;
                    // Bilinear depth inside the square, the same formula column uses, so the
                    // surface and the bed agree.
                    float d = (k[0] * (1 - ax) + k[1] * ax) * (1 - ay) + (k[3] * (1 - ax) + k[2] * ax) * ay;
                    float nx = 0, ny = 0;
                    for (int corner = 0; corner < 4; corner++) {
                        int sx0 = x + (corner == 1 || corner == 2 ? 1 : 0);
                        int sy0 = y + (corner >= 2 ? 1 : 0);
                        float weight = (corner == 1 || corner == 2 ? ax : 1 - ax) * (corner >= 2 ? ay : 1 - ay);
                        // Central differences at each corner, blended with the same bilinear
                        // weights. This gives smooth normals across square edges.
                        float dDdx = (depAt(dep, sx0 + 1, sy0) - depAt(dep, sx0 - 1, sy0)) * 0.5f;
                        float dDdy = (depAt(dep, sx0, sy0 + 1) - depAt(dep, sx0, sy0 - 1)) * 0.5f;
                        nx += weight * -STOREY * dDdx;
                        ny += weight * -STOREY * dDdy;
                    }
                    p = put(r, p, x + ax, spanZ - d * STOREY, y + ay, nx, 1.0f, ny, FLAGS, d);
                }
        return r;
    }

    /** Field lookup at a corner, clamped to the sampled range -1..9. */
    static float depAt(float[] dep, int x, int y) {
        x = Math.max(-1, Math.min(9, x));
        y = Math.max(-1, Math.min(9, y));
        return dep[(y + 1) * 11 + x + 1];
    }

    /** Writes one 14-float vertex: position, texture coordinates, depth, normal and flags. */
    static int put(float[] r, int p, float x, float y, float z, float nx, float ny, float nz, int flags, float h) {
        // A zero normal would divide by zero. Every caller passes ny = 1, so len is at least 1.
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // x and z are negated when written, which mirrors the mesh into the renderer's axes.
        r[p++] = -x; r[p++] = y; r[p++] = -z;
        r[p++] = (x + 1) / 10f;
        r[p++] = (z + 1) / 10f;
        r[p++] = h;
        r[p++] = 0;
        r[p++] = 1;
        r[p++] = 1;
        r[p++] = nx / len; r[p++] = ny / len; r[p++] = nz / len;
        r[p++] = 0;
        // The flags are stored as raw int bits in a float slot, not as a numeric value.
        r[p++] = Float.intBitsToFloat(flags);
        return p;
    }

}

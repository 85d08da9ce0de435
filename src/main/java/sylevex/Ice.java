package sylevex;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.pathfind.PolygonalMap2;
import zombie.world.moddata.GlobalModData;

/**
 * Ice on pools, lakes and tagged water. The thickness and the holes
 * ("x,y" keys) come from global mod data; each square needs a certain
 * thickness to freeze, results are cached per square, and squares whose
 * state changes are pushed to the pathfinder a few at a time.
 */
public final class Ice {

	static final String DATA = "PoolPitIce";
	/** Thickness at which pool water freezes. */
	static final float POOL = 0.22f;
	/** Thickness at which the shallowest lake water freezes. */
	static final float LAKE = 0.3f;
	/** Extra thickness needed by the deepest lake water. */
	static final float LAKE_DEEP = 0.4f;
	/** Thickness at which the shallowest tagged ("ppf") water freezes. */
	static final float RIVER = 0.45f;
	/** Deepest tagged water that can still freeze. */
	static final float RIVER_MAX = 0.6f;
	/**
	 * UNDER is kept as it stands; its use is not in this file.
	 */
	static final float UNDER = 0.7f;
	/** Current ice thickness, from global mod data. */
	static volatile float thick;
	/** {"x,y": value} of open holes, from global mod data. */
	private static KahluaTable holes;
	/**
	 * Key packs x, y and level of a square; values are entry() results.
	 */
	private static final Map<Long, float[]> cache = new ConcurrentHashMap<>();
	private static final Set<String> knownHoles = new HashSet<>();
	private static long lastRead;
	private static long cacheBorn;
	private static boolean firstHoles = true;
	private static int lastStage = Integer.MIN_VALUE;
	/** Single squares waiting to be refreshed in the pathfinder. */
	private static final ArrayDeque<int[]> pathQueue = new ArrayDeque<>();
	private static int areaX;
	private static int areaY;
	private static int areaZ;
	/** Next row of the area refresh; -1 when none is running. */
	private static int areaRow = -1;
	/** Half size of the area refreshed around the player. */
	static final int PATH_REACH = 70;
	/** Rows of the area refreshed per tick. */
	static final int PATH_ROWS = 6;
	/**
	 * FRONT is the missing thickness at which the forming value in mapValue reaches its lowest.
	 */
	static final float FRONT = 0.1f;
	static final float MAP_FAR = -0.5f;
	static final float MAP_HOLE = -0.6f;
	private static final float[] col = new float[3];

	private Ice() {}

	/** Per tick: pumps path refreshes; every 500 ms rereads thickness and holes. */
	static void tick(IsoPlayer player) {
		pumpPaths(player);
		long t = System.currentTimeMillis();
		if (t - lastRead < 500L) return;
		lastRead = t;
		KahluaTable data = GlobalModData.instance == null ? null :
			GlobalModData.instance.get(DATA);
		float v = 0f; KahluaTable h = null;
		if (data != null) {
			if (data.rawget("t") instanceof Double) v = ((Double) data.rawget("t")).floatValue();
			if (data.rawget("holes") instanceof KahluaTable) h = (KahluaTable) data.rawget("holes");
		}
		/* thickness changed: cached ice is stale */
		if (v != thick) cache.clear();
		int stage = stage(v);
		// Skipped on the first read when there is no ice; any later change of stage refreshes
		// paths around the player.
		if (stage != lastStage && (lastStage != Integer.MIN_VALUE || stage > 0)) refreshArea(player);
		lastStage = stage;
		thick = v;
		/* mirror the tuned ice values into the test table */
		try {
			KahluaTable test = GlobalModData.instance.get("PoolPitTest");
			if (test != null) {
				test.rawset("iceForce", (double) Tune.get(51));
				test.rawset("iceRefreeze", (double) Tune.get(53));
			}
		} catch (Throwable ignored) {}
		float slide = Tune.get(40);
		if (Math.abs(player.getVariableFloat("PoolPitIceSlide", 1f) - slide) > 0.001f) player.setVariable("PoolPitIceSlide", slide);
		holes = h;
		newHoles(player);
		IceBreaks.read(data, player);
		// Cache is dropped over 20000 entries or every 4 seconds, so changes to squares are picked
		// up.
		if (cache.size() > 20000 || t - cacheBorn > 4000L) { cache.clear(); cacheBorn = t; }
		if (v >= POOL) SyleVex.once("gelo no inverno");
	}

	/** Reacts to holes opening or closing: refreshes their paths and, for a
	 * new hole within 40 blocks of the player, splashes and plays a sound.
	 * Nothing is splashed on the first read. */
	private static void newHoles(IsoPlayer player) {
		Set<String> now = new HashSet<>();
		if (holes != null) {
			KahluaTableIterator it = holes.iterator();
			while (it.advance()) if (it.getKey() instanceof String) now.add((String) it.getKey());
		}
		if (!now.equals(knownHoles)) {
			/* any hole change invalidates the cached ice */
			cache.clear();
			if (!firstHoles) {
				// Both opened and closed holes change paths.
				for (String added : now) if (!knownHoles.contains(added)) refreshKey(added, player);
				for (String gone : knownHoles) if (!now.contains(gone)) refreshKey(gone, player);
			}
		}
		// Only holes new since the last read splash; on the first read every hole would look new.
		if (!firstHoles) for (String k : now) {
			if (knownHoles.contains(k)) continue;
			int comma = k.indexOf(',');
			if (comma < 0) continue;
			try {
				float bx = Integer.parseInt(k.substring(0, comma)) + 0.5f;
				float by = Integer.parseInt(k.substring(comma + 1)) + 0.5f;
				if (Math.abs(bx - player.getX()) > 40 || Math.abs(by - player.getY()) > 40) continue;
				/* splash at the lake surface below the player's level */
				float bz = (float) Math.floor(player.getZ() + 0.001f) - SyleVex.lakeDrop / SyleVex.STOREY;
				Particles.splash(bx, by, bz, 1.1f, 0.3f);
				Ripples.splash(bx, by, 0.8f);
				Ripples.sound(null, bx, by, bz, "PoolPitSplash");
			} catch (Throwable ignored) {}
		}
		firstHoles = false;
		knownHoles.clear();
		knownHoles.addAll(now);
	}

	/** Drawing drop of a water column: the smaller of its two drops, never negative. */
	static float drawDrop(float[] column) {
		return Math.max(0f, Math.min(column[1], column[2]));
	}

	/** True when the bed reaches the surface of the column. */
	static boolean sand(float[] column) {
		return column[1] < column[2] + 0.005f;
	}

	/** Pathfinder hook: adds bit 0x200 to a square with ice on it, unless
	 * the ice around it is too broken. */
	public static int pathBits(IsoGridSquare sq, int bits) {
		try {
			// More than 24 open breaks around the square make it count as no ice for paths.
			if ((bits & 0x200) != 0 || sq == null || !(of(sq) > 0f)
					|| IceBreaks.openCount(sq.getX(), sq.getY()) > IceBreaks.PATH_OPEN) return bits;
		} catch (Throwable ignored) {
			return bits;
		}
		return bits | 0x200;
	}

	public static long pathBitsLong(IsoGridSquare sq, long bits) {
		// Only bit 0x200 is taken from the int check.
		return (bits & 0x200L) != 0L ? bits : bits | pathBits(sq, 0) & 0x200;
	}

	/** Thickness step: 0 below POOL, then one step per 0.05. */
	static int stage(float v) {
		// Example: 0.30 is stage 1 + floor(0.08/0.05) = 2.
		return v < POOL ? 0 : 1 + (int) Math.floor((v - POOL) / 0.05f);
	}

	/** Starts a row-by-row path refresh of the area around the player. */
	static void refreshArea(IsoPlayer player) {
		areaX = (int) Math.floor(player.getX());
		areaY = (int) Math.floor(player.getY());
		areaZ = (int) Math.floor(player.getZ() + 0.001f);
		areaRow = 0;
	}

	/** Queues one square, on the player's level, for a path refresh. */
	static void refreshTile(int x, int y, IsoPlayer player) {
		int pz = (int) Math.floor(player.getZ() + 0.001f);
		pathQueue.add(new int[] { x, y, pz });
	}

	/** Queues the square of an "x,y" key, on the player's level and the one above. */
	static void refreshKey(String key, IsoPlayer player) {
		int comma = key.indexOf(',');
		if (comma < 0) return;
		try {
			int x = Integer.parseInt(key.substring(0, comma));
			int y = Integer.parseInt(key.substring(comma + 1));
			int pz = (int) Math.floor(player.getZ() + 0.001f);
			pathQueue.add(new int[] { x, y, pz });
			pathQueue.add(new int[] { x, y, pz + 1 });
		} catch (NumberFormatException ignored) {}
	}

	/** Sends up to 32 queued squares and PATH_ROWS rows of the running area
	 * refresh to the pathfinder; only squares that can freeze are sent. */
	static void pumpPaths(IsoPlayer player) {
		IsoCell cell = IsoWorld.instance.getCell();
		if (cell == null) return;
		PolygonalMap2 pf = PolygonalMap2.instance;
		for (int pop = 0; pop < 32 && !pathQueue.isEmpty(); pop++) {
			int[] req = pathQueue.poll();
			IsoGridSquare cur = cell.getGridSquare(req[0], req[1], req[2]);
			if (cur != null) pf.squareChanged(cur);
		}
		if (areaRow < 0) return;
		int perTick = 0;
		// 141 rows of 141 squares; at 6 rows a tick the refresh takes 24 ticks.
		while (perTick < PATH_ROWS && areaRow <= 2 * PATH_REACH) {
			int ly = areaY - PATH_REACH + areaRow;
			for (int lx = areaX - PATH_REACH; lx <= areaX + PATH_REACH; lx++) {
				IsoGridSquare sq = cell.getGridSquare(lx, ly, areaZ);
				if (sq != null && !Float.isNaN(need(sq))) pf.squareChanged(sq);
			}
			perTick++;
			areaRow++;
		}
		if (areaRow > 2 * PATH_REACH) {
			areaRow = -1;
			SyleVex.once("caminhos pelo gelo atualizados");
		}
	}

	static boolean lakesFrozen() {
		return thick >= 0.54f;
	}

	/** Ice strength on lakes far away; 0 until they are frozen. */
	static float farThickness() {
		// Strength starts at 0.15 at 0.54 and reaches 1 at 0.88.
		return lakesFrozen() ? Math.max(0.15f, Math.min(1f, 0.15f + (thick - 0.54f) / 0.4f)) : 0f;
	}

	static boolean hole(int x, int y) {
		KahluaTable h = holes;
		return h != null && h.rawget(x + "," + y) != null;
	}

	/** Thickness a square needs to freeze, or NaN if it never freezes. */
	static float need(IsoGridSquare sq) {
		IsoObject lake = Lakes.lakeObject(sq);
		if (lake != null) {
			if (lake.hasModData() && lake.getModData().rawget("ppf") != null) {
				float[] c = Lakes.cornersOf(sq);
				if (c == null) return Float.NaN;
				float deep = Math.max(Math.max(c[0], c[1]), Math.max(c[2], c[3]));
				// Tagged water deeper than RIVER_MAX never freezes; at depth 0.5 it needs 0.45 +
				// 0.2 = 0.65.
				return deep > RIVER_MAX ? Float.NaN : RIVER + deep * 0.4f;
			}
			float[] c = Lakes.cornersOf(sq);
			float deep = c == null ? 0f : Math.max(Math.max(c[0], c[1]), Math.max(c[2], c[3]));
			// Lakes without corners are taken as depth 0; depth at or beyond 1.85 needs 0.7.
			return LAKE + LAKE_DEEP * Math.min(1f, deep / 1.85f);
		}
		return SyleVex.isPoolWater(sq) ? POOL : Float.NaN;
	}

	/** Ice strength on a square, 0 for none. */
	static float of(IsoGridSquare sq) {
		if (sq == null || thick < POOL) return 0f;
		return entry(sq)[0];
	}

	/** Cached {strength, needed thickness, hole} of a square. */
	private static float[] entry(IsoGridSquare sq) {
		// x is shifted up by 36, y masked to 20 bits and level to 8 bits, so squares rarely share
		// a key.
		long key = ((long) sq.getX() << 36) ^ ((long) (sq.getY() & 0xfffff) << 8) ^ (sq.getZ() & 0xff);
		float[] e = cache.get(key);
		if (e != null) return e;
		float th = thick;
		float ice = 0f;
		float needed = Float.NaN;
		float open = 0f;
		if (hole(sq.getX(), sq.getY())) {
			open = 1f;
		} else {
			needed = need(sq);
			// Strength starts at 0.15 at the needed thickness and reaches 1 at 0.34 beyond it.
			if (!Float.isNaN(needed) && th >= needed) ice = Math.min(1f, 0.15f + (th - needed) / 0.4f);
		}
		e = new float[] { ice, needed, open };
		/* plain water that cannot freeze is not cached */
		if (Float.isNaN(needed) && open == 0f && sq.getProperties().has(IsoFlagType.water)) return e;
		cache.put(key, e);
		return e;
	}

	/** Map value of a square: ice strength when frozen, a negative value
	 * growing with the missing thickness while forming, MAP_HOLE for holes
	 * and water that cannot freeze, MAP_FAR when there is no ice at all. */
	static float mapValue(IsoGridSquare sq) {
		float th = thick;
		if (sq == null || th < 0.12f) return MAP_FAR;
		float[] e = entry(sq);
		if (e[0] > 0f) return e[0];
		if (e[2] > 0f || Float.isNaN(e[1])) return MAP_HOLE;
		// Example: missing 0.05 with FRONT 0.1 gives -(0.02 + 0.24) = -0.26; it reaches -0.5 from
		// 0.1 missing.
		return -(0.02f + 0.48f * Math.max(0f, Math.min(1f, (e[1] - th) / FRONT)));
	}

	static boolean forming() { return thick >= 0.12f; }

	/** Ice strength at (x, y) over a known water column. */
	static float at(IsoCell cell, float x, float y, float[] column) {
		if (column == null || thick < POOL) return 0f;
		return IceBreaks.cellIce(x, y,
				of(cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) column[0])));
	}

	/** Ice strength at (x, y, z). */
	static float at(IsoCell cell, float x, float y, float z) {
		if (thick < POOL || cell == null) return 0f;
		return at(cell, x, y, Lakes.column(cell, x, y, z, col));
	}
}

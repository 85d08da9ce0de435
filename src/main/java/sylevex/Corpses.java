package sylevex;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import zombie.GameTime;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.objects.IsoDeadBody;
import zombie.network.GameClient;

/**
 * Corpses in deep water.
 *
 * <p>Every EVERY_MS a scan around the player looks for dead bodies over
 * water (Lakes.column). A body that is deep enough and not under ice
 * floats just below the surface for FLOAT_MS, bobbing, drifting with the
 * stream and bleeding into the water; then it sinks at SINK_SPEED until it
 * rests on the bed and is left alone. Bodies that are not fresh and already
 * lie on the bed when first seen stay there.
 *
 * <p>On the drawing side, cardHeight lifts the corpse card to the body's
 * height, and beginDraw/tiltPart lift and tilt a body lying on the bed so it
 * follows the slope (bedTilt).
 */
public final class Corpses {

	/**
	 * Time a body floats before it starts to sink;
	 * 90 seconds.
	 */
	static final long FLOAT_MS = 90000L;
	/**
	 * Sink speed, blocks per second (0.2
	 * block per second).
	 */
	static final float SINK_SPEED = 0.2f;
	/**
	 * How far below the water surface the body floats;
	 * 0.06, never lower than just above the bed.
	 */
	static final float FLOAT_BELOW = 0.06f;
	/**
	 * Bobbing amplitude, in blocks;
	 * 0.018.
	 */
	static final float BOB = 0.018f;
	/**
	 * Drift speed with the stream, in blocks per second;
	 * 0.6.
	 */
	static final float DRIFT = 0.6f;
	/**
	 * Scan radius around the player for bodies in water;
	 * 24 blocks.
	 */
	static final int REACH = 24;
	/**
	 * Minimum period between water-body scans, in milliseconds;
	 * 100 ms.
	 */
	static final long EVERY_MS = 100L;

	/**
	 * Known physics state per body (weak keys), in the form {first seen, settled, last re-register}.
	 */
	private static final Map<IsoDeadBody, long[]> state = new WeakHashMap<>();
	/**
	 * Scratch for Lakes.column.
	 */
	private static final float[] col = new float[3];
	/**
	 * Time of the last scan; 0 to start.
	 */
	private static long last;
	/**
	 * Current body being drawn, or {@code null}.
	 */
	private static IsoDeadBody drawing;
	/**
	 * True once the lift and tilt have been applied in the current draw.
	 */
	private static boolean tilted;
	/**
	 * Bed-following pivot calculated for the current body.
	 */
	private static Matrix4f tilt;
	/**
	 * Static {@code place} matrix of CorpseCapture (cached via reflection).
	 */
	private static Field placeField;
	/**
	 * Static {@code model} matrix of CorpseCapture (cached via reflection).
	 */
	private static Field modelField;
	/**
	 * Set after the first failure; tilting stays off from then on.
	 */
	private static volatile boolean tiltBroken;

	private Corpses() {}

	/**
	 * Per-tick scan: looks for dead bodies near (px, py) on levels -2..0 and
	 * steps each one. Skipped on multiplayer clients.
	 */
	static void tick(IsoCell cell, float px, float py) {
		if (GameClient.client) return;
		long t = System.currentTimeMillis();
		if (t - last < EVERY_MS) return;
		// The first scan after start uses dt 0 so nothing jumps; later gaps are capped at half a
		// second, so a stall moves a body at most 0.1 block down or 0.3 block along the stream.
		float dt = last == 0L ? 0f : Math.min(0.5f, (t - last) / 1000f);
		last = t;
		int ox = (int) Math.floor(px), oy = (int) Math.floor(py);
		// A body that step moves into a square later in the scan is stepped once per scan.
		Set<IsoDeadBody> stepped = new HashSet<>();
		// Three levels by a 49x49 square around the player: up to 7203 squares per scan, at most
		// ten scans a second.
		for (int z = -2; z <= 0; z++)
			for (int y = oy - REACH; y <= oy + REACH; y++)
				for (int x = ox - REACH; x <= ox + REACH; x++) {
					IsoGridSquare sq = cell.getGridSquare(x, y, z);
					if (sq == null) continue;
					List<IsoDeadBody> bodies = sq.getDeadBodys();
					if (bodies == null || bodies.isEmpty()) continue;
					// Walked backwards because step may move the current body out of this square's
					// list.
					for (int i = bodies.size() - 1; i >= 0; i--)
						if (stepped.add(bodies.get(i))) step(cell, sq, bodies.get(i), t, dt);
				}
	}

	/**
	 * Step of a body inside a square; may move the body to another square
	 * by calling Corpses.move and initialize its state in the state map.
	 */
	static void step(IsoCell cell, IsoGridSquare sq, IsoDeadBody body, long now, float dt) {
		float zs = body.getZ();
		float[] column = Lakes.column(cell, body.getX(), body.getY(), zs, col);
		if (column == null) return;
		// The column gives the level and two drops: surface is the level minus column[2], bed the
		// level minus column[1].
		float surf = column[0] - column[2];
		/* water too shallow to float in? leave them alone */
		float bed = column[0] - column[1];
		// Under 0.15 block of water between bed and surface the body is left where it is.
		if (surf - bed < 0.15f) return;
		/* ice over the body? let go */
		if (zs >= surf - 0.30f && Ice.at(cell, body.getX(), body.getY(), column) > 0f) return;
		long[] s = state.get(body);
		if (s == null) {
			/* first sighting: an old body already lying on the bed stays
			 * there; a fresh one is lifted straight to the surface. */
			boolean fresh = isFresh(body);
			// State is {first seen, settled flag, last re-register}; an old body within 0.05 of
			// the bed starts settled and is never stepped again.
			s = new long[] { now, (!fresh && zs <= bed + 0.05f) ? 1L : 0L, 0L };
			state.put(body, s);
			if (fresh) {
				// Forced re-register so the fresh body is filed in the square of its new height at
				// once.
				move(cell, sq, body, body.getX(), body.getY(), Math.max(bed + 0.02f, surf - FLOAT_BELOW), true, s);
				return;
			}
		}
		/* already on the bottom and idle: zero work per tick */
		if (s[1] == 1L) return;
		// Floating lasts FLOAT_MS from the first sighting, not from death.
		boolean floating = now - s[0] < FLOAT_MS;
		float tz;
		if (floating) {
			tz = surf - FLOAT_BELOW;
			// The phase comes from the identity hash, so bodies bob out of step; sin(now*0.0016)
			// gives a period near 3.9 seconds.
			float bob = BOB * (float) Math.sin(now * 0.0016 + (System.identityHashCode(body) & 1023) * 0.0061);
			// Clamped so a bob never pushes the body below 0.02 above the bed.
			tz = Math.max(bed + 0.02f, tz + bob);
			/* and the wound bleeds into the water it just drifts in */
			Blood.add(body.getX(), body.getY(), surf - 0.08f, 0.08f * dt);
		} else {
			// At 0.2 block/s and dt 0.1 the body sinks 0.02 per scan.
			tz = Math.max(bed + 0.02f, zs - SINK_SPEED * dt);
			/* a sinking body trails a thin cloud as it goes */
			Blood.add(body.getX(), body.getY(), zs + 0.1f, 0.03f * dt);
		}
		// The 0.001 margin above the clamp catches a body that has reached the bed clamp, so it
		// settles instead of sinking forever.
		if (!floating && tz <= bed + 0.021f) {
			tz = bed + 0.02f;
			s[1] = 1L;
		}
		/* drift with the stream, never out of the water */
		float nx = body.getX(), ny = body.getY();
		if (floating) {
			float[] f = Lakes.flowAt(cell, nx, ny, (int) column[0]);
			if (f != null) {
				float tx = nx + f[0] * DRIFT * dt, ty = ny + f[1] * DRIFT * dt;
				// The drift target must still have a water column at that height, or the body
				// stays put.
				if (Lakes.column(cell, tx, ty, tz, new float[3]) != null) {
					nx = tx;
					ny = ty;
				}
			}
		}
		// No visible change: skip the move so the square lists are not touched.
		if (Math.abs(tz - zs) < 0.0005f && nx == body.getX() && ny == body.getY()) return;
		/* re-register in the square at most every 2s, or once the body
		  settles on the bottom */
		move(cell, sq, body, nx, ny, tz, (now - s[2] > 2000L || s[1] == 1L), s);
	}

	/**
	 * True if the body died recently.
	 */
	static boolean isFresh(IsoDeadBody body) {
		try {
			float age = (float) GameTime.getInstance().getWorldAgeHours() - body.getDeathTime();
			// Fresh means died less than 0.07 world hours ago; a death time in the future counts
			// as not fresh.
			return age >= 0f && age < 0.07f;
		} catch (Throwable t) { return false; }
	}

	// ---- map card for the corpse: put it at the body's own height

	/**
	 * Hook: sets the card height (slot 16) of a corpse that is not on a whole level.
	 */
	public static void cardHeight(Object dead, Object holder) {
		try {
			if (!(dead instanceof IsoDeadBody) || !(holder instanceof float[])) return;
			float[] z = (float[]) holder;
			// Slot 16 must exist in the holder.
			if (z.length < 17) return;
			float oz = ((IsoDeadBody) dead).getZ();
			if (oz == (float) Math.floor(oz)) return; // only bodies between levels
			// The level height is multiplied by 2.4494896 to reach card units, plus a small 0.012
			// raise.
			z[16] = oz * SyleVex.STOREY + 0.012f;
			SyleVex.once("cartao do corpo na altura dele");
		} catch (Throwable ignored) {}
	}

	/**
	 * Start of a model draw: remember the body (or null for anything else)
	 * and reset the per-draw tilt.
	 */
	public static void beginDraw(Object obj) {
		drawing = obj instanceof IsoDeadBody ? (IsoDeadBody) obj : null;
		tilted = false;
		tilt = null;
	}

	/**
	 * Hook on a corpse model matrix: once per draw, lifts CorpseCapture.place
	 * (and the given matrix when it is the model matrix) by the water relief
	 * fix and tilts it along the bed. Turns itself off on the first failure.
	 */
	public static void tiltPart(Object m) {
		IsoDeadBody body = drawing;
		if (body == null || tiltBroken || !(m instanceof Matrix4f)) return;
		Matrix4f matrix = (Matrix4f) m;
		try {
			if (placeField == null) {
				Class<?> capture = Class.forName("viewpoint.models.CorpseCapture");
				Field placeF = capture.getDeclaredField("place");
				Field modelF = capture.getDeclaredField("model");
				placeF.setAccessible(true);
				modelF.setAccessible(true);
				modelField = modelF;
				placeField = placeF;
			}
			Matrix4f place = (Matrix4f) placeField.get(null);
			// Only the place or model matrix of CorpseCapture is lifted; other parts of the draw
			// pass through.
			if (matrix != place && matrix != modelField.get(null)) return;
			// The lift and tilt happen once per draw, set up by beginDraw.
			if (tilted) return;
			tilted = true;
			float lift = SyleVex.waterReliefFix(body.getX(), body.getY(), body.getZ());
			if (lift != 0f) {
				place.translateLocal(0f, lift, 0f);
				// The model matrix gets the same lift and tilt as place, so the two stay aligned.
				if (matrix != place) matrix.translateLocal(0f, lift, 0f);
			}
			// The pivot is the translation of place after the lift.
			tilt = bedTilt(body, place.m30(), place.m31(), place.m32());
			if (tilt == null) return;
			place.mulLocal(tilt);
			if (matrix != place) matrix.mulLocal(tilt);
		} catch (Throwable e) {
			// Any failure, including a missing CorpseCapture class, turns tilting off for the rest
			// of the session.
			tiltBroken = true;
			SyleVex.log("corpo seguindo o fundo desligado: " + e);
		}
	}

	/**
	 * Rotation about the pivot (ox, oy, oz) that lays the body along the bed
	 * slope, or {@code null} when the body is not on the bed, the bed around
	 * it is not known, or it is flat.
	 */
	static Matrix4f bedTilt(IsoDeadBody body, float ox, float oy, float oz) {
		float x = body.getX(), y = body.getY();
		float bed = WaterMap.bedAt(x, y);
		if (Float.isNaN(bed)) return null;
		/* only a body resting on the bed is tilted */
		float rawBed = bed - Relief.bedRaw(x, y);
		// A body more than 0.10 from the bed height is not tilted.
		if (Math.abs(body.getZ() - rawBed) > 0.10f) return null;
		// Samples are taken 0.35 block either side, a central difference over 0.7.
		float T = 0.35f;
		float bw = WaterMap.bedAt(x - T, y), be = WaterMap.bedAt(x + T, y);
		float bs = WaterMap.bedAt(x, y - T), bn = WaterMap.bedAt(x, y + T);
		/* any unknown sample: no gradient */
		if (Float.isNaN(bw) || Float.isNaN(be) || Float.isNaN(bs) || Float.isNaN(bn)) return null;
		/* bed gradient scaled to model space (+x -> X, +y -> Z) */
		Vector3f n = new Vector3f(
				(be - bw) / (2f * T) * SyleVex.STOREY,
				1f,
				(bn - bs) / (2f * T) * SyleVex.STOREY
		).normalize();
		// 0.9995 is about a 1.8 degree slope; anything flatter is treated as flat.
		if (n.y > 0.9995f) return null; /* flat: nothing to tilt */
		Quaternionf rot = new Quaternionf().rotationTo(0f, 1f, 0f, n.x, n.y, n.z);
		// Translate to the pivot, rotate, translate back, so the body turns in place.
		Matrix4f transform = new Matrix4f().translation(ox, oy, oz).rotate(rot).translate(-ox, -oy, -oz);
		SyleVex.once("corpo no fundo segue o fundo");
		return transform;
	}

	/**
	 * Moves the corpse to <i>nx, ny, nz</i>; when it crosses into another
	 * square, or {@code force} is set, it is removed from {@code sq} and
	 * added to the square it now stands in.
	 */
	static void move(IsoCell cell, IsoGridSquare sq, IsoDeadBody body, float nx, float ny, float nz, boolean force, long[] s) {
		body.setX(nx); body.setY(ny); body.setZ(nz);
		int nsz = (int) Math.floor(nz);
		int nxi = (int) Math.floor(nx), nyi = (int) Math.floor(ny);
		// Level, x and y are floored; a body at z -0.4 belongs to level -1.
		IsoGridSquare target = (nsz != sq.getZ() || nxi != sq.getX() || nyi != sq.getY())
				? cell.getGridSquare(nxi, nyi, nsz) : sq;
		// No square at the target: the coordinates are already changed, but the body stays in its
		// old list.
		if (target == null) return;
		if (target != sq || force) {
			sq.removeCorpse(body, false);
			target.addCorpse(body, false);
			/* addCorpse may reposition the body; put the coordinates back */
			body.setX(nx); body.setY(ny); body.setZ(nz);
			// This time stamp limits forced re-registers in step to one every 2 seconds.
			s[2] = System.currentTimeMillis();
			SyleVex.once("corpos boiam e afundam");
		}
	}
}

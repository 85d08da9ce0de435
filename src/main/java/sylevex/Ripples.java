package sylevex;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import zombie.audio.BaseSoundEmitter;
import zombie.characters.BaseCharacterSoundEmitter;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;

/**
 * Wave simulation on the pool surface: a 128x128 height field around the
 * player, stepped at a fixed 30 Hz and uploaded as a texture the water shader
 * samples.
 *
 * <p>{@link #tick(float, float)} advances and publishes the field,
 * {@link #bind(int)} uploads it and sets the shader uniforms (grid placement
 * relative to the camera, time, flow drift and recent splash drops).
 * Impulses come from moving entities ({@link #mover}) and splashes
 * ({@link #splash}).
 *
 * <p>The grid is anchored to whole cells and is only shifted once the centre
 * drifts sixteen cells away.
 */
public final class Ripples {
    private Ripples() {}

    static final int N = 128;
    static final float CELL = 0.125f; // tiles per cell: 16 tiles of coverage
    static final float SPAN = N * CELL;
    static final float C = 0.22f;    // wave speed per step
    static final float DAMP = 0.94f; // energy loss per step
    static final float STRENGTH = 2.5f;
    static final int UNIT = 61; // texture unit of the ripple field
    // current, previous and scratch buffers, rotated by step()
    private static float[] cur = new float[N * N];
    private static float[] prev = new float[N * N];
    private static float[] next = new float[N * N];
    private static int ocx = Integer.MIN_VALUE, ocy;
    private static long lastNanos;
    private static float acc;

    static volatile float[] published;
    static volatile double pubX, pubY;
    static volatile int version;
    static float flowX, flowY;         // eased flow velocity (tiles/s)
    static float targetFlowX, targetFlowY;
    static volatile float driftX, driftY; // accumulated flow displacement handed to the shader

    static final int DROPS = 8;
    // world x/y, time (s since start), strength
    static final float[][] drops = new float[DROPS][4];
    static int nextDrop;

    private static final Map<Object, float[]> movers = new WeakHashMap<>();

    // cut-off delay in ms per sound event
    static final Map<String, Integer> SOUND_CUT = Map.of(
        "PoolPitWash", 1100,
        "PoolPitWade", 750,
        "PoolPitDrip", 1600,
        "PoolPitStroke", 650,
        "PoolPitSplashSmall", 700,
        "PoolPitSplash", 1000,
        "PoolPitSplashBig", 1400,
        "PoolPitHeadSplash", 700);

    // scheduled cuts: {emitter, sound id, stop time in ms}
    private static final List<Object[]> cuts = new ArrayList<>();

    private static final Map<Object, float[]> falls = new WeakHashMap<>(); // {lastZ, lastTime, fallSpeed}
    private static final Random rnd = new Random();

    // uploaded to the shader
    private static int tex;
    private static int uploaded = -1;
    // reusable upload scratch: allocated once, never per upload
    private static FloatBuffer buf;
    private static final Map<Integer, int[]> locs = new ConcurrentHashMap<>();
    private static final float[] dropBuf = new float[DROPS * 4];
    private static Field frameField, sceneField, originXField, originYField, originZField;
    private static volatile boolean broken;

    private static final long START = System.nanoTime();

    /** Sets the target water-flow velocity (tiles/s); {@link #tick} eases toward it. */
    static void flow(float vx, float vy) { targetFlowX = vx; targetFlowY = vy; }

    /**
     * Recentres the grid on the given position, eases the flow, accumulates the drift and advances the
     * simulation in fixed 30 Hz steps (at most three per call), publishing the field when it stepped.
     */
    static void tick(float wx, float wy) {
        recenter(wx, wy);
        long now = System.nanoTime();
        // The first call after load yields dt 0 so no catch-up burst; gaps are capped at 0.25 s so
        // a stall advances at most a quarter second of flow and drift.
        float dt = lastNanos == 0 ? 0f : Math.min(.25f, (now - lastNanos) * 1e-9f);
        lastNanos = now;
        // Easing factor 0.7 per second, capped at 1 so a long frame lands exactly on the target
        // instead of overshooting.
        float k = Math.min(1f, dt * .7f);
        flowX += (targetFlowX - flowX) * k;
        flowY += (targetFlowY - flowY) * k;
        // Drift wraps at 1024 tiles to keep float precision in the shader lookup; the wrap must
        // stay a multiple of the shader's flow pattern period to be seamless.
        driftX = (driftX + flowX * dt) % 1024f;
        driftY = (driftY + flowY * dt) % 1024f;
        acc += dt;
        int n = 0;
        // At most three steps per call; a 0.25 s frame would need seven, so the rest is dropped
        // below rather than carried into later frames.
        while (acc >= 1f / 30f && n < 3) { step(); acc -= 1f / 30f; n++; }
        // Any backlog left after three steps is discarded, so the simulation slows instead of
        // spiralling.
        if (acc > 1f / 30f) acc = 0;
        // publish only when the field stepped; the copy is swapped in as a whole reference
        if (n > 0) {
            // A clone, because step() keeps writing into cur while bind() reads the published
            // array from the render thread.
            published = cur.clone();
            // Published origin is in tiles: cell index times 0.125, e.g. ocx 800 gives 100.0.
            pubX = ocx * (double) CELL;
            pubY = ocy * (double) CELL;
            version++;
        }
    }

    /** Keeps the grid centred on the given position, shifting it once it drifts 16 cells away. */
    static void recenter(float x, float y) {
        // Origin cell so the position sits at the grid centre: x 100.0 gives cell 800, minus 64,
        // so ocx 736.
        int nx = (int) Math.floor(x / CELL) - N / 2;
        int ny = (int) Math.floor(y / CELL) - N / 2;
        // First call only anchors the grid; there is no old field to move.
        if (ocx == Integer.MIN_VALUE) { ocx = nx; ocy = ny; return; }
        int dx = nx - ocx, dy = ny - ocy;
        // Shifting only every sixteen cells keeps the copy cost rare; in between the position
        // wanders up to 16 cells off centre inside the 64-cell half-span.
        if (Math.abs(dx) >= 16 || Math.abs(dy) >= 16) {
            // Both history buffers must shift together or the next step sees a velocity spike;
            // next is overwritten by step() and needs no shift.
            cur = shifted(cur, dx, dy);
            prev = shifted(prev, dx, dy);
            ocx = nx;
            ocy = ny;
        }
    }

    /**
     * Returns a new array where cell (x, y) takes source (x+dx, y+dy); cells that come from
     * outside the old grid start flat at zero.
     */
    static float[] shifted(float[] src, int dx, int dy) {
        float[] o = new float[N * N]; // cold path: only when the grid is recentred
        for (int y = 0; y < N; y++) {
            int sy = y + dy;
            if (sy < 0 || sy >= N) continue;
            for (int x = 0; x < N; x++) {
                int sx = x + dx;
                if (sx < 0 || sx >= N) continue;
                o[y * N + x] = src[sy * N + sx];
            }
        }
        return o;
    }

    /**
     * The border row and column are never written, so they stay at whatever the buffers held;
     * after a shift that is zero, acting as a fixed edge.
     */
    static void step() {
        // one wave-equation step into next, then rotate the three buffers
        float[] p1 = cur, p0 = prev, n = next;
        for (int y = 1; y < N - 1; y++) {
            int row = y * N;
            for (int x = 1; x < N - 1; x++) {
                int i = row + x;
                float lap = p1[i - 1] + p1[i + 1] + p1[i - N] + p1[i + N] - 4f * p1[i];
                // Explicit leapfrog step; C 0.22 stays below the 0.5 stability limit of this
                // five-point stencil, and DAMP 0.94 removes about 6% per step.
                n[i] = (2f * p1[i] - p0[i] + C * lap) * DAMP;
            }
        }
        // Rotation reuses the three arrays with no allocation; the old prev becomes scratch for
        // the next step.
        prev = p1;
        cur = n;
        next = p0;
    }

    /** Adds a small disturbance at a world position. */
    static void impulse(float wx, float wy, float amount) {
        // Ignored before the first recenter, when no grid origin exists.
        if (ocx == Integer.MIN_VALUE || amount == 0) return;
        int ix = (int) Math.floor(wx / CELL) - ocx;
        int iy = (int) Math.floor(wy / CELL) - ocy;
        // Two-cell margin keeps the 3x3 stamp off the border cells that step() never updates.
        if (ix < 2 || iy < 2 || ix >= N - 2 || iy >= N - 2) return;
        float[] c = cur;
        int i = iy * N + ix;
        c[i] += amount;
        c[i - 1] += amount * .5f;
        c[i + 1] += amount * .5f;
        c[i - N] += amount * .5f;
        c[i + N] += amount * .5f;
        // diagonal neighbours get a quarter
        c[i - N - 1] += amount * .25f;
        c[i - N + 1] += amount * .25f;
        c[i + N - 1] += amount * .25f;
        c[i + N + 1] += amount * .25f;
    }

    /** A splash: records a drop for the shader and deposits a ring in the field. */
    static void splash(float wx, float wy, float strength) {
        // Lock shared with bind(), which reads the drops on the render thread.
        synchronized (drops) {
            float[] d = drops[nextDrop];
            d[0] = wx; d[1] = wy;
            d[2] = (System.nanoTime() - START) * 1e-9f;
            d[3] = strength;
            // Ring buffer: the ninth splash overwrites the oldest of the eight.
            nextDrop = (nextDrop + 1) % DROPS;
        }
        impulse(wx, wy, .5f * strength);
    }

    /** Wake behind a moving entity near the water surface; an entry splash on the sighting after it
     * was first seen close to the surface, and occasional spray when moving fast enough. */
    static void mover(Object entity, float x, float y, float z, float water, float sizeScale) {
        float[] st = movers.get(entity);
        float now = (System.nanoTime() - START) * 1e-9f;
        if (st == null) {
            // Slot 2 flags that the entity was first seen within 0.7 of the surface; slot 3 is the
            // sample time.
            movers.put(entity, new float[]{x, y, Math.abs(z - water) < 0.7f ? 1f : 0f, now});
            return; // the first sighting only records a position
        }
        float elapsed = now - st[3];
        if (elapsed < 1f / 30f) return; // sampled at most at the 30 Hz step rate
        // Speed in tiles/s over the time since the last sample; the 1 ms floor guards the
        // division.
        float spd = (float) Math.hypot(x - st[0], y - st[1]) / Math.max(elapsed, 0.001f);
        st[0] = x; st[1] = y; st[3] = now;
        boolean wasIn = st[2] > 0;
        if (wasIn) {
            // The entry flag is one-shot: cleared so the splash fires once per first sighting.
            st[2] = 0;
            // after a long gap the speed is meaningless
            entrySplash(entity, x, y, water, sizeScale, elapsed > 1f ? 0f : spd);
            return;
        }
        if (elapsed > 1f) return; // after a gap the position history is stale: no wake from the jump
        // only entities close to the surface make ripples
        if (Math.abs(z - water) > .55f + .25f * sizeScale) return;
        // submerged characters make a weaker wake
        boolean swim = entity instanceof IsoGameCharacter ig
            && (ig.getVariableFloat("PoolPitUnder", 0) > 0.5f || z + .62f < water - .04f);
        // Wake amplitude grows with speed up to 0.4 times size, is scaled down when samples arrive
        // faster than 30 Hz, and is quartered for swimmers.
        impulse(x, y, Math.min(.4f * sizeScale, spd * .075f * sizeScale) * Math.min(1f, elapsed * 30f) * (swim ? .25f : 1f));
        if (!swim) {
            // no spray from an entity that is down
            if (down(entity)) return;
            // spray only for vehicles, or characters moving fast and not in the water
            boolean boat = entity instanceof BaseVehicle;
            if (!boat && (spd < 2.2f || entity instanceof IsoGameCharacter w && w.getVariableBoolean("PoolPitInWater")))
                return;
            // Spray probability rises with elapsed time and speed, so the rate per second stays
            // roughly frame-rate independent.
            if (spd > 0.8f && rnd.nextFloat() < elapsed * (spd - 0.5f) * (boat ? 1.5f : 0.6f)) {
                float bodyScale = bodySize(entity);
                Particles.splash(x, y, water,
                    (boat ? Math.min(1.0f, spd * .15f) : Math.min(.45f, spd * .08f)) * bodyScale, .1f * bodyScale);
            }
        }
    }

    /** Characters that are dead, ragdolled, knocked down, or zombies on the floor. */
    static boolean down(Object entity) {
        try {
            return entity instanceof IsoGameCharacter g
                && (g.isDead() || g.isRagdoll() || g.isKnockedDown()
                    || (g instanceof IsoZombie z && z.isOnFloor()));
        } catch (Throwable t) { return false; }
    }

    /** Entry into the water: a ring, spray particles and a splash sound scaled by body size and speed;
     * a soft ring only for bodies that are down or slow steps. */
    static void entrySplash(Object entity, float x, float y, float water, float sizeScale, float speed) {
        if (down(entity)) { impulse(x, y, .3f * sizeScale); return; }
        float bodyScale = bodySize(entity);
        float power, spray;
        if (entity instanceof BaseVehicle v) {
            float kmh = Math.abs(v.getCurrentSpeedKmHour());
            // Takes the larger of ripple-tracked speed and the vehicle's reported speed, converted
            // from km/h to tiles/s with a 1.2 divisor.
            float f = Math.max(speed, kmh / 3.6f / 1.2f);
            // Power is capped at 3 before scaling by body size, e.g. 10 tiles/s and no fall gives
            // 0.8 + 1.4 = 2.2.
            f = bodyScale * Math.min(3f, 0.8f + f * .14f + fallSpeed(entity) * .5f);
            power = f;
            spray = .55f * bodyScale;
        } else {
            float fs = fallSpeed(entity);
            if (fs < 0.8f && speed < 2.5f) { impulse(x, y, .2f * sizeScale); return; } // a step: soft ring, no spray
            // e.g. a 2 tiles/s fall at 3 tiles/s gives 0.15 + 0.8 + 0.24 = 1.19 before body size,
            // under the 2.2 cap.
            float f = bodyScale * Math.min(2.2f, 0.15f + fs * .4f + speed * .08f);
            power = f;
            spray = .08f + .05f * f;
        }
        // amplitude capped so a heavy drop does not build a giant ring
        impulse(x, y, Math.min(1.5f, .35f * power * sizeScale));
        Particles.splash(x, y, water, power, spray);
        // sound picked by the splash size
        String ev = power > 1.3f ? "PoolPitSplashBig" : power > .55f ? "PoolPitSplash" : "PoolPitSplashSmall";
        sound(entity, x, y, water, ev);
        if (power > 1.3f) sound(entity, x, y, water, "PoolPitWash");
    }

    /** One-shot sound; characters play on their own emitter, vehicles on theirs, anything else on a
     * free world emitter at the position. Events listed in {@link #SOUND_CUT} get a scheduled stop. */
    static void sound(Object entity, float x, float y, float water, String ev) {
        try {
            Object em; long id;
            if (entity instanceof IsoGameCharacter ig) {
                em = ig.getEmitter(); id = ig.getEmitter().playSound(ev);
            } else {
                BaseSoundEmitter be = entity instanceof BaseVehicle v && v.getEmitter() != null
                    ? v.getEmitter() : IsoWorld.instance.getFreeEmitter(x, y, (float) Math.floor(water));
                if (be == null) return;
                em = be; id = be.playSound(ev);
            }
            // schedule the cut
            Integer after = SOUND_CUT.get(ev);
            // An id of 0 means the sound did not start, so there is nothing to stop.
            if (after != null && id != 0) cuts.add(new Object[]{em, id, System.currentTimeMillis() + after});
        } catch (Throwable ignored) {}
    }

    /** Stops the sounds scheduled in {@link #sound} once their cut time has passed. */
    static void cutSounds() {
        if (cuts.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Walks backwards so removing by index does not skip entries.
        for (int i = cuts.size() - 1; i >= 0; i--) {
            Object[] c = cuts.get(i);
            if (now < (long) c[2]) continue;
            try {
                if (c[0] instanceof BaseSoundEmitter be) be.stopSound((long) c[1]);
                else if (c[0] instanceof BaseCharacterSoundEmitter ce) ce.stopSound((long) c[1]);
            } catch (Throwable ignored) {}
            // Removed even when stopping threw, so a failing emitter is not retried forever.
            cuts.remove(i);
        }
    }

    /** Samples an entity's height to derive its smoothed downward speed (tiles/s). Rising clamps to 0,
     * and a sample after a gap over half a second counts as no motion. */
    static void track(Object entity, float z) {
        float now = (System.nanoTime() - START) * 1e-9f;
        float[] s = falls.computeIfAbsent(entity, e -> new float[]{z, now, 0f});
        float dt = now - s[1];
        // Samples closer than 1/60 s are skipped so tiny dt does not blow up the speed.
        if (dt < 1f / 60f) return;
        float v = dt > .5f ? 0f : (s[0] - z) / dt; // > 0 = falling
        // Exponential smoothing keeping 40% of the old value; rising counts as zero.
        s[2] = s[2] * .4f + Math.max(0f, v) * .6f;
        s[0] = z; s[1] = now;
    }

    static float fallSpeed(Object entity) { float[] s = falls.get(entity); return s == null ? 0f : s[2]; }

    static void forgetLocs() { locs.clear(); }

    /** A body's size factor (1 = neutral): a vehicle's footprint from its script extents, or the
     * player's weight. Scales splash and spray. */
    static float bodySize(Object entity) {
        try {
            if (entity instanceof BaseVehicle v && v.getScript() != null) {
                Vector3f e = v.getScript().getExtents();
                // footprint area relative to 9
                float scale = (float) Math.sqrt(e.x * e.z / 9.0f);
                return Math.max(0.6f, Math.min(2.2f, scale));
            }
            if (entity instanceof IsoPlayer p && p.getNutrition() != null) {
                float kg = (float) p.getNutrition().getWeight();
                return Math.max(0.7f, Math.min(1.4f, kg / 80f)); // 80 kg = neutral
            }
        } catch (Throwable ignored) {}
        return 1f;
    }

    /** Binds the ripple texture and sets the ripple uniforms for the given shader program. */
    static void bind(int prog) {
        if (broken) return;
        // Uniform locations are cached per program; forgetLocs() must clear them when programs are
        // rebuilt.
        int[] u = locs.computeIfAbsent(prog, p -> new int[]{
            GL20.glGetUniformLocation(p, "uPoolRipple"),
            GL20.glGetUniformLocation(p, "uPoolRipA"),
            GL20.glGetUniformLocation(p, "uPoolRipB"),
            GL20.glGetUniformLocation(p, "uPoolTime"),
            GL20.glGetUniformLocation(p, "uPoolFlow"),
            GL20.glGetUniformLocation(p, "uPoolDrops"),
            GL20.glGetUniformLocation(p, "uPoolDropCount")});
        // A program without the ripple sampler is skipped entirely.
        if (u[0] < 0) return;
        try {
            // Version is read once, before the field (tick publishes it after the array), so a tick
            // publishing mid-upload is picked up next frame rather than marked uploaded.
            int field = version; // re-upload only when a new field was published
            float[] data = published;
            // The active unit is saved and restored so the host renderer's texture state is
            // unchanged.
            int prevUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
            if (tex == 0) {
                tex = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // single-channel float storage
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R16F, N, N, 0, GL11.GL_RED, GL11.GL_FLOAT, (FloatBuffer) null);
                buf = MemoryUtil.memAllocFloat(N * N);
                SyleVex.once("ondas na agua (textura)");
            } else GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);

            if (data != null && field != uploaded) {
                // detach a bound pixel unpack buffer and reset the unpack state, restoring both afterwards
                int prevBuf = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
                int prevAlign = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT), prevRow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
                // With an unpack buffer bound, the upload pointer would be read as an offset into
                // it.
                if (prevBuf != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0); // global state: another texture's stride must not leak into this upload
                buf.clear();
                buf.put(data).flip();
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, N, N, GL11.GL_RED, GL11.GL_FLOAT, buf);
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlign);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRow);
                if (prevBuf != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, prevBuf);
                uploaded = field;
            }
            GL13.glActiveTexture(prevUnit);
            GL20.glUniform1i(u[0], UNIT);
            // camera position relative to the grid origin, inverse span and strength
            double[] cam = camera();
            // Grid placement relative to the camera; strength 0 with no camera or field hides the
            // ripples.
            if (cam != null && data != null) GL20.glUniform4f(u[1], (float) (cam[0] - pubX), (float) (cam[1] - pubY), 1 / SPAN, STRENGTH);
            else GL20.glUniform4f(u[1], 0, 0, 1 / SPAN, 0);
            // grid origin modulo 512 tiles
            if (u[2] >= 0) GL20.glUniform2f(u[2], (float) (pubX % 512.0), (float) (pubY % 512.0));
            float ts = (System.nanoTime() - START) / 1e9f;
            if (u[3] >= 0) GL20.glUniform1f(u[3], ts);
            if (u[4] >= 0) GL20.glUniform4f(u[4], driftX, driftY, 0, 0); // flow displacement for the lookup
            if (u[5] >= 0 && u[6] >= 0) {
                // drops younger than 3 s, relative to the grid origin
                int n = 0;
                synchronized (drops) {
                    for (float[] d : drops) {
                        float age = ts - d[2];
                        // Skips unused slots (strength 0), drops from the future and those older
                        // than three seconds.
                        if (d[3] <= 0 || age < 0 || age > 3f) continue;
                        dropBuf[n * 4] = (float) (d[0] - pubX);
                        dropBuf[n * 4 + 1] = (float) (d[1] - pubY);
                        dropBuf[n * 4 + 2] = age;
                        dropBuf[n * 4 + 3] = d[3];
                        n++;
                    }
                }
                // Only the live drops are sent; the count tells the shader how many are valid.
                if (n > 0) GL20.glUniform4fv(u[5], Arrays.copyOf(dropBuf, n * 4));
                GL20.glUniform1i(u[6], n);
            }
        } catch (Throwable t) {
            // Any GL or reflection failure turns ripples off for the rest of the session.
            broken = true;
            SyleVex.log("ondas desligadas: " + t);
        }
    }

    /** Viewpoint camera origin as world x, y and z, or null without a scene. */
    static double[] camera() throws Exception {
        Object scene = scene();
        if (scene == null) return null;
        // Scene axes map to world as negated x, negated z, and y divided by 2.4494896 for height.
        return new double[]{ -originXField.getDouble(scene), -originZField.getDouble(scene), originYField.getDouble(scene) / 2.4494896 };
    }

    /** Current Viewpoint scene data, or null without a frame. */
    static Object scene() throws Exception {
        // Fields are looked up once; frame is a static field, so it is read with a null target.
        if (frameField == null) {
            Field f = Class.forName("viewpoint.render.WorldRenderer").getDeclaredField("frame");
            f.setAccessible(true);
            Field s = Class.forName("viewpoint.render.FrameContext").getDeclaredField("scene");
            s.setAccessible(true);
            Class<?> sd = Class.forName("viewpoint.render.SceneData");
            originXField = sd.getDeclaredField("originX");
            originYField = sd.getDeclaredField("originY");
            originZField = sd.getDeclaredField("originZ");
            sceneField = s; frameField = f;
        }
        Object frameObj = frameField.get(null);
        return frameObj == null ? null : sceneField.get(frameObj);
    }

}

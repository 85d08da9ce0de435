/*
 * Simulates short-lived water drops, ice chips and mist in parallel arrays, then draws them as
 * instanced camera-facing quads over the finished frame. The emitters (splash, iceBurst, drip,
 * handSplash) append particles through add, which ignores anything past MAX. tick ages and moves
 * every live particle with a clamped time step, removes the dead by swapping in the last one, and
 * publishes a new flat array of nine floats per particle through a volatile reference. afterFrame
 * takes that snapshot, and draw extrapolates each particle to the present, uploads it, and renders
 * with shaders that sample a copy of the frame and its depth texture before putting back the GL
 * bindings and switches it changed. A throw from draw, or a failed shader build, sets broken and
 * stops all later drawing.
 */
package sylevex;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Random;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

import viewpoint.render.SceneData;

public final class Particles {

    /**
     * Caps the live particle count, and also sizes the upload buffer and the GL vertex buffer, so
     * snapshots longer than this are clipped in draw.
     */
    static final int MAX = 1600;
    /**
     * The published array orders each particle as position, velocity, radius, alpha, type; draw
     * reorders these nine floats into the attribute layout noted here.
     */
    private static final int STRIDE = 9; // x y z raio | vx vy vz alfa | tipo
    // Scales the simulation's vertical units to scene units.
    static final float STOREY = 2.4494896f;
    /**
     * Used both in tick and in draw's extrapolation for drops, so the drawn position continues the
     * simulated fall; mist uses 0.304 in both places in the same way.
     */
    static final float GRAVITY = 3.8f;

    private Particles() {
    }
    /**
     * Type codes stored in type[] and published as floats; draw and the shaders split the two at
     * 0.5.
     */
    static final int DROP = 0;
    static final int MIST = 1;

    /**
     * Parallel per-particle arrays, packed so that only indices below count are live; higher slots
     * hold stale values.
     */
    private static final float[] x = new float[MAX];
    private static final float[] y = new float[MAX];
    private static final float[] z = new float[MAX];
    private static final float[] vx = new float[MAX];
    private static final float[] vy = new float[MAX];
    private static final float[] vz = new float[MAX]; // por s
    private static final float[] r = new float[MAX];
    private static final float[] age = new float[MAX];
    private static final float[] life = new float[MAX];
    /**
     * A drop dies once it falls to this height, and mist is held just above it.
     */
    private static final float[] line = new float[MAX]; // altura d'água da gota
    /**
     * Growth factor for the drawn radius, applied with the square root of the life fraction.
     */
    private static final float[] grow = new float[MAX];
    /**
     * Relief height sampled at birth, added to z only when the frame is published.
     */
    private static final float[] rel = new float[MAX];
    private static final int[] type = new int[MAX];
    /**
     * Number of live particles; add increments it and the swap-remove in tick decrements it.
     */
    private static int count;

    private static final Random rnd = new Random();

    // ---- emissão ----

    /** Spray from a hit, with a plume radius derived from the impact energy. */
    static void splash(float cx, float cy, float cz, float energy) {
        // The default plume radius is 0.12 times the square root of the energy, so energy 4 gives
        // 0.24; negative energy becomes sqrt(0) and the overload below then returns without
        // emitting.
        splash(cx, cy, cz, energy, 0.12f * (float) Math.sqrt(Math.max(0f, energy)));
    }

    /** The same, with an explicit plume radius rather than one read off the
     *  impact energy. */
    static void splash(float cx, float cy, float cz, float energy, float spread) {
        // Non-positive energy emits nothing.
        if (energy <= 0f) return;
        // Energy is capped at 3.
        float e = Math.min(energy, 3f);
        // s softens the effect of energy on speeds and sizes: e = 3 gives about 1.73 rather than
        // 3.
        float s = (float) Math.sqrt(e);
        // Drop count grows with energy and plume width.
        int big = Math.round((10f + 45f * e) * (1f + spread * 1.5f));
        for (int i = 0; i < big; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float h = (0.25f + rnd.nextFloat() * 0.9f) * (0.6f + 0.4f * s);       // blast speed
            float v = (0.7f + rnd.nextFloat() * 1.4f) * (0.65f + 0.35f * s);  // up
            float off = spread * (0.35f + 0.65f * rnd.nextFloat());
            // Each drop gets a life of 3 s and no growth, and its water line is the impact height
            // cz, so it dies as soon as it falls back to where it started.
            add(DROP, cx + (float) Math.cos(a) * off, cy + (float) Math.sin(a) * off,
                    cz + 0.005f, (float) Math.cos(a) * h, (float) Math.sin(a) * h, v,
                    dropSize() * (0.8f + 0.25f * s), 3f, 0f, cz);
        }
        // Cornet: a vertical jet at the impact point.
        if (e >= 0.7f) {
            // Only energies of 0.7 or more add this jet: e = 1 gives 12 fast, nearly vertical
            // drops, and e = 3 gives 24.
            int cor = Math.round(6f + 6f * e);
            for (int i = 0; i < cor; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                float rr = rnd.nextFloat() * 0.25f;
                float v = (1.8f + rnd.nextFloat() * 1.2f) * (0.7f + 0.3f * s);
                add(DROP, cx, cy, cz + 0.01f, (float) Math.cos(a) * rr, (float) Math.sin(a) * rr, v,
                        dropSize() * 1.5f, 3f, 0f, cz);
            }
        }
        // Mist around the impact.
        int misty = Math.round((3f + 6f * e) * (1f + spread));
        for (int i = 0; i < misty; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float h = (0.1f + rnd.nextFloat() * 0.35f) * s;
            float off = 0.08f + spread * rnd.nextFloat();   // wide plume -> wide mist
            // Mist lives 0.5 to 1.1 s, and its growth of 1.8 makes the drawn radius reach 2.8
            // times the base radius at the end of its life.
            add(MIST, cx + (float) Math.cos(a) * off, cy + (float) Math.sin(a) * off,
                    cz + 0.03f + rnd.nextFloat() * 0.06f,
                    (float) Math.cos(a) * h, (float) Math.sin(a) * h, 0.15f + rnd.nextFloat() * 0.35f,
                    (0.06f + rnd.nextFloat() * 0.08f) * (0.7f + 0.3f * s), 0.5f + rnd.nextFloat() * 0.6f, 1.8f, cz);
        }
    }

    /** Hit on ice: chips plus a little cold mist. */
    static void iceBurst(float cx, float cy, float cz, float energy) {
        // Energy is capped at 2.5 but has no lower bound here; s is floored at sqrt(0.3), so zero
        // or negative energy still gives round(10 + 14 × 0.548) = 18 chips, and e = 2.5 gives 32.
        float e = Math.min(energy, 2.5f);
        float s = (float) Math.sqrt(Math.max(0.3f, e));
        int chips = Math.round(10f + 14f * s);
        for (int i = 0; i < chips; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float h = (0.3f + rnd.nextFloat() * 1.1f) * s;
            add(DROP, cx, cy, cz + 0.01f, (float) Math.cos(a) * h, (float) Math.sin(a) * h,
                    (0.4f + rnd.nextFloat() * 0.9f) * s, 0.004f + rnd.nextFloat() * 0.006f,
                    3f, 0f, cz); // lasca desenhada como gota (tipo 0)
        }
        // Cold mist puffs: 4 at the minimum s, and 7 at e = 2.5.
        int puffs = Math.round(2f + 3f * s);
        for (int i = 0; i < puffs; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float h = (0.03f + rnd.nextFloat() * 0.15f) * s;
            add(MIST, cx + (float) Math.cos(a) * 0.03f, cy + (float) Math.sin(a) * 0.03f,
                    cz + 0.01f + rnd.nextFloat() * 0.03f,
                    (float) Math.cos(a) * h, (float) Math.sin(a) * h, 0.05f + rnd.nextFloat() * 0.12f,
                    (0.025f + rnd.nextFloat() * 0.03f) * s, 0.4f + rnd.nextFloat() * 0.4f, 0.8f, cz);
        }
    }

    /** A single drop falling down to the given water line. */
    static void drip(float cx, float cy, float cz, float waterLine) {
        // count is recorded so the relief override below touches only a particle that add actually
        // appended, not the last one when the array is full.
        int before = count;
        // Starts with a small downward speed and almost no sideways drift; it dies when it reaches
        // waterLine, which can differ from its start height cz.
        add(DROP, cx, cy, cz, (rnd.nextFloat() - 0.5f) * 0.05f, (rnd.nextFloat() - 0.5f) * 0.05f,
                -0.05f - rnd.nextFloat() * 0.1f, 0.0035f + rnd.nextFloat() * 0.004f, 3f, 0f, waterLine);
        // Replaces the relief value add stored with Relief.raw at the same point.
        if (count > before) rel[count - 1] = Relief.raw(cx, cy);
    }

    /** A small splash of a few drops. */
    static void handSplash(float cx, float cy, float cz) {
        // Between 6 and 11 drops, each living up to 3 s with its water line at cz.
        int n = 6 + rnd.nextInt(6);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            float h = 0.15f + rnd.nextFloat() * 0.35f;
            add(DROP, cx, cy, cz + 0.005f, (float) Math.cos(a) * h, (float) Math.sin(a) * h,
                    0.35f + rnd.nextFloat() * 0.5f, 0.004f + rnd.nextFloat() * 0.006f, 3f, 0f, cz);
        }
    }

    /** Size law for a squirt's droplets: most are small, a few are big. */
    static float dropSize() {
        float u = rnd.nextFloat();
        // Cubing a uniform value pulls most sizes toward the 0.005 minimum: u = 0.5 gives 0.007,
        // and only u = 1 reaches the 0.021 maximum.
        return 0.005f + (float) Math.pow(u, 3) * 0.016f;
    }

    // Beyond MAX live particles new ones are simply not created.
    private static void add(int tipo, float px, float py, float pz, float pvx, float pvy,
            float pvz, float rr, float life, float grow, float line) {
        // When full, the call returns without touching count or any array.
        if (count >= MAX) return;
        int j = count++;
        type[j] = tipo; x[j] = px; y[j] = py; z[j] = pz; vx[j] = pvx; vy[j] = pvy; vz[j] = pvz;
        r[j] = rr; age[j] = 0; Particles.life[j] = life; Particles.grow[j] = grow;
        Particles.line[j] = line;
        // Relevo da água sob o ponto de nascimento.
        rel[j] = Relief.waterRaw(px, py, WaterMap.kindAt(px, py) == 2.0f);
    }

    // ---- update ----

    private static long lastNanos;
    /**
     * Replaced by a new array on each tick, never written into after publishing, so a reader
     * holding an old reference sees a complete frame.
     */
    static volatile float[] published = new float[0];
    /**
     * Written before published, so a reader that sees a new array finds a timestamp at least as
     * new as that array.
     */
    static volatile long publishedAt;

    /** Simulates and publishes this frame's instances. */
    static void tick() {
        long now = System.nanoTime();
        // The first tick moves nothing (dt = 0), and a stall is clamped to 0.1 s, so a 250 ms gap
        // advances only 0.1 s; this clamp also keeps the drag factors below positive.
        float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) * 1e-9f);
        lastNanos = now;
        int emission = 0; // ondulações disparadas neste quadro (no máximo 6)
        int i = 0;
        while (i < count) {
            age[i] += dt;
            // Death by age is decided before motion; a drop can also die below by reaching its
            // water line.
            boolean dead = age[i] >= life[i];
            if (type[i] == DROP) {
                vz[i] -= GRAVITY * dt;
                // With dt at most 0.1 this factor stays at 0.96 or above; for mist below the
                // factors stay at 0.8 and 0.85 or above.
                vx[i] *= 1f - 0.4f * dt; vy[i] *= 1f - 0.4f * dt; // arrasto no ar
                x[i] += vx[i] * dt; y[i] += vy[i] * dt; z[i] += vz[i] * dt;
                if (vz[i] < 0 && z[i] <= line[i]) {
                    // emission counts every landing this frame, so only the first six landings can
                    // send a ripple, and only drops with radius above 0.009; r = 0.01 sends
                    // strength 0.04.
                    if (emission++ < 6 && r[i] > 0.009f) Ripples.impulse(x[i], y[i], 0.02f + r[i] * 2f);
                    dead = true; // caiu na água
                }
            } else {
                // Mist drifts down slowly under 0.304 and is damped hard, so it hangs near where
                // it was born.
                vz[i] -= 0.304f * dt;
                vx[i] *= 1f - 2.0f * dt; vy[i] *= 1f - 2.0f * dt;
                vz[i] *= 1f - 1.5f * dt;
                x[i] += vx[i] * dt; y[i] += vy[i] * dt; z[i] += vz[i] * dt;
                // Não desce abaixo da linha d'água.
                z[i] = Math.max(z[i], line[i] + 0.01f);
            }
            // Swap-remove: the last particle is copied into slot i and i is not advanced, so the
            // moved particle is still updated this frame; particle order is not preserved.
            if (dead) {
                int t = --count;
                type[i] = type[t]; x[i] = x[t]; y[i] = y[t]; z[i] = z[t];
                vx[i] = vx[t]; vy[i] = vy[t]; vz[i] = vz[t];
                r[i] = r[t]; age[i] = age[t]; life[i] = life[t]; grow[i] = grow[t];
                line[i] = line[t];
                rel[i] = rel[t];
            } else {
                i++;
            }
        }

        // ---- publica o quadro ----
        float[] out = new float[count * STRIDE];
        // Relevo -> altura da cena, relativa ao nível base do relevo.
        float baseZ = count > 0 ? Relief.base() : 0f;
        for (i = 0; i < count; i++) {
            int o = i * STRIDE;
            // t is the fraction of life used, below 1 for every particle that survived the loop.
            float t = age[i] / life[i];
            out[o] = x[i]; out[o + 1] = y[i]; out[o + 2] = z[i] + rel[i] - baseZ;
            out[o + 3] = vx[i]; out[o + 4] = vy[i]; out[o + 5] = vz[i];
            // For example grow 1.8 at t = 0.25 gives r × (1 + 1.8 × 0.5) = 1.9r; drops have grow 0
            // and keep their radius.
            out[o + 6] = r[i] * (1f + grow[i] * (float) Math.sqrt(t));
            // Drops stay opaque until t ≈ 0.83, then fade linearly (t = 0.9 gives 0.6); mist peaks
            // at 0.7 near t = 0.36 and is at zero from t ≈ 0.71 on.
            out[o + 7] = type[i] == DROP
                    ? Math.min(1f, (1f - t) * 6f)             // opaca, some no fim da vida
                    : (float) Math.sin(Math.PI * Math.min(t * 1.4f, 1f)) * 0.7f; // nevoa sobe e some
            out[o + 8] = type[i];
        }
        publishedAt = now;
        published = out;
    }

    /** Draws the published particles over the finished frame; on any failure
     *  the effect turns itself off for good. */
    public static void afterFrame() {
        // Set by a draw failure or a failed shader build, and never cleared.
        if (broken) return;
        // Reads the volatile reference once, so the whole draw uses one consistent snapshot.
        float[] snap = published;
        if (snap.length == 0) return;
        // Catches any Throwable, including the IllegalStateException draw raises for a GL error.
        try { draw(snap); } catch (Throwable t) {
            broken = true; // só este efeito se desliga
            SyleVex.log("particulas dos respingos desligadas: " + t);
        }
    }

    // ---- draw ----

    static final String VERT =
            "#version 330\n"
                    + "layout(location = 0) in vec4 aPos;   // cena xyz, raio\n"
                    + "layout(location = 1) in vec4 aVel;   // velocidade na cena (por s), alfa\n"
                    + "layout(location = 2) in float aType; // 0 = gota, 1 = nevoa\n"
                    + "uniform mat4 uViewProj;\n"
                    + "uniform vec3 uEye;\n"
                    + "out vec2 vQuad;\n"
                    + "out float vAlpha;\n"
                    + "out float vDist;\n"
                    + "out float vSize;\n"
                    + "flat out int vType;\n"
                    + "const vec2 CORNERS[6] = vec2[6](vec2(-1.0, -1.0), vec2(1.0, -1.0), vec2(1.0, 1.0), vec2(-1.0,"
                    + " -1.0), vec2(1.0, 1.0), vec2(-1.0, 1.0));\n"
                    + "void main() {\n"
                    + "  vec2 c = CORNERS[gl_VertexID];\n"
                    + "  vec3 fwd = normalize(aPos.xyz - uEye);\n"
                    + "  vec3 right = normalize(cross(fwd, vec3(0.0, 1.0, 0.0)) + vec3(1.0e-4, 0.0, 0.0));\n"
                    + "  vec3 up = cross(right, fwd);\n"
                    + "  vType = int(aType + 0.5);\n"
                    + "  vec3 ax = up, ay = right;\n"
                    + "  float len = aPos.w;\n"
                    + "  if (vType == 0) {\n"
                    + "    // gota: esticada na direcao em que anda (rastro de ~1/60 s), no plano do cartao\n"
                    + "    vec3 v = aVel.xyz - fwd * dot(aVel.xyz, fwd);\n"
                    + "    float vl = length(v);\n"
                    + "    if (vl > 1.0e-3) { ax = v / vl; ay = normalize(cross(fwd, ax)); }\n"
                    + "    len = aPos.w + min(vl * 0.018, aPos.w * 7.0);\n"
                    + "  }\n"
                    + "  vec3 p = aPos.xyz + ax * c.y * len + ay * c.x * aPos.w;\n"
                    + "  vQuad = vec2(c.x, c.y);\n"
                    + "  vAlpha = aVel.w;\n"
                    + "  vDist = length(p - uEye);\n"
                    + "  vSize = aPos.w;\n"
                    + "  gl_Position = uViewProj * vec4(p, 1.0);\n"
                    + "}\n";

    /**
     * Scene distance is rebuilt from the depth texture through the inverse view-projection, and
     * particles fade out within max(3 × size, 0.04) in front of geometry: size 0.01 sitting 0.02
     * in front gives soft 0.5. Mist is a Gaussian blob mixing the background toward a pale tint.
     * Drops sample the copied frame at a small offset like a lens, add a rim and a highlight, and
     * fade out completely by 70 units of distance.
     */
    static final String FRAG =
            "#version 330\n"
                    + "in vec2 vQuad;\n"
                    + "in float vAlpha;\n"
                    + "in float vDist;\n"
                    + "in float vSize;\n"
                    + "flat in int vType;\n"
                    + "out vec4 fragColor;\n"
                    + "uniform sampler2D uScene;\n"
                    + "uniform sampler2D uDepth;\n"
                    + "uniform mat4 uInvViewProj;\n"
                    + "uniform vec3 uEye;\n"
                    + "uniform vec4 uScreen; // origem e tamanho da area do quadro na janela\n"
                    + "uniform vec3 uSunDir;\n"
                    + "uniform float uLight;\n"
                    + "void main() {\n"
                    + "  vec2 uv = (gl_FragCoord.xy - uScreen.xy) / uScreen.zw;\n"
                    + "  float d = texture(uDepth, uv).r;\n"
                    + "  float sceneDist = 1.0e6;\n"
                    + "  if (d < 1.0) {\n"
                    + "    vec4 sp = uInvViewProj * vec4(uv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);\n"
                    + "    sceneDist = distance(sp.xyz / sp.w, uEye);\n"
                    + "  }\n"
                    + "  float soft = clamp((sceneDist - vDist) / max(vSize * 3.0, 0.04), 0.0, 1.0);\n"
                    + "  if (soft <= 0.0) discard;\n"
                    + "  float r = length(vQuad);\n"
                    + "  if (vType == 1) {\n"
                    + "    // nevoa: bolinha macia clara\n"
                    + "    float a = exp(-r * r * 3.0) * vAlpha * 0.35 * soft;\n"
                    + "    if (a < 0.003) discard;\n"
                    + "    vec3 bg = texture(uScene, uv).rgb;\n"
                    + "    fragColor = vec4(mix(bg, vec3(0.92, 0.95, 0.97) * uLight, 0.6), a);\n"
                    + "    return;\n"
                    + "  }\n"
                    + "  if (r > 1.0) discard;\n"
                    + "  // gota: lente (refrata o que esta atras), borda clara, brilho em cima\n"
                    + "  vec3 n = vec3(vQuad, sqrt(max(1.0 - r * r, 0.0)));\n"
                    + "  vec2 off = vQuad * 0.006 / max(vDist * 0.15, 1.0);\n"
                    + "  vec3 bg = texture(uScene, clamp(uv - off, vec2(0.001), vec2(0.999))).rgb;\n"
                    + "  float rim = pow(r, 3.0);\n"
                    + "  float hl = pow(max(dot(n, normalize(vec3(-0.35, 0.55, 0.75))), 0.0), 24.0);\n"
                    + "  vec3 col = bg * 1.08 + vec3(0.55, 0.6, 0.62) * uLight * rim * 0.6 + vec3(1.0) * uLight * hl * "
                    + "0.9;\n"
                    + "  float a = smoothstep(1.0, 0.75, r) * vAlpha * soft * (0.55 + 0.45 * rim) * clamp(1.0 - vDist "
                    + "/ 70.0, 0.0, 1.0);\n"
                    + "  fragColor = vec4(col, clamp(a + hl * 0.3, 0.0, 1.0));\n"
                    + "}\n";

    /**
     * Zero until build succeeds; draw calls build while it is still zero.
     */
    private static int program;
    private static int vao;
    private static int vbo;
    /**
     * Vertex buffer capacity in particles; zero means no storage has been allocated yet.
     */
    private static int capacity;
    /**
     * Texture holding the copy of the frame; texW and texH track its allocated size so storage is
     * reallocated only on resize.
     */
    private static int tex;
    private static int texW;
    private static int texH;
    private static int locViewProj;
    private static int locEye;
    private static int locScene;
    private static int locDepth;
    private static int locInv;
    private static int locScreen;
    private static int locSun;
    private static int locLight;
    /**
     * Volatile because afterFrame reads it and draw or build set it.
     */
    private static volatile boolean broken;
    /**
     * Native buffer allocated once at full MAX × STRIDE capacity and reused every frame.
     */
    private static FloatBuffer buf;

    /**
     * Reflective handles into the renderer, filled by reflect on the first draw.
     */
    private static Field fFrame;
    private static Field fIrisDrawn;
    private static Field fTargets;
    private static Field fDepth;
    private static Field fVp;
    private static Field fInv;
    private static Field fPlainVp;
    private static Field fFboHandle;
    private static Field fViewport;
    private static Field fScene;
    private static Field fEyeX;
    private static Field fEyeY;
    private static Field fEyeZ;
    /**
     * Reused each frame to avoid allocating matrices.
     */
    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f inv = new Matrix4f();

    /**
     * Any missing field throws, except plainViewProjection, which is optional; the exception
     * reaches afterFrame and turns the effect off.
     */
    static void reflect() throws Exception {
        Class wr = Class.forName("viewpoint.render.WorldRenderer");
        // frame, irisDrawn and targets are read with a null receiver in draw, so they are static
        // fields of that class.
        fFrame = IrisWater.field(wr, "frame");
        fIrisDrawn = IrisWater.field(wr, "irisDrawn");
        fTargets = IrisWater.field(wr, "targets");
        fDepth = IrisWater.field(Class.forName("viewpoint.render.Targets"), "depth");
        Class fc = Class.forName("viewpoint.render.FrameContext");
        fVp = IrisWater.field(fc, "viewProjection");
        fInv = IrisWater.field(fc, "invViewProjection");
        try { fPlainVp = IrisWater.field(fc, "plainViewProjection"); } catch (Exception e) { fPlainVp = null; }
        fFboHandle = IrisWater.field(fc, "outputDrawFbo");
        fViewport = IrisWater.field(fc, "viewport");
        fScene = IrisWater.field(fc, "scene");
        fEyeX = IrisWater.field(fc, "eyeX");
        fEyeY = IrisWater.field(fc, "eyeY");
        fEyeZ = IrisWater.field(fc, "eyeZ");
    }

    static void draw(float[] snap) throws Exception {
        // Lazy lookup: runs once unless it fails.
        if (fFrame == null) reflect();
        Object frame = fFrame.get(null);
        // No frame yet is not an error; the effect just skips this call.
        if (frame == null) return;
        int targetFbo = fFboHandle.getInt(frame);
        // The frame may cover only part of the window: everything below stays
        // inside its viewport.
        int[] vp = (int[]) fViewport.get(frame);
        // vp holds x, y, width and height of the frame's area in the window.
        int width = vp[2], height = vp[3];
        if (width <= 0 || height <= 0) return;
        float EX = fEyeX.getFloat(frame), EY = fEyeY.getFloat(frame), EZ = fEyeZ.getFloat(frame);
        int depth;
        if (fIrisDrawn.getBoolean(null)) { // cena desenhada pelo Iris
            int[] d = new int[1];
            // The helper fills both matrices and the depth texture handle in d[0]; false means
            // nothing can be drawn this time.
            if (!IrisWater.irisMatrices(frame, viewProj, inv, d)) return;
            depth = d[0];
        } else {
            Object tg = fTargets.get(null);
            if (tg == null) return;
            depth = fDepth.getInt(tg);
            // plainViewProjection when available, otherwise viewProjection.
            viewProj.set((Matrix4f) (fPlainVp != null ? fPlainVp.get(frame) : fVp.get(frame)));
            inv.set((Matrix4f) fInv.get(frame));
        }
        // Without a depth texture the fragment shader could not hide or soften particles, so
        // nothing is drawn.
        if (depth == 0) return;
        if (program == 0 && !build()) return;
        double[] C = Ripples.camera();
        if (C == null) return;

        // Clipped to MAX so the upload fits buf.
        int n = Math.min(MAX, snap.length / STRIDE);
        // Seconds since the snapshot, capped at 0.1 s; after 16 ms a drop moves v × 0.016 and
        // falls a further 0.5 × 3.8 × 0.016² ≈ 0.0005.
        float futuro = Math.min(0.1f, (System.nanoTime() - publishedAt) * 1e-9f);
        if (buf == null) buf = MemoryUtil.memAllocFloat(MAX * STRIDE);
        buf.clear();
        for (int i = 0; i < n; i++) { // extrapola do instante do tick até agora
            int o = i * STRIDE;
            float g = snap[o + 8] < 0.5f ? GRAVITY : 0.304f;
            float cx = snap[o] + snap[o + 3] * futuro;
            float cy = snap[o + 1] + snap[o + 4] * futuro;
            float cz = snap[o + 2] + snap[o + 5] * futuro - 0.5f * g * futuro * futuro;
            float cvz = snap[o + 5] - g * futuro;
            // Simulation axes map to scene axes as x → C0 − x, height → (z − C2) × STOREY, y → C1
            // − y; velocity gets the same signs and scale without the offset, while radius and
            // alpha pass through unchanged.
            buf.put((float) (C[0] - cx)).put((float) ((cz - C[2]) * STOREY)).put((float) (C[1] - cy)).put(snap[o + 6]);
            buf.put(-snap[o + 3]).put(cvz * STOREY).put(-snap[o + 4]).put(snap[o + 7]);
            buf.put(snap[o + 8]);
        }
        // flip sets the limit to n × STRIDE floats, so glBufferSubData uploads only the live
        // particles.
        buf.flip();
        SceneData sc = (SceneData) fScene.get(frame);

        // Everything changed below is saved first and put back in the finally block.
        int prog = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int vaoAntes = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int vboAntes = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int readAntes = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int drawAntes = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean testaProf = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean testaMistura = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean testaCorte = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean recorteAtivo = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean estencilAtivo = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean mascaraProf = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int misturaOrigemCor = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int misturaDestinoCor = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int misturaOrigemAlfa = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int misturaDestinoAlfa = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int equacaoCor = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int equacaoAlfa = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        // Guarda as texturas das unidades 0 e 1, trocadas abaixo.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int texDepthAntes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int texAntes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            // Clears earlier errors so the check after the draw reports only this effect's calls.
            GL11.glGetError(); // descarta erros anteriores

            // copia o quadro já desenhado, usado pelo shader como fundo refratado
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targetFbo); // lê do alvo do quadro
            // Unit 0 is active here, so the frame copy lands on the unit that uScene reads.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // Texture storage is reallocated only when the viewport size changes.
            if (texW != width || texH != height) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                texW = width;
                texH = height;
            }
            // Copies the frame's viewport area to the texture origin, which is why the shader
            // subtracts uScreen.xy before dividing by its size.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    vp[0], vp[1], width, height);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            // The depth texture goes on unit 1, matching the uDepth value set below.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
            GL11.glViewport(vp[0], vp[1], width, height);
            // Particles are blended over the image without depth testing or writing; hiding behind
            // geometry is done in the shader from the depth texture.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // The color is alpha-blended while the target's alpha is left as it was.
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ZERO, GL11.GL_ONE); // não altera o alfa do alvo

            GL20.glUseProgram(program);
            // Temporary native buffer for the two matrices, freed even if an upload throws.
            FloatBuffer mat = MemoryUtil.memAllocFloat(16);
            try {
                GL20.glUniformMatrix4fv(locViewProj, false, viewProj.get(mat));
                mat.clear();
                GL20.glUniformMatrix4fv(locInv, false, inv.get(mat));
            } finally {
                MemoryUtil.memFree(mat);
            }
            GL20.glUniform3f(locEye, EX, EY, EZ);
            GL20.glUniform1i(locScene, 0);
            GL20.glUniform1i(locDepth, 1);
            GL20.glUniform4f(locScreen, vp[0], vp[1], width, height);
            if (sc != null) {
                GL20.glUniform3f(locSun, sc.sunX, sc.sunY, sc.sunZ);
                // Light level is the fog color's average times 1.6, clamped to 0.12..1: an average
                // of 0.5 gives 0.8, the same as the value used without scene data.
                float nivel = (sc.fogR + sc.fogG + sc.fogB) / 3f;
                GL20.glUniform1f(locLight, Math.max(0.12f, Math.min(1f, nivel * 1.6f)));
            } else
                GL20.glUniform1f(locLight, 0.8f);

            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Storage is allocated once at full capacity; later frames only overwrite its start.
            if (capacity < MAX) {
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, MAX * STRIDE * 4L, GL15.GL_STREAM_DRAW);
                capacity = MAX;
            }
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, buf);
            // Six vertices per instance for n instances; the attributes advance once per instance
            // because of the divisors set in build.
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, VERT_COUNT, n);
            int verr = GL11.glGetError();
            // A GL error becomes an exception, which afterFrame turns into disabling the effect.
            if (verr != 0) throw new IllegalStateException("GL erro " + verr);
            SyleVex.once("respingos em particulas");
        } finally {
            // Runs on success and on failure, so the host renderer's state comes back either way.
            GL30.glBindVertexArray(vaoAntes);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboAntes);
            GL20.glUseProgram(prog);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texDepthAntes);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texAntes);
            GL13.glActiveTexture(activeTexture);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readAntes);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawAntes);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GL20.glBlendEquationSeparate(equacaoCor, equacaoAlfa);
            GL14.glBlendFuncSeparate(misturaOrigemCor, misturaDestinoCor, misturaOrigemAlfa, misturaDestinoAlfa);
            if (testaMistura) {
                GL11.glEnable(GL11.GL_BLEND);
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }
            // These are only re-enabled; the try block disabled them, so a switch that was off
            // already matches.
            if (testaProf) GL11.glEnable(GL11.GL_DEPTH_TEST);
            if (testaCorte) GL11.glEnable(GL11.GL_CULL_FACE);
            if (recorteAtivo) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            if (estencilAtivo) GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(mascaraProf);
        }

    }

    /**
     * Must match the six entries of CORNERS in the vertex shader.
     */
    private static final int VERT_COUNT = 6;

    /**
     * Shaders come from Lens.shader, where 0 means failure. They are deleted right after linking
     * because the program keeps them. Any failure sets broken so no further build is tried.
     */
    static boolean build() {
        int v = Lens.shader(GL20.GL_VERTEX_SHADER, VERT);
        int f = Lens.shader(GL20.GL_FRAGMENT_SHADER, FRAG);
        if (v == 0 || f == 0) {
            broken = true;
            return false;
        }
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, v);
        GL20.glAttachShader(p, f);
        GL20.glLinkProgram(p);
        GL20.glDeleteShader(v);
        GL20.glDeleteShader(f);
        // A link failure logs the program info log before giving up.
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == 0) {
            SyleVex.log("particulas: " + GL20.glGetProgramInfoLog(p));
            GL20.glDeleteProgram(p);
            broken = true;
            return false;
        }
        locViewProj = GL20.glGetUniformLocation(p, "uViewProj");
        locEye = GL20.glGetUniformLocation(p, "uEye");
        locScene = GL20.glGetUniformLocation(p, "uScene");
        locDepth = GL20.glGetUniformLocation(p, "uDepth");
        locInv = GL20.glGetUniformLocation(p, "uInvViewProj");
        locScreen = GL20.glGetUniformLocation(p, "uScreen");
        locSun = GL20.glGetUniformLocation(p, "uSunDir");
        locLight = GL20.glGetUniformLocation(p, "uLight");

        int vaoAntes = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int vboAntes = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // 36 bytes per particle: attribute 0 is position and radius at offset 0, attribute 1
        // velocity and alpha at 16, and attribute 2 the type at 32.
        int stride = STRIDE * 4;
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 4, GL11.GL_FLOAT, false, stride, 0L);
        // A divisor of 1 makes the attribute advance per instance instead of per vertex.
        GL33.glVertexAttribDivisor(0, 1);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 16L);
        GL33.glVertexAttribDivisor(1, 1);
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, stride, 32L);
        GL33.glVertexAttribDivisor(2, 1);
        // Restores the caller's bindings, the array before the buffer, since build runs in the
        // middle of the host's frame.
        GL30.glBindVertexArray(vaoAntes);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboAntes);

        // Read from whichever unit is active; storage is allocated later in draw.
        int texAntes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texAntes);
        // Set only after everything above succeeds, so draw keeps calling build while program is
        // still zero.
        program = p;
        return true;
    }
}

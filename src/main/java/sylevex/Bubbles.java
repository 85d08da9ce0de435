/*
 * Bubbles are kept in fixed-size parallel arrays of at most MAX entries. The player's breathing,
 * submerged zombies and submerged cars all add bubbles through spawn. Each tick moves the bubbles
 * up with a wobble. A bubble that reaches its own water line is turned into a Ripples impulse and
 * removed. The tick ends by publishing a fresh (x, y, z, radius) array, which bind later reads to
 * fill shader uniforms relative to the Ripples camera.
 */
package sylevex;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.Vector2;

/** 
 * Bolhas de ar debaixo d'água.
 * 
 * Sobem oscilando até a linha d'água e, ao atingi-la, geram uma ondulação.
 * */

public final class Bubbles {
    private Bubbles() {}

    static final int MAX = 64;

    /**
     * Only indices 0..count-1 are live; slots past count keep stale values that are overwritten on
     * the next spawn.
     */
    private static final float[] bubbleX = new float[MAX];
    private static final float[] bubbleY = new float[MAX];
    private static final float[] bubbleZ = new float[MAX];
    private static final float[] bubbleRadius = new float[MAX];
    private static final float[] bubbleLine = new float[MAX];
    private static final float[] bubblePhase = new float[MAX];
    private static final float[] bubbleSpeed = new float[MAX];
    private static int count;
    private static final Random random = new Random();
    private static long lastNanos;
    /**
     * playerTimer counts down to the next player burst, and clock drives the sine and cosine
     * wobble of every bubble.
     */
    private static float playerTimer;
    private static float clock;

    // Fator de escala da altura enviada ao shader
    static final float STOREY = 2.4494896f;

    /** Instantâneo (x, y, z, raio): array 4 em 4. */
    static volatile float[] published = new float[0];

    static void spawn(float x, float y, float z, float radius, float line) {
        // A bubble is dropped silently when the arrays are full or when it would start within 0.01
        // of its line. For example, z = 1.995 with line = 2.0 is rejected, because it would pop at
        // once.
        if (count >= MAX || z >= line - 0.01f)
        	return;
        int i = count++;
        bubbleX[i] = x;
        bubbleY[i] = y;
        bubbleZ[i] = z;
        bubbleRadius[i] = radius;
        bubbleLine[i] = line;
        // A random phase in [0, 6.283) keeps neighbouring bubbles from wobbling in step.
        bubblePhase[i] = random.nextFloat() * 6.283f;
        // Bolha maior sobe um pouco mais rápida
        bubbleSpeed[i] = 0.16f + radius * 3.0f + random.nextFloat() * 0.06f;
    }

    /**
     * Emite bolhas do jogador submerso, faz as bolhas subirem e publica o instantâneo.
     * @param cell
     * @param player
     */
    static void tick(IsoCell cell, IsoPlayer player) {
        long now = System.nanoTime();
        // The first call gives dt = 0, and later gaps are clamped to 0.1 s so a stall cannot throw
        // bubbles far past their line.
        float dt = lastNanos == 0L ? 0.0f : Math.min(0.1f, (now - lastNanos) * 1.0e-9f);
        lastNanos = now;
        clock += dt;
        boolean driving = player.getVehicle() != null;
        // No carro, o estado submerso vem de Cars
        boolean underwater = driving ? Cars.playerUnder > 0.5f
                : player.getVariableFloat("PoolPitUnder", 0.0f) > 0.5f;
        // Sem ar, não emite
        float air = player.getVariableFloat("PoolPitAir", 1.0f);
        // Outside this branch the timer is reset to 0.3, so the first burst comes about 0.3 s
        // after the player goes under.
        if (underwater && air > 0.01f) {
            playerTimer -= dt;
            if (playerTimer <= 0.0f) {
                float eyeZ = driving ? Cars.playerEyeZ
                		: player.getVariableFloat("PoolPitEyeZ", player.getZ() + 0.6f);
                // columnOut is one shared array reused on every call, so surface may be that same
                // array and is read at once.
                float[] surface = Lakes.column(cell, player.getX(), player.getY(),
                		player.getZ(), columnOut);
                float line = surface != null
                        ? surface[0] - surface[2]
                        : (driving ? Cars.playerWaterLine : eyeZ + 1.0f);
                Vector2 forward = player.getForwardDirection();
                float mouthX = player.getX() + forward.x * 0.30f;
                float mouthY = player.getY() + forward.y * 0.30f;
                // Escala do raio
                float tuning = Tune.get(18);
                // Quantidade por emissão, escalada
                int bursts = Math.round((5 + random.nextInt(8)) * Tune.get(21));
                // The burst holds 5 to 12 bubbles times the tuning factor, rounded. For example, 8
                // with a factor of 1.0 gives 8, and 8 with 0.5 gives 4.
                for (int i = 0; i < bursts; i++) {
                    // One bubble in five is large (0.012 to 0.024); the rest are 0.004 to 0.011
                    // before tuning.
                    float radius = random.nextFloat() < 0.2f
                    		? 0.012f + random.nextFloat() * 0.012f
                            : 0.004f + random.nextFloat() * 0.007f;
                    spawn(mouthX + (random.nextFloat() - 0.5f) * 0.10f,
                            mouthY + (random.nextFloat() - 0.5f) * 0.10f,
                            eyeZ - 0.02f - random.nextFloat() * 0.06f,
                            radius * tuning, line);
                }
                // Com pouco ar, solta bolhas com mais frequência
                playerTimer = air < 0.25f
                		? 0.4f + random.nextFloat() * 0.4f
                        : 1.1f + random.nextFloat() * 1.1f;
            }
        } else {
            playerTimer = 0.3f;
        }
        // Sobe oscilando; ao chegar na linha d'água vira ondulação
        for (int i = 0; i < count; ) {
            bubbleZ[i] += bubbleSpeed[i] * dt;
            bubbleX[i] += (float) Math.sin(clock * 4.0f + bubblePhase[i]) * 0.06f * dt;
            bubbleY[i] += (float) Math.cos(clock * 3.3f + bubblePhase[i]) * 0.06f * dt;
            // The impulse strength grows with size: a radius of 0.01 gives 0.04 + 0.03 = 0.07.
            // Removal copies the last bubble into slot i and does not advance i, so the moved
            // bubble is still updated in this same pass.
            if (bubbleZ[i] >= bubbleLine[i]) {
                Ripples.impulse(bubbleX[i], bubbleY[i], 0.04f + bubbleRadius[i] * 3.0f);
                count--;
                bubbleX[i] = bubbleX[count];
                bubbleY[i] = bubbleY[count];
                bubbleZ[i] = bubbleZ[count];
                bubbleRadius[i] = bubbleRadius[count];
                bubbleLine[i] = bubbleLine[count];
                bubblePhase[i] = bubblePhase[count];
                bubbleSpeed[i] = bubbleSpeed[count];
                continue;
            }
            i++;
        }
        // A new array is built each tick, so a thread still holding the previous snapshot never
        // sees it change.
        float[] out = new float[count * 4];
        for (int i = 0; i < count; i++) {
            out[i * 4] = bubbleX[i];
            out[i * 4 + 1] = bubbleY[i];
            out[i * 4 + 2] = bubbleZ[i];
            out[i * 4 + 3] = bubbleRadius[i];
        }
        published = out;
        Particles.tick();
    }
    
    static void splash(float x, float y, float z, float strength) {
    	Particles.splash(x, y, z, strength);
    }

    /** Zumbi submerso: de vez em quando solta algumas bolhas. */
    static void zombie(float x, float y, float z, float line) {
        // On average about one call in 125 (0.8%) produces bubbles.
        if (random.nextFloat() > 0.008f)
        	return;
        // The mouth is capped 0.05 below the line, and the extra random offset is at most 0.04, so
        // spawn's 0.01 margin never rejects these bubbles.
        float mouthZ = Math.min(z + 0.62f, line - 0.05f);
        int burst = 1 + random.nextInt(3);
        for (int i = 0; i < burst; i++)
        	spawn(x + (random.nextFloat() - 0.5f) * 0.10f,
                    y + (random.nextFloat() - 0.5f) * 0.10f,
                    mouthZ - random.nextFloat() * 0.04f,
                    (0.004f + random.nextFloat() * 0.008f) * Tune.get(18),
                    line);
    }

    /** Carro submerso: acumula taxa * dt por veículo e solta uma bolha
     *  a cada unidade acumulada.
     * */
    static void car(Object key, float x, float y, float waterZ, float depth,
            float surface, float rate, float dt) {
        if (rate <= 0.0f)
        	return;
        // Each key gets its own one-element accumulator. The weak-keyed map lets an entry go once
        // the key is no longer referenced elsewhere.
        float[] accumulator = carAcc.computeIfAbsent(key, k -> new float[1]);
        accumulator[0] += rate * dt * Tune.get(21);
        float tuning = Tune.get(18);
        // Only whole units spawn bubbles. For example, rate 3 with dt 0.5 and a factor of 1 adds
        // 1.5, which gives one bubble and carries 0.5 to the next call.
        while (accumulator[0] >= 1.0f) {
            accumulator[0] -= 1.0f;
            // The later min with surface - 0.03 keeps the start height below spawn's rejection
            // margin.
            float bubbleZ = waterZ + random.nextFloat() * depth;
            spawn(x + (random.nextFloat() - 0.5f) * 1.8f,
                    y + (random.nextFloat() - 0.5f) * 1.8f,
                    Math.min(bubbleZ, surface - 0.03f),
                    (0.008f + random.nextFloat() * 0.022f) * tuning,
                    surface);
        }
    }

    private static final float[] columnOut = new float[3];
    private static final Map<Object, float[]> carAcc = Collections.synchronizedMap(new WeakHashMap<>());

    /** Descarta as posições de uniform em cache. */
    static void forgetLocs() {
    	locs.clear();
    }

    /**
     * Uniform locations are cached per program id until forgetLocs clears them.
     */
    private static final Map<Integer, int[]> locs = new ConcurrentHashMap<>();
    private static FloatBuffer buffer;
    /**
     * Once set, broken makes every later bind return at once.
     */
    private static volatile boolean broken;

    /**
     * Envia as bolhas ao programa como uniforms (posição relativa à câmera e raio).
     * Em caso de erro, desliga as bolhas.
     * @param program
     */
    static void bind(int program) {
        if (broken)
        	return;
        int[] location = locs.computeIfAbsent(program, id -> new int[] {
                GL20.glGetUniformLocation(id, "uPoolBubbles"),
                GL20.glGetUniformLocation(id, "uPoolBubbleCount") });
        // If the shader lacks either uniform, nothing is sent, not even the count.
        if (location[0] < 0 || location[1] < 0)
        	return;
        try {
            float[] out = published;
            double[] camera = Ripples.camera();
            // Without a camera, emit is 0 and the count uniform is still written as 0, so the
            // shader gets no bubbles.
            int emit = camera == null ? 0 : Math.min(MAX, out.length / 4);
            if (emit > 0) {
                if (buffer == null)
                	buffer = MemoryUtil.memAllocFloat(MAX * 4);
                buffer.clear();
                // Por bolha: dx da câmera, altura escalada, dy da câmera, raio
                double eyeTile = camera[2];
                for (int i = 0; i < emit; i++) {
                    // The horizontal offsets are camera minus bubble. The height is the difference
                    // from camera[2] scaled by STOREY, so a bubble one unit above that height
                    // sends about 2.449.
                    buffer.put((float) (camera[0] - out[i * 4]));
                    buffer.put((float) ((out[i * 4 + 2] - eyeTile) * STOREY));
                    buffer.put((float) (camera[1] - out[i * 4 + 1]));
                    buffer.put(out[i * 4 + 3]);
                }
                buffer.flip();
                // Only emit vec4 values reach the shader, because the buffer was flipped after the
                // last put.
                GL20.glUniform4fv(location[0], buffer);
            }
            GL20.glUniform1i(location[1], emit);
            if (emit > 0)
            	SyleVex.once("bolhas debaixo d'agua (post.frag)");
        } catch (Throwable e) {
            // Any failure here, including a GL error raised as an exception, switches bubbles off
            // for the rest of the run.
            broken = true;
            SyleVex.log("bolhas desligadas: " + e);
        }
    }
}

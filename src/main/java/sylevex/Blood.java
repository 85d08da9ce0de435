package sylevex;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import zombie.iso.IsoWaterFlow;
import zombie.iso.WaterFlowObject;

/** 
 * Simulação bidimensional de difusão de sangue na água, numa grade N x N
 * de células com CELL tiles de lado.
 * 
 * DIFUSÃO POR TIPO DE SUPERFÍCIE:
 *   tipo 1 -> 0.20   |   tipo 2 -> 0.30   |   tipo 3 -> 0.15   |   acima de 3 -> 0.22
 * */

public final class Blood {
    private Blood() {}

    /**
     * Grid side in cells; every layer is an N*N row-major array indexed y * N + x.
     */
    static final int N = 128;
    /**
     * Cell side in tiles, so the 128-cell grid spans 64 tiles.
     */
    static final float CELL = 0.5f;
    /**
     * Texture unit the blood texture is bound to; bind restores the previously active unit
     * afterwards.
     */
    static final int UNIT = 58;

    /**
     * Per-cell cap on amount; put drops any excess and step rescales heat and solid when amount
     * exceeds it.
     */
    static final float MAX = 3.0f;
    /**
     * Fixed simulation step in seconds; tick runs at most one step per STEP of accumulated time.
     */
    static final float STEP = 0.1f;
    static final float SIGMA0 = 0.06f;
    static final float SIGMA_MAX = 0.7f;
    static final float GROW = 0.035f;
    static final float SINK = 0.012f;

    /**
     * Heat and solid are stored premultiplied by amount, so heat / amount and solid / amount give
     * per-unit values.
     */
    private static float[] amount = new float[N * N];
    private static float[] amountHeat = new float[N * N];
    private static float[] amountSolid = new float[N * N];
    private static float[] nextAmount = new float[N * N];
    private static float[] nextAmountHeat = new float[N * N];
    private static float[] nextAmountSolid = new float[N * N];
    /** 
     * Tipo de superfície de cada célula (WaterMap.kindAt); abaixo de 0.5 é seco.
     * */
    private static final float[] kind = new float[N * N];

    /**
     * MIN_VALUE marks that no origin exists yet; add ignores drops and recenter only initialises
     * until the first recenter.
     */
    private static int originX = Integer.MIN_VALUE;
    private static int originY;
    private static long lastNanos;
    private static float accumulator;
    private static boolean anyWater;

    /** 
     * Instantâneo para a thread de render, 4 floats por célula:
     * quantidade, heat, solid e a altura da água da célula.
     * */
    static volatile float[] published;
    static volatile int pubX;
    static volatile int pubY;
    static volatile int version;
    private static int texture;
    private static int uploaded = -1;
    private static FloatBuffer buffer;

    // Gotas aguardando para aparecer aos poucos na água
    /** 
     * [x, y, z, concentração, tempo] 
     * */
    private static final ArrayList<float[]> pending = new ArrayList<>();
    static final float APPEAR_DELAY = 0.12f;
    static final float APPEAR_TIME = 0.7f;

    /**
     * Drops are queued and appear gradually via release; once 256 are pending, new drops are
     * deposited at once instead.
     */
    static void add(float x, float y, float z, float concentration) {
        // Sem origem da grade ainda, descarta
        if (originX == Integer.MIN_VALUE || concentration <= 0.0f)
        	return;
        if (pending.size() < 256) {
            pending.add(new float[] { x, y, z, concentration, 0.0f });
        } else {
            deposit(x, y, z, concentration);
        }
    }

    /**
     * Smoothstep clamped to [0, 1]: 0 maps to 0, 0.5 to 0.5, 1 to 1, with zero slope at both ends.
     */
    static float ease(float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        return t * t * (3.0f - 2.0f * t);
    }

    // Avança o tempo das gotas pendentes e deposita a parte que apareceu
    // nesse intervalo
    private static void release(float dt) {
        // Iterates backwards so pending.remove(index) does not skip the next drop.
        for (int index = pending.size() - 1; index >= 0; index--) {
            float[] drop = pending.get(index);
            float before = drop[4];
            drop[4] = before + dt;
            // The share is the difference of eased progress over this interval, so the shares sum
            // to the full concentration: ease goes from 0 at t = 0.12 to 1 at t = 0.82.
            float share = ease((drop[4] - APPEAR_DELAY) / APPEAR_TIME)
                    - ease((before - APPEAR_DELAY) / APPEAR_TIME);
            if (share > 0.0f)
            	deposit(drop[0], drop[1], drop[2], drop[3] * share);
            // 0.82 is APPEAR_DELAY + APPEAR_TIME, the moment the full concentration has been
            // released.
            if (drop[4] >= APPEAR_DELAY + APPEAR_TIME)
            	pending.remove(index);
        }
    }

    // Espalha a concentração num kernel 3x3 em volta da célula, com sigma
    // inicial SIGMA0 (ganha viscosidade depois, ver step)
    private static void deposit(float x, float y, float z, float concentration) {
        if (concentration <= 0.0f)
        	return;
        int cx = (int) Math.floor(x / CELL) - originX;
        int cy = (int) Math.floor(y / CELL) - originY;
        // The whole 3x3 kernel must fit inside the grid, so drops on the outer row or column are
        // discarded.
        if (cx < 1 || cy < 1 || cx >= N - 1 || cy >= N - 1)
        	return;
        // Weights 0.44 + 4*0.10 + 4*0.04 sum to 1.0, so no concentration is lost before clamping
        // to MAX.
        put(cy * N + cx, z, concentration * 0.44f);
        put(cy * N + (cx - 1), z, concentration * 0.10f);
        put(cy * N + (cx + 1), z, concentration * 0.10f);
        put((cy - 1) * N + cx, z, concentration * 0.10f);
        put((cy + 1) * N + cx, z, concentration * 0.10f);
        put((cy - 1) * N + (cx - 1), z, concentration * 0.04f);
        put((cy - 1) * N + (cx + 1), z, concentration * 0.04f);
        put((cy + 1) * N + (cx - 1), z, concentration * 0.04f);
        put((cy + 1) * N + (cx + 1), z, concentration * 0.04f);
        anyWater = true;
    }

    /**
     * Only the part that fits under MAX is added; heat and solid receive the same fraction so
     * their ratios stay consistent.
     */
    private static void put(int index, float heat, float delta) {
        float room = MAX - amount[index];
        if (room <= 0.0f)
        	return;
        float take = Math.min(delta, room);
        amount[index] += take;
        amountHeat[index] += take * heat;
        amountSolid[index] += take * SIGMA0;
    }

    /** Avança a simulação (~10 Hz) e renova o instantâneo. */
    static void tick(float cameraX, float cameraY) {
        recenter(cameraX, cameraY);
        long now = System.nanoTime();
        // The first call yields dt 0, and long pauses are capped at 0.5 s so one step never
        // absorbs a big time gap.
        float dt = lastNanos == 0L
        		? 0.0f
        		: Math.min(0.5f, (now - lastNanos) * 1.0e-9f);
        lastNanos = now;
        accumulator += dt;
        if (accumulator < STEP)
        	return;
        // Pending drops receive the whole accumulated time, which can exceed STEP.
        if (!pending.isEmpty())
        	release(accumulator);
        accumulator = 0.0f;
        // With an empty field the step is skipped, so published keeps its last snapshot.
        if (!anyWater)
        	return;
        step();
    }

    // A janela não anda suavemente com a câmera: progride de 16 em 16
    // células (8 tiles) e, ao recentrar, transfere o campo com borda zerada
    static void recenter(float cameraX, float cameraY) {
        // The origin is chosen so that the camera lies at grid cell (N/2, N/2).
        int nx = (int) Math.floor(cameraX / CELL) - N / 2;
        int ny = (int) Math.floor(cameraY / CELL) - N / 2;
        if (originX == Integer.MIN_VALUE) {
            originX = nx;
            originY = ny;
            return;
        }
        int dx = nx - originX;
        int dy = ny - originY;
        // The grid moves only after the camera drifts 16 or more cells on some axis, which avoids
        // reshifting every frame.
        if (Math.abs(dx) < 16 && Math.abs(dy) < 16)
        	return;
        amount = shifted(amount, dx, dy);
        amountHeat = shifted(amountHeat, dx, dy);
        amountSolid = shifted(amountSolid, dx, dy);
        originX = nx;
        originY = ny;
    }

    /**
     * Returns a new array with out[x, y] = source[x + dx, y + dy]; cells shifted in from outside
     * the old grid are zero.
     */
    private static float[] shifted(float[] source, int dx, int dy) {
        float[] out = new float[N * N];
        for (int y = 0; y < N; y++) {
        	int sy = y + dy;
            if (sy < 0 || sy >= N)
            	continue;
            for (int x = 0; x < N; x++) {
            	int sx = x + dx;
                if (sx < 0 || sx >= N)
                	continue;
                out[y * N + x] = source[sy * N + sx];
            }
        }
        return out;
    }

    /** 
     * Um passo de difusão, deriva e decaimento; depois publica o instantâneo.
     * Decaimento por tipo:
     *  (tipo 1 -> 0.1)  
     *  (tipo 2 -> 0.004)  
     *  (tipo 3 -> 0.45)  
     *  (acima de 3 -> 0.06)  
     * */
    static void step() {
        // Tipo de superfície de cada célula
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++)
                kind[y * N + x] = WaterMap.kindAt(
                        (originX + x + 0.5f) * CELL, (originY + y + 0.5f) * CELL);

        // Deriva pela corrente de água mais próxima do centro da grade
        float driftX = 0.0f;
        float driftY = 0.0f;
        WaterFlowObject flow = IsoWaterFlow.getNearest(
                (int) ((originX + N / 2) * CELL), (int) ((originY + N / 2) * CELL));
        if (flow != null && flow.speed > 0.02f) {
            // Converts the flow angle into the simulation's world angle; the modulo can be
            // negative, so the next line adds 360 in that case.
            double degrees = (360.0 - Math.toDegrees(flow.radians) - 45.0) % 360.0;
            double worldAngle = Math.toRadians(degrees < 0 ? degrees + 360.0 : degrees);
            driftX = (float) Math.sin(worldAngle) * flow.speed * 0.8f;
            driftY = (float) -Math.cos(worldAngle) * flow.speed * 0.8f;
        }
        // Convertida para células por passo
        float advectX = driftX * STEP / CELL;
        float advectY = driftY * STEP / CELL;

        boolean active = false;
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int index = y * N + x;
                float surface = kind[index];
                // Dry cells are cleared in all three layers, so blood never persists on land.
                if (surface < 0.5f) {
                    nextAmount[index] = 0.0f;
                    nextAmountHeat[index] = 0.0f;
                    nextAmountSolid[index] = 0.0f;
                    continue;
                }

                // Advecção só no tipo 3, e só quando há corrente
                boolean streams = surface > 2.5f && surface < 3.5f
                        && (advectX != 0.0f || advectY != 0.0f);

                float viscosity = surface > 1.5f && surface < 2.5f ? 0.30f
                		: surface > 3.5f ? 0.220f
                        : surface > 2.5f ? 0.15f
                        : 0.20f;
                // Per-step multiplier exp(-rate * STEP); for type 3, exp(-0.045) ≈ 0.956.
                float dropoff = (float) Math.exp(-(surface > 3.5f ? 0.060f
                		: surface > 2.5f ? 0.45f
                        : surface > 1.5f ? 0.004f : 0.1f) * STEP);

                float amt = diffuse(amount, index, x, y, streams, advectX, advectY, viscosity);
                float heat = diffuse(amountHeat, index, x, y, streams, advectX, advectY, viscosity);
                float solid = diffuse(amountSolid, index, x, y, streams, advectX, advectY, viscosity);

                amt *= dropoff;
                heat *= dropoff;
                solid *= dropoff;

                // Amounts below 0.002 are cut to zero so the field empties and anyWater can turn
                // false.
                if (amt < 0.002f) {
                    nextAmount[index] = 0.0f;
                    nextAmountHeat[index] = 0.0f;
                    nextAmountSolid[index] = 0.0f;
                    continue;
                }
                active = true;
                float stiffness = solid / amt;
                // Solid per unit amount rises toward SIGMA_MAX by at most 0.0035 per step.
                if (stiffness < SIGMA_MAX)
                	solid += amt * Math.min(SIGMA_MAX - stiffness, GROW * STEP);
                heat -= amt * SINK * STEP;
                // Limita a quantidade a MAX, escalando o resto junto
                if (amt > MAX) {
                    float scale = MAX / amt;
                    amt = MAX;
                    heat *= scale;
                    solid *= scale;
                }
                nextAmount[index] = amt;
                nextAmountHeat[index] = heat;
                nextAmountSolid[index] = solid;
            }
        }
        // Buffers are swapped rather than copied; the next step fully overwrites the old arrays.
        float[] swap = amount;
        amount = nextAmount;
        nextAmount = swap;
        swap = amountHeat;
        amountHeat = nextAmountHeat;
        nextAmountHeat = swap;
        swap = amountSolid;
        amountSolid = nextAmountSolid;
        nextAmountSolid = swap;
        anyWater = active;

        // Instantâneo para o render (allocação nova: o render pode ler esta ainda)
        // a = altura da água da célula
        float[] out = new float[N * N * 4];
        for (int i = 0; i < N * N; i++) {
            out[i * 4] = amount[i];
            out[i * 4 + 1] = amountHeat[i];
            out[i * 4 + 2] = amountSolid[i];
            if (amount[i] > 0.0f) {
            	int x = i % N;
            	int y = i / N;
                out[i * 4 + 3] = Relief.waterRaw(
                		(originX + x + 0.5) * CELL, (originY + y + 0.5) * CELL,
                        kind[i] > 1.5f && kind[i] < 2.5f);
            }
        }
        // published is written before pubX, pubY and version, so a reader can see the new array
        // alongside the old origin for a moment.
        published = out;
        pubX = originX;
        pubY = originY;
        version++;
    }

    // Difusão de 5 pontos, célula seca não transfere nem recebe
    private static float diffuse(float[] source, int index, int x, int y,
    		boolean streams, float advectX, float advectY, float k) {
        // With a current present, the centre value comes from a bilinear sample upstream by
        // (advectX, advectY) cells (semi-Lagrangian advection).
        float value = streams ? sample(source, x - advectX, y - advectY) : source[index];
        float sum = 0.0f;
        int neighbors = 0;
        if (x > 0 && kind[index - 1] > 0.5f) { sum += source[index - 1]; neighbors++; }
        if (x < N - 1 && kind[index + 1] > 0.5f) { sum += source[index + 1]; neighbors++; }
        if (y > 0 && kind[index - N] > 0.5f) { sum += source[index - N]; neighbors++; }
        if (y < N - 1 && kind[index + N] > 0.5f) { sum += source[index + N]; neighbors++; }
        	// Dividing by 4 keeps the weighted Laplacian stable for k up to 1; the highest k used
        	// here is 0.30.
        	return value + k * (sum - neighbors * source[index]) / 4.0f;
    }

    /** Amostra bilinear de uma camada; fora da grade devolve 0. */
    static float sample(float[] layer, float x, float y) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        // Requires x0 + 1 and y0 + 1 to be in range, so the last row and column also return 0.
        if (x0 < 0 || y0 < 0 || x0 >= N - 1 || y0 >= N - 1)
        	return 0.0f;
        float tx = x - x0;
        float ty = y - y0;
        float a = layer[y0 * N + x0];
        float b = layer[y0 * N + x0 + 1];
        float c = layer[(y0 + 1) * N + x0];
        float d = layer[(y0 + 1) * N + x0 + 1];
        return (a + (b - a) * tx) * (1.0f - ty) + (c + (d - c) * tx) * ty;
    }

    /**
     * Liga a textura do sangue na unidade UNIT, subindo o instantâneo
     * quando a versão muda. Devolve false se ainda não há instantâneo.
     * */
    static boolean bind() {
        // version is read before published: step writes them in the other order, so the array is
        // never older than the version recorded for it.
        int current = version;
        float[] out = published;
        if (out == null)
        	return false;
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, N, N, 0, GL11.GL_RGBA, GL11.GL_FLOAT,
                    (FloatBuffer) null);
            buffer = MemoryUtil.memAllocFloat(N * N * 4);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        }
        // Uploads only when step has published a newer version than the one already on the GPU.
        if (current != uploaded) {
            // A bound pixel-unpack buffer would make glTexSubImage2D read the buffer as an offset,
            // so it is unbound and then restored along with the unpack state.
            int pboBinding = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int unpackRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            if (pboBinding != 0)
            	GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            buffer.clear();
            buffer.put(out).flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, N, N, GL11.GL_RGBA, GL11.GL_FLOAT, buffer);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, unpackRowLength);
            if (pboBinding != 0)
            	GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pboBinding);
            uploaded = current;
            SyleVex.once("sangue na agua (textura)");
        }
        GL13.glActiveTexture(unit);
        return true;
    }
}

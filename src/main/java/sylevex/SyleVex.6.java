package sylevex;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.core.Frame;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.RagdollController;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;

/**
 * Ganchos que ajustan el dibujo de Viewpoint (terreno lejano, modelos y camara) al agua de Pool Pit.
 */
public class SyleVex {

    static volatile boolean localInWater;

    /** Por celda de 256x256 (clave {@link #cellKey}): indice de casilla dentro de la celda -> color de piscina. */
    static volatile java.util.Map<Long, java.util.Map<Integer, Integer>> far = new java.util.concurrent.ConcurrentHashMap<>();

    /** Cache de colores de {@code FarTiles.of(nombre)}. */
    static final java.util.concurrent.ConcurrentHashMap<String, Integer> colours = new java.util.concurrent.ConcurrentHashMap<>();

    /** Colores de las variantes de agua del Viewpoint. */
    static volatile int[] waterColours;

    static java.lang.reflect.Field farTop;

    /**
     * Scratch buffers for Lakes.column; each call site has its own.
     */
    private static final float[] remoteCol = new float[3];

    /** Altura del pivote sobre el que se inclina el modelo. */
    static volatile float pivot = 0.55f;

    static volatile float lift = 0.0f;

    /**
     * Set by beforeCapture and read by afterPlaced for the model being placed.
     */
    static volatile IsoGameCharacter capturing;

    static java.lang.reflect.Field placeField;

    private static final float[] fixCol = new float[3];

    volatile static org.joml.Matrix4f eyeFix;

    volatile static org.joml.Matrix4f drawnPlace;

    private static final org.joml.Vector3f eyeTmp = new org.joml.Vector3f();

    /** Desplazamiento del ojo aplicado en {@code Eye.put}, suavizado entre frames. */
    private static final float[] eyeOff = new float[3];

    private static final float[] eyeCol = new float[3];

    private static final float[] ragCol = new float[3];

    /**
     * Weak keys let entries go with their characters.
     */
    private static final Map<IsoGameCharacter, float[]> ragdollLift = new java.util.WeakHashMap<>();

    private static final float[] liftCol = new float[3];

    private static final Map<IsoGameCharacter, double[]> ragPitch = Collections.synchronizedMap(new WeakHashMap<IsoGameCharacter, double[]>()); // [actitud inicial, inicio en nanos]

    /** [segundos en pie flotando, mezcla 0..1 de la inclinacion, ultimo nanoTime] */
    private static final java.util.Map<IsoGameCharacter, double[]> stuckUp = new java.util.WeakHashMap<>();

    /** [altura suavizada, ultimo nanoTime] */
    private static final java.util.Map<IsoGameCharacter, double[]> floatState = new java.util.WeakHashMap<>();

    /**
     * One buffer per thread, since noBloodSplat may run off the main thread.
     */
    private static final ThreadLocal<float[]> splatCol = ThreadLocal.withInitial(() -> new float[3]);

    public static boolean inWater(Object ch) {
        // This is true only for the local player.
        return localInWater && ch == IsoPlayer.getInstance();
    }

    static long cellKey(int cx, int cy) {
        // cx fills the high 32 bits and cy is masked to the low 32, so a negative cy does not
        // sign-extend over cx; cellKey(1, -1) is 0x00000001FFFFFFFF.
        return ((long) cx << 32) ^ (cy & 0xFFFFFFFFL);
    }

    /** Rehace {@link #far} con las casillas de cada pozo de la tabla {@code pits}. */
    static void rebuildFar(KahluaTable world) {
        java.util.Map<Long, java.util.Map<Integer, Integer>> m = new java.util.concurrent.ConcurrentHashMap<>();
        if (world.rawget("pits") instanceof KahluaTable pits)
            for (int i = 1; i <= pits.len(); i++) {
                if (!(pits.rawget(i) instanceof KahluaTable pit)) continue;
                if (!(pit.rawget("squares") instanceof KahluaTable sqs)) continue;
                for (int k = 1; k <= sqs.len(); k++) {
                    if (!(sqs.rawget(k) instanceof KahluaTable s)) continue;
                    if (!(s.rawget("x") instanceof Double fx) || !(s.rawget("y") instanceof Double fy)) continue;
                    int x = (int) Math.floor(fx), y = (int) Math.floor(fy);
                    // floorDiv keeps negative coordinates in the right cell: x = -1 gives cx = -1
                    // and local x 255. The key is localY*256 + localX, in 0..65535.
                    int cx = Math.floorDiv(x, 256), cy = Math.floorDiv(y, 256);
                    m.computeIfAbsent(cellKey(cx, cy), key -> new java.util.concurrent.ConcurrentHashMap<>())
                     .put((y - cy * 256) * 256 + (x - cx * 256), 212313);
                }
            }
        // The map is built aside and then swapped in one write, so applyFar sees either the old
        // map or the whole new one.
        far = m;
    }

    public static boolean farRefresh() {
        try {
            Class.forName("viewpoint.far.FarWorld").getMethod("clear").invoke(null);
            return true;
        } catch (Throwable t) { log("farRefresh falhou: " + t); return false; }
    }

    static int colourOf(String name) {
        if (name == null) return -1;
        Integer hit = colours.get(name);
        if (hit != null) return hit;
        try {
            java.lang.reflect.Method of = Class.forName("viewpoint.far.FarTiles").getDeclaredMethod("of", String.class);
            of.setAccessible(true);
            Object tile = of.invoke(null, name);
            if (tile == null) return -1;
            java.lang.reflect.Field f = tile.getClass().getDeclaredField("colour");
            f.setAccessible(true);
            int c = f.getInt(tile);
            // A negative colour is returned but not cached.
            if (c >= 0) colours.put(name, c); // se guarda solo si tuvo exito; si no, la proxima llamada lo intenta de nuevo
            return c;
        } catch (Throwable t) { return -1; }
    }

    static int[] waterColours() {
        int[] c = waterColours;
        if (c != null) return c;
        java.util.TreeSet<Integer> set = new java.util.TreeSet<>();
        for (int i = 0; i < 16; i++) {
            int col = colourOf("blends_natural_02_" + i);
            if (col >= 0) set.add(col);
        }
        c = set.stream().mapToInt(Integer::intValue).toArray();
        // An empty result is not cached, so it is looked up again next call.
        if (c.length > 0) waterColours = c;
        return c;
    }

    /** Pinta el agua del Viewpoint y las casillas de los pozos con el color de piscina en el terreno lejano. */
    public static void applyFar(int cellX, int cellY, Object tile) {
        if (tile == null) return;
        try {
            // The field is taken from the first tile's class and reused for all later tiles.
            if (farTop == null) farTop = tile.getClass().getField("top");
            int[] top = (int[]) farTop.get(tile);
            int[] water = waterColours();
            if (water.length > 0)
                for (int i = 0; i < top.length; i++)
                    for (int c : water)
                        if (top[i] == c) { top[i] = 212313; break; }
            java.util.Map<Integer, Integer> cell = far.get(cellKey(cellX, cellY));
            // Pit squares are painted after the water recolouring, so they win. Indexes outside
            // top are skipped.
            if (cell != null) for (var e : cell.entrySet()) { int i = e.getKey(); if (i >= 0 && i < top.length) top[i] = e.getValue(); }
        } catch (Throwable t) { log("applyFar falhou: " + t); }
    }

    /** Gancho de {@code shouldBeFalling()}: true si el personaje no debe caer. */
    public static boolean noFall(Object ch) {
        try {
            if (!(ch instanceof IsoGameCharacter ch2)) return false;
            // tick runs before any early return, for every character.
            tick(ch);
            if (ch2.getVariableBoolean("PoolPitNoFall")) { once("natacao sem queda (shouldBeFalling)"); return true; }
            if (ch instanceof IsoZombie z) return Swimmers.zombie(z);
            IsoCell cell = IsoWorld.instance.getCell();
            // jugador remoto sobre el agua en MP
            if (GameClient.client && ch instanceof IsoPlayer rp && !rp.isLocalPlayer() && Lakes.column(cell, ch2.getX(), ch2.getY(), ch2.getZ(), remoteCol) != null) {
                ch2.setFallTime(0f);
                ch2.setLastFallSpeed(0f);
                once("outro jogador sobre a agua sem queda (MP)");
                return true;
            }
            return Swimmers.rescue(cell, ch2);
        } catch (Throwable t) { return false; }
    }

    public static float heightInWater(Object ch, float h) {
        // Heights at or below 0.005 and non-players pass unchanged; a swimming player is held at
        // 0.005.
        if (h <= 0.005f || !(ch instanceof IsoPlayer pl)) return h;
        try { return pl.getVariableBoolean("PoolPitNoFall") ? 0.005f : h; } catch (Throwable e) { return h; }
    }

    /** Altura de dibujo: para jugadores remotos en MP la publicada en {@code PoolPitDrawZ}, si esta activa. */
    static float drawZ(IsoGameCharacter ch) {
        if (!GameClient.client || !(ch instanceof IsoPlayer pl) || pl.isLocalPlayer()) return ch.getZ();
        if (!pl.getVariableBoolean("PoolPitDrawZOn")) return ch.getZ();
        return pl.getVariableFloat("PoolPitDrawZ", ch.getZ());
    }

    public static void beforeCapture(IsoGameCharacter ch) { capturing = ch; }

    /** Tras {@code ModelCapture.placed}: baja/sube e inclina la matriz de colocacion del modelo capturado. */
    public static void afterPlaced() {
        IsoGameCharacter ch = capturing;
        if (ch == null) return;
        try {
            float pitch = ragdollPitch(ch, ch.getVariableFloat("PoolPitPitch", 0));
            float vDrop = ch.getVehicle() != null ? Cars.seatedDrop(ch) : 0f;
            float fDrop = ragdollFloat(ch);
            pitch += ragdollTilt(ch);
            float bedDrop = ch.getVariableFloat("PoolPitBedDrop", 0f) * 2.4494896f;
            float yFix = fDrop + bedDrop;
            float drawZ = drawZ(ch);
            // Remote players are drawn at drawZ, so the model moves by the gap to their real Z.
            // The 2.4494896 factor turns levels into model units, e.g. 0.5 becomes about 1.22.
            yFix += (ch.getZ() - drawZ) * 2.4494896f;
            yFix -= waterReliefFix(ch.getX(), ch.getY(), drawZ);
            boolean firstPerson = ch == IsoPlayer.getInstance() && ch.getVehicle() == null;
            // Clearing eyeFix here makes fixEye drop its offset when no correction applies.
            if (Math.abs(pitch) < 0.01f && vDrop == 0f && yFix == 0f) { if (firstPerson) eyeFix = null; // nada que corregir
                return; }
            if (placeField == null) {
                java.lang.reflect.Field f = Class.forName("viewpoint.models.ModelCapture").getDeclaredField("place");
                f.setAccessible(true);
                placeField = f;
            }
            org.joml.Matrix4f place = (org.joml.Matrix4f) placeField.get(null);
            // The unmodified matrix is copied first; eyeFix needs it to measure the change.
            org.joml.Matrix4f before = firstPerson ? new org.joml.Matrix4f(place) : null;
            if (vDrop != 0f || yFix != 0f) {
                // translateLocal pre-multiplies, so the shift is vertical in world space whatever
                // rotation place already holds.
                place.translateLocal(0f, vDrop - yFix, 0f);
            }
            if (Math.abs(pitch) >= 0.01f) {
                // This rotates about the pivot height. Lift is added only on the way up, so the
                // model ends raised by lift.
                place.translate(0f, pivot + lift, 0f).rotateX((float) Math.toRadians(pitch)).translate(0f, -pivot, 0f);
                once("pose deitada (ModelCapture.placed)");
            }
            // eyeFix: cambio aplicado a la matriz, para llevar la camara con la cabeza en fixEye
            if (firstPerson) { drawnPlace = new org.joml.Matrix4f(place); eyeFix = new org.joml.Matrix4f(place).mul(before.invert()); }
        } catch (Throwable t) { log("pose falhou: " + t); }
    }

    /** Correccion (en unidades del modelo) entre el relieve del mapa y el agua/fondo en (x, y) a la altura zRef. */
    static float waterReliefFix(float x, float y, float zRef) {
        try {
            if (WaterMap.kindAt(x, y) <= 0f) return 0f;
            float relief = Relief.at(x, y), surf = Relief.waterAt(x, y), bed = Relief.bedAt(x, y);
            float levelDelta = surf - relief, bedDelta = bed - relief;
            if (Math.abs(levelDelta) < 0.001f && Math.abs(bedDelta) < .001f) return 0f;
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            float[] c = cell == null ? null : Lakes.column(cell, x, y, zRef, fixCol);
            if (c == null) return 0f;
            float actualDepth = c[0] - c[2];
            float engineNominal = c[0] - c[1];
            // Once the engine's depth reaches the real depth, only the bed offset remains.
            if (engineNominal >= actualDepth - .005f) return bedDelta * 2.4494896f;
            // The blend runs from the nominal to the real depth with zRef. For nominal 0.3, real
            // 1.0 and zRef 0.65 it is 0.5. Gaps of 0.05 or less use 1.
            float blend = actualDepth - engineNominal > .05f
                    ? Math.max(0, Math.min(1, (zRef - engineNominal) / (actualDepth - engineNominal))) : 1f;
            float drop = bedDelta + (levelDelta - bedDelta) * blend;
            // The drop is never less than the bed offset plus how far zRef sits above the nominal
            // depth.
            return Math.max(drop, bedDelta + engineNominal - zRef) * 2.4494896f;
        } catch (Throwable t) { return 0f; }
    }

    /** Tras {@code Eye.put}: mueve el ojo del jugador local con la cabeza del modelo ya corregido. */
    static void fixEye(IsoGameCharacter ch, Object pl) {
        org.joml.Matrix4f fix = eyeFix;
        if (ch != IsoPlayer.getInstance() || !(pl instanceof Frame f)) return;
        if (fix == null || !ch.getVariableBoolean("PoolPitInWater")) {
            eyeOff[0] = eyeOff[1] = eyeOff[2] = 0f;
            return;
        }
        // PoolPitUnder is clamped to 0..1 and scales how much of the head shift the eye follows.
        float a = Math.max(0f, Math.min(1f, ch.getVariableFloat("PoolPitUnder", 0f)));
        // eyeTmp and eyeOff are shared, so all use of them is under this lock.
        synchronized (eyeTmp) {
            float dx = 0f, dy = 0f, dz = 0f;
            if (a > 0f) {
                fix.transformPosition(eyeTmp.set(f.eyeX, f.eyeY, f.eyeZ));
                dx = (eyeTmp.x - f.eyeX) * a; dy = (eyeTmp.y - f.eyeY) * a; dz = (eyeTmp.z - f.eyeZ) * a;
                try {
                    // limita la bajada del ojo segun la columna de agua bajo su posicion
                    float fcx = f.camX - (f.eyeX + dx), fcy = f.camY - (f.eyeZ + dz), fcz = f.camZ + (f.eyeY + dy) / 2.4494896f;
                    float[] col = Lakes.column(IsoWorld.instance.getCell(), fcx, fcy, fcz, eyeCol);
                    if (col != null) {
                        // The eye is kept no lower than 0.12 above the nominal bottom of the
                        // column, measured from camZ.
                        float limit = (col[0] - col[1] + .12f - f.camZ) * 2.4494896f;
                        if (f.eyeY + dy < limit) dy = limit - f.eyeY;
                    }
                } catch (Throwable ignore) { }
            }
            // Exponential smoothing closes 25% of the gap each frame. eyeOff is reset to zero out
            // of water, so no stale offset stays.
            eyeOff[0] += (dx - eyeOff[0]) * .25f;
            eyeOff[1] += (dy - eyeOff[1]) * .25f;
            eyeOff[2] += (dz - eyeOff[2]) * .25f;
            f.eyeX += eyeOff[0]; f.eyeY += eyeOff[1]; f.eyeZ += eyeOff[2];
        }
        once("camera na cabeca deitada (Eye.put)");
    }

    /** Al iniciar un ragdoll bajo la superficie, lo sube a ella y guarda cuanto se subio. */
    public static void ragdollStart(Object ragdoll) {
        try {
            // Only a ragdoll not yet initialized is moved; once running, its Z is left alone.
            if (!(ragdoll instanceof zombie.core.physics.RagdollController rag) || rag.isInitialized()) return;
            IsoGameCharacter ch = rag.getGameCharacterObject();
            if (ch == null) return;
            // Remote zombies on a client are skipped.
            if (GameClient.client && ch instanceof IsoZombie z && z.isRemoteZombie()) return;
            IsoCell cell = IsoWorld.instance.getCell();
            if (cell == null) return;
            float feet = ch.getZ();
            float[] col = Lakes.column(cell, ch.getX(), ch.getY(), feet, liftCol);
            if (col == null) return;
            float surf = col[0];
            // The 0.01 tolerance skips feet already at the surface.
            if (feet >= surf - .01f) return;
            ch.setZ(surf);
            ch.setLastZ(surf);
            ragdollLift.put(ch, new float[]{ surf - feet });
            once("ragdoll comeca acima da agua");
        } catch (Throwable t) { }
    }

    static float takeLift(IsoGameCharacter ch) {
        float[] lift = ragdollLift.remove(ch);
        if (lift == null) return 0f;
        // This also drops the smoothed height, so smoothing restarts from the new start.
        floatState.remove(ch);
        return lift[0];
    }

    static float ragdollPitch(IsoGameCharacter ch, float pitch) {
        if (!ch.isRagdoll()) { ragPitch.remove(ch); return pitch; }
        // The first ragdoll frame records the pitch and the start time. The entry is dropped once
        // the character stops being a ragdoll.
        double[] ab = ragPitch.computeIfAbsent(ch, c -> new double[]{ pitch, System.nanoTime() });
        // The fade is linear over 0.3 s: after 0.15 s, k = 0.5 and half the starting pitch is
        // left.
        double k = 1.0 - (System.nanoTime() - (long) ab[1]) * 1e-9 / 0.3; // se desvanece en 0.3 s
        return k <= 0 ? 0f : (float)(ab[0] * k);
    }

    public static void ragdollPitchStart(IsoGameCharacter ch, float pitch) {
        // putIfAbsent does not restart a fade that is already running.
        ragPitch.putIfAbsent(ch, new double[]{ pitch, System.nanoTime() });
    }

    static float ragdollTilt(IsoGameCharacter ch) {
        double[] st = stuckUp.get(ch);
        return st == null ? 0f : (float) (-80.0 * st[1]);
    }

    /** Altura de flotacion del ragdoll (unidades del modelo), suavizada entre frames. */
    static float ragdollFloat(IsoGameCharacter ch) {
        float target = 0f;
        RagdollController rag = ch.isRagdoll() ? ch.getRagdollController() : null;
        IsoCell cell = IsoWorld.instance.getCell();
        float[] lift = rag != null ? ragdollLift.get(ch) : null;
        boolean upright = rag != null && rag.isUpright();
        float pelvisZ = 0f, depth = 0f, nominal = 0f;
        boolean floating = false;
        if (rag != null && cell != null) {
            float px = rag.getPelvisPositionX(), py = rag.getPelvisPositionY();
            pelvisZ = rag.getPelvisPositionZ();
            // A pelvis at (0, 0) is treated as no position yet.
            float[] col = px == 0f && py == 0f ? null
                    : Lakes.column(cell, px, py, Math.min(pelvisZ, ch.getZ()), ragCol);
            // sobre hielo no se flota
            if (col != null && ch.getZ() >= col[0] - 0.3f && Ice.at(cell, px, py, col) > 0f) col = null;
            // It floats only if the real depth exceeds the engine's nominal depth by at least
            // 0.12.
            if (col != null && col[0] - col[2] - (col[0] - col[1]) >= 0.12f) {
                depth = col[0] - col[2];
                nominal = col[0] - col[1];
                floating = true;
            }
        }
        boolean stuck = false;
        double[] st = stuckUp.get(ch);
        if (rag != null || st != null) {
            long now = System.nanoTime();
            if (st == null) stuckUp.put(ch, st = new double[]{ 0.0, 0.0, now });
            // dt is capped at 0.1 s, so a pause or hitch does not jump the state.
            double dt = Math.min(0.1, (now - (long) st[2]) * 1e-9);
            st[2] = now;
            // The ragdoll counts as stuck after more than 1.2 s upright while floating.
            st[0] = upright && floating ? st[0] + dt : 0.0;
            stuck = st[0] > 1.2;
            double want = stuck ? 1.0 : 0.0;
            // The blend moves at most dt/0.8 per step, so a full tilt (-80 degrees in ragdollTilt)
            // takes 0.8 s.
            st[1] += Math.max(-dt / 0.8, Math.min(dt / 0.8, want - st[1]));
            // The entry lives on after the ragdoll ends until the tilt has eased back to 0.
            if (rag == null && st[1] <= 0.0) stuckUp.remove(ch);
            if (stuck) once("ragdoll travado em pe deitado no desenho");
        }
        if (lift != null && upright && !stuck) target = lift[0] * 2.4494896f;
        if (floating && (!upright || stuck)) {
            // The phase is 0..1023 * 0.0061, about 0 to 6.24 radians.
            double phase = (System.identityHashCode(ch) & 0x3ff) * 0.0061; // vaiven distinto por personaje
            // The pelvis sinks to the deeper of nominal + 0.06 and real depth - 0.04, bobbing by
            // 0.015.
            target = (pelvisZ - Math.max(nominal + 0.06f, depth - 0.04f + 0.015f * (float) Math.sin(System.nanoTime() * 1.6e-9 + phase)))
                    * 2.4494896f;
            once("ragdoll boiando");
        }
        double[] fl = floatState.get(ch);
        if (fl == null) {
            // No state is created while the target is 0.
            if (target == 0f) return 0f;
            // A lifted ragdoll starts at its target, so the drawing does not jump from 0.
            floatState.put(ch, fl = new double[]{ lift != null ? target : 0.0, System.nanoTime() });
        }
        long now = System.nanoTime();
        double dt = Math.min(0.1, (now - fl[1]) * 1e-9);
        fl[1] = now;
        // The height changes by at most 2.2 model units per second.
        double step = 2.2 * dt;
        fl[0] += Math.max(-step, Math.min(step, target - fl[0]));
        if (target == 0f && Math.abs(fl[0]) < 0.001) { floatState.remove(ch); return 0f; }
        return (float) fl[0];
    }

    static boolean waterSquare(float x, float y, float z) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        return cell != null && Lakes.column(cell, x, y, z, splatCol.get()) != null;
    }

    public static boolean noBedSnow(IsoGridSquare square) {
        // Only squares below level 0 count as the bottom.
        if (square == null || square.getZ() >= 0) return false;
        once("sem neve do Viewpoint no fundo");
        return true;
    }

    public static boolean noFireUnderwater(IsoGridSquare square) {
        try {
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (square == null || cell == null) return false;
            int x = square.getX(), y = square.getY(), z = square.getZ();
            // piscina en esta casilla o en la de arriba, o lago dos pisos arriba
            boolean under = false;
            // i = 0 and 1 check pool water on this level and the one above; i = 2 checks for a
            // lake two levels up.
            for (int i = 0; i <= 2 && !under; i++) {
                IsoGridSquare above = cell.getGridSquare(x, y, z + i);
                under = above != null && (i < 2 ? isPoolWater(above) : Lakes.lakeObject(above) != null);
            }
            // fuera de habitaciones, tambien piscina en las 8 vecinas del piso de arriba
            for (int i = 0; i < 9 && !under && square.getRoom() == null; i++) {
                // i = 4 is the square itself (offset 0, 0).
                if (i == 4) continue;
                // i % 3 - 1 and i / 3 - 1 give x and y offsets of -1..1.
                IsoGridSquare near = cell.getGridSquare(x + i % 3 - 1, y + i / 3 - 1, z + 1);
                under = near != null && isPoolWater(near);
            }
            if (under) once("fogo nao pega debaixo d'agua (IsoFire.CanAddFire)");
            return under;
        } catch (Throwable t) { return false; }
    }

    public static boolean noBloodSplat(float x, float y, float z) {
        try {
            if (!waterSquare(x, y, z)) return false;
            once("sem sangue 2D na agua");
            return true;
        } catch (Throwable t) { return false; }
    }
}

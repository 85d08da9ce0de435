package sylevex;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import viewpoint.platform.GlProgram;

public class SyleVex {

    static volatile boolean localInWater;
    static volatile float under;
    static Field tileFlags, tileFloor;
    static volatile boolean groundBroken;

    public static void markWaterGround(Object tiles) {
        if (groundBroken)
            return;
        if (!(tiles instanceof Object[]))
            return;
        try {
            for (Object t : (Object[]) tiles) {
                if (t == null)
                    continue;
                if (tileFlags == null) {
                    Field flagsField = t.getClass().getDeclaredField("flags");
                    Field floorField = t.getClass().getDeclaredField("floor");
                    flagsField.setAccessible(true);
                    floorField.setAccessible(true);
                    tileFlags = flagsField;
                    tileFloor = floorField;
                }
                // Only tiles with flag bit 4 set are changed; the field handles come from the
                // first non-null tile's class and are reused for every later tile.
                if ((tileFlags.getByte(t) & 4) == 0)
                    continue;
                float[] fl = (float[]) tileFloor.get(t);
                if (fl == null || fl.length < 14)
                    continue;
                // Entries 10 to 12 are zeroed in place, and arrays shorter than 14 are skipped.
                fl[10] = 0f;
                fl[11] = 0f;
                fl[12] = 0f;
            }
            once("agua na casca distante (FarTiles.ground)");
        } catch (Throwable x) {
            // Any reflection or cast failure turns this hook off for good; it is logged once and
            // never retried.
            groundBroken = true;
            log("agua na casca distante desligada: " + x);
        }
    }

    static final Map<Integer, int[]> uniformLocs = new ConcurrentHashMap<>();
    static final long START = System.nanoTime();

    public static void afterUse(Object program) {
        try {
            if (!(program instanceof GlProgram))
                return;
            int id = ((GlProgram) program).id();
            // Id 0 means no program is bound. Errors are swallowed so a render call is never
            // interrupted.
            if (id == 0)
                return;
            Ripples.bind(id);
            Tune.bind(id);
            Wet.bind(id);
            postUniforms(id);
        } catch (Throwable t) {
        }
    }

    static Field irisValues;
    static volatile boolean irisBroken;

    public static void irisWater(Object pack) {
        if (irisBroken || pack == null)
            return;
        try {
            if (irisValues == null) {
                Field vf = pack.getClass().getDeclaredField("values");
                vf.setAccessible(true);
                irisValues = vf;
            }
            @SuppressWarnings("unchecked")
            Map<String, float[]> m = (Map<String, float[]>) irisValues.get(pack);
            boolean eye = under > 0.5f;
            // isEyeInWater is written on every call, including 0 above water; inSwimmingAnimation
            // is only written while submerged.
            m.put("isEyeInWater", new float[] { eye ? 1f : 0f });
            if (eye) {
                m.put("inSwimmingAnimation", new float[] { localInWater ? 1f : 0f });
                once("debaixo d'agua no pacote Iris (isEyeInWater)");
            }
        } catch (Throwable x) {
            irisBroken = true;
            log("irisWater falhou: " + x);
        }
    }

    static Field walkLowest;
    static volatile boolean walkBroken;

    public static void deeperWalk(Object walk) {
        if (walkBroken || walk == null)
            return;
        try {
            if (walkLowest == null) {
                Field lowestField = walk.getClass().getDeclaredField("lowest");
                lowestField.setAccessible(true);
                walkLowest = lowestField;
            }
            // This only ever lowers the bound: -5 stays, 0 becomes -2.
            if (walkLowest.getInt(walk) > -2)
                walkLowest.setInt(walk, -2);
            once("fundo de piscinas/lagos distantes (ChunkWalk)");
        } catch (Throwable x) {
            walkBroken = true;
            log("deeperWalk falhou: " + x);
        }
    }

    public static void beforeScreenTriangle() {
        try {
            int id = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (id == 0)
                return;
            Tune.bind(id);
            postUniforms(id);
        } catch (Throwable t) {
        }
    }

    static void postUniforms(int id) {
        // Locations are cached per program id. A missing uPoolPitUnder, location -1, skips Bubbles
        // and both uploads.
        int[] loc = uniformLocs.computeIfAbsent(id, pid -> new int[] {
                GL20.glGetUniformLocation(pid, "uPoolPitUnder"),
                GL20.glGetUniformLocation(pid, "uPoolPitTime") });
        if (loc[0] < 0)
            return;
        Bubbles.bind(id);
        GL20.glUniform1f(loc[0], under);
        if (loc[1] >= 0)
            GL20.glUniform1f(loc[1], (System.nanoTime() - START) / 1e9f);
        once("efeito debaixo d'agua (uniforms)");
    }

}

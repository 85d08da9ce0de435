package sylevex;

import java.lang.reflect.Field;

import org.joml.Matrix4f;

/**
 * Frames drawn by a shader pack (Iris): whether the last world frame was one, and its matrices and
 * depth texture for the draws at the end of the frame. Also the reflection helper of those draws.
 */
public final class IrisWater {
    /** True when the last world frame was drawn by the pack; read on the game and render threads. */
    static volatile boolean irisFrame;

    /**
     * Cached once and reused. A field stays null until its lookup has succeeded.
     */
    private static Field irisDrawn, targets, depth, viewProjection, plainViewProjection, invViewProjection;
    /**
     * Set only by a failure in afterFrame. From then on afterFrame never tries again, and
     * irisFrame stays false.
     */
    private static boolean broken;

    private IrisWater() {}

    /** The declared field {@code name} of {@code c}, made accessible; throws when there is none. */
    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on c itself, not inherited ones.
        Field f = c.getDeclaredField(name);
        // Needed for fields that are not public; without it the get calls below throw
        // IllegalAccessException.
        f.setAccessible(true);
        return f;
    }

    /** First of the frame-end calls: records whether the pack drew the frame that just ended. */
    public static void afterFrame() {
        // After one failure no further reflection is tried, so a missing renderer costs nothing
        // per frame.
        if (broken) return;
        try {
            // Looked up on the first call only. A missing class or field throws here and lands in
            // the catch.
            if (irisDrawn == null) irisDrawn = field(Class.forName("viewpoint.render.WorldRenderer"), "irisDrawn");
            // A null target reads a static field.
            irisFrame = irisDrawn.getBoolean(null);
        } catch (Throwable t) {
            // Any failure counts as a frame not drawn by the pack, so the end-of-frame draws take
            // the plain path.
            irisFrame = false;
            broken = true;
            SyleVex.log("iris desligado: " + t);
        }
    }

    /**
     * Fills both matrices and {@code depth[0]} for a frame drawn by the pack. False, never a throw,
     * when one of them can't be had; the caller then skips the frame.
     */
    static boolean irisMatrices(Object frame, Matrix4f viewProj, Matrix4f inv, int[] depth) {
        try {
            // targets is assigned last. A lookup that throws earlier leaves it null, so the whole
            // block runs again on the next call.
            if (targets == null) {
                Class<?> fc = Class.forName("viewpoint.render.FrameContext");
                viewProjection = field(fc, "viewProjection");
                invViewProjection = field(fc, "invViewProjection");
                try {
                    // This field is optional. Its absence is not a failure.
                    plainViewProjection = field(fc, "plainViewProjection");
                } catch (NoSuchFieldException e) {
                    plainViewProjection = null; // optional: viewProjection then
                }
                IrisWater.depth = field(Class.forName("viewpoint.render.Targets"), "depth");
                targets = field(Class.forName("viewpoint.render.WorldRenderer"), "targets");
            }
            // The plain matrix is preferred when it exists.
            Matrix4f vp = (Matrix4f) (plainViewProjection != null ? plainViewProjection : viewProjection).get(frame);
            Matrix4f iv = (Matrix4f) invViewProjection.get(frame);
            Object t = targets.get(null);
            // Returns before touching the outputs, so on false the caller's matrices and depth[0]
            // keep their old values.
            if (vp == null || iv == null || t == null) return false;
            int tex = IrisWater.depth.getInt(t);
            // A texture name of 0 is no texture in OpenGL.
            if (tex == 0) return false;
            // The outputs are written only after every check has passed, so a false result never
            // leaves them half filled.
            viewProj.set(vp);
            inv.set(iv);
            depth[0] = tex;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

// Stand-in for the renderer's viewpoint.render.WorldRenderer: the world frame being drawn and its targets.
package viewpoint.render;

public class WorldRenderer {
    /** The frame being drawn, null between frames; a host sets it. */
    public static volatile FrameContext frame;
    /** Whether the last frame was drawn by a shader pack (Iris path). */
    public static volatile boolean irisDrawn;
    /** The render targets of the frame (depth texture). */
    public static volatile Targets targets;
    /** Frames finished so far. */
    public static volatile long frames;

    /** End of a world frame: everything of the frame is in {@code frame.outputDrawFbo}. */
    public static void finish() {
        frames++;
    }
}

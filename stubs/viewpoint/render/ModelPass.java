// Stand-in for the renderer's viewpoint.render.ModelPass: the pass that draws a frame's model draws.
package viewpoint.render;

public class ModelPass {
    /** The draws this pass draws. */
    public ModelDraws models;
    /** Draws prepared for the pass (set by {@link #prepare}). */
    public int prepared;

    public ModelPass(ModelDraws models) {
        this.models = models;
    }

    /** Readies the pass's draws for drawing. */
    public static void prepare(ModelPass pass) {
        pass.prepared = pass.models == null ? 0 : pass.models.count;
    }
}

// Stand-in for the renderer's viewpoint.render.FrameContext: the state of one world frame.
package viewpoint.render;

import org.joml.Matrix4f;

public class FrameContext {
    /** Scene to clip space, the matrix that wrote the depth texture. */
    public Matrix4f viewProjection = new Matrix4f();
    /** Inverse of {@link #viewProjection}. */
    public Matrix4f invViewProjection = new Matrix4f();
    /** The same matrix without jitter; equal to {@link #viewProjection} here. */
    public Matrix4f plainViewProjection = new Matrix4f();
    /** Single-sample framebuffer with a readable colour buffer that the frame ends in. */
    public int outputDrawFbo;
    /** {x, y, width, height} of the frame in that framebuffer. */
    public int[] viewport = new int[4];
    public SceneData scene = new SceneData();
    /** Eye position in scene space. */
    public float eyeX, eyeY, eyeZ;

    /** Sets all three matrices from one scene-to-clip matrix. */
    public FrameContext camera(Matrix4f sceneToClip) {
        viewProjection.set(sceneToClip);
        plainViewProjection.set(sceneToClip);
        invViewProjection.set(sceneToClip).invert();
        return this;
    }
}

// Stand-in for the renderer's viewpoint.platform.Gl: small GL helpers, here the full-screen triangle.
package viewpoint.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class Gl {
    private static int emptyVao;

    /**
     * Draws one triangle covering the viewport with the current program (the vertex shader builds
     * the corners from gl_VertexID). Needs a current GL 3.3 context.
     */
    public static void screenTriangle() {
        if (emptyVao == 0) emptyVao = GL30.glGenVertexArrays();
        int before = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        GL30.glBindVertexArray(emptyVao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
        GL30.glBindVertexArray(before);
    }
}

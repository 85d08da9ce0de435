// Stand-in for the renderer's viewpoint.platform.ShaderPacks: which shader pack, if any, is active.
package viewpoint.platform;

public class ShaderPacks {
    /** The active pack; GlProgram.create links against it and relinkAll replaces it. */
    public static volatile Active current = new Active(null);

    /** One activation of a pack (null pack = the renderer's own shaders); a new object per switch. */
    public static final class Active {
        public final ShaderPack pack;

        public Active(ShaderPack pack) {
            this.pack = pack;
        }

        /** The text a program of this activation reads for a shader name. */
        public String source(String shader) {
            return pack != null ? pack.shader(shader) : Shaders.read(shader);
        }
    }
}

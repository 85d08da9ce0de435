/*
 * Draws water drops over the finished frame. afterFrame is the per-frame entry: it returns early
 * when the broken flag is set, when the lens is dry, or when an Iris pack with its own drops was
 * seen recently. Otherwise it calls draw, which reads the current frame's output framebuffer and
 * viewport by reflection, copies that image into a private texture, and runs a full-screen shader
 * back into the same framebuffer. build runs lazily on the first draw. All state is static, so a
 * single program, VAO and texture are shared. Any exception or GL error disables the effect for
 * good.
 */
package sylevex;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Gotas escorrendo na tela: gotas paradas e gotas que descem deixando rastro, refratando a imagem do frame.
 *
 * Copia a imagem da outputDrawFbo do frame atual do viewpoint para uma textura e redesenha por cima com
 * um pass de tela cheia que desloca as coordenadas onde ha gota.
 *
 * Se o pack do Iris expoe "exitWater" (visto ha menos de 500 ms), ele mesmo cuida das gotas e a lente
 * nao desenha.
 */
public final class Lens {

    /**
     * Draws one oversized triangle from gl_VertexID with no vertex attributes. IDs 0, 1 and 2 give
     * p = (0,0), (2,0) and (0,2), which covers clip space from -1 to 3 and so the whole screen.
     * vUv runs from 0 to 1 across the visible area.
     */
    static final String VERT = "#version 330\n"
            + "out vec2 vUv;\n"
            + "void main() {\n"
            + "  vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));\n"
            + "  vUv = p;\n"
            + "  gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);\n"
            + "}\n";

    /**
     * Sums four layers: two moving runner layers and two still layers at finer scales. Each layer
     * returns an offset direction in xy and a coverage mask in z. The masked offsets are weighted
     * and subtracted from the UV before sampling the scene copy. uWet sets how many cells hold
     * drops and how large they are. In still, a cell gets a drop only if its hash is at most
     * 0.55*uWet+0.05, which is 0.6 at uWet 1 and 0.105 at uWet 0.1. The ripple sheet only appears
     * for uWet above 0.82.
     */
    static final String FRAG = "#version 330\n"
            + "in vec2 vUv;\n"
            + "out vec4 fragColor;\n"
            + "uniform sampler2D uScene;\n"
            + "uniform float uWet;\n"
            + "uniform float uTime;\n"
            + "uniform float uAspect;\n"
            + "float hash(vec2 p) {\n"
            + "  vec3 q = fract(vec3(p.xyx) * 0.1031);\n"
            + "  q += dot(q, q.yzx + 33.33);\n"
            + "  return fract((q.x + q.y) * q.z);\n"
            + "}\n"
            + "// gotinhas paradas (vao secando: ficam menores e somem)\n"
            + "vec3 still(vec2 uv, float scale, float seed) {\n"
            + "  vec2 g = vec2(uv.x * uAspect, uv.y) * scale;\n"
            + "  vec2 cell = floor(g), f = fract(g) - 0.5;\n"
            + "  float h = hash(cell + seed);\n"
            + "  if (h > 0.55 * uWet + 0.05) return vec3(0.0);\n"
            + "  vec2 c = (vec2(hash(cell + seed + 3.1), hash(cell + seed + 7.7)) - 0.5) * 0.6;\n"
            + "  float r = mix(0.08, 0.2, hash(cell + seed + 1.3)) * (0.35 + 0.65 * uWet);\n"
            + "  vec2 d = f - c;\n"
            + "  float m = smoothstep(r, r * 0.6, length(d));\n"
            + "  return vec3(d / max(r, 0.001), m);\n"
            + "}\n"
            + "// gota que escorre: uma por coluna, desce aos trancos, rastro de gotinhas por cima\n"
            + "vec3 runner(vec2 uv, float scale, float seed) {\n"
            + "  vec2 g = vec2(uv.x * uAspect, uv.y) * scale;\n"
            + "  float col = floor(g.x);\n"
            + "  float h = hash(vec2(col, seed));\n"
            + "  if (h > 0.25 + 0.6 * uWet) return vec3(0.0);\n"
            + "  float x = fract(g.x) - 0.5 - (hash(vec2(col, seed + 1.0)) - 0.5) * 0.5;\n"
            + "  float L = 3.0;                                    // altura da \"faixa\" de cada gota\n"
            + "  float band = floor(g.y / L);\n"
            + "  float ph = hash(vec2(col, band + seed));\n"
            + "  float speed = 0.25 + 0.5 * hash(vec2(col, seed + 2.0));\n"
            + "  float tt = uTime * speed + ph * 7.0;\n"
            + "  float fall = tt + 0.22 * sin(tt * 5.0 + ph * 11.0); // anda, quase para, anda\n"
            + "  float head = L * (1.0 - fract(fall / L * 0.5));    // posicao da gota dentro da faixa (desce)\n"
            + "  float y = g.y - band * L - head;                    // >0 = acima da gota (rastro)\n"
            + "  x += 0.06 * sin(g.y * 2.3 + ph * 6.0);              // escorre meio torto\n"
            + "  float r = mix(0.16, 0.26, ph) * (0.5 + 0.5 * uWet);\n"
            + "  vec2 d = vec2(x, y * 0.75);\n"
            + "  float drop = smoothstep(r, r * 0.65, length(d));\n"
            + "  // rastro: linha fina com gotinhas, some para cima\n"
            + "  float trailLen = 1.6;\n"
            + "  float above = step(0.0, y) * (1.0 - smoothstep(0.0, trailLen, y));\n"
            + "  float beads = smoothstep(0.35, 0.0, abs(fract(y * 3.0) - 0.5) - 0.15);\n"
            + "  float trail = smoothstep(r * 0.35, 0.0, abs(x)) * above * mix(0.35, 1.0, beads) * (0.4 + 0.6 * uWet);\n"
            + "  vec2 n = drop > trail ? d / max(r, 0.001) : vec2(x / max(r * 0.35, 0.001), 0.0);\n"
            + "  return vec3(n, max(drop, trail * 0.8));\n"
            + "}\n"
            + "void main() {\n"
            + "  vec3 a = runner(vUv, 7.0, 1.0);\n"
            + "  vec3 b = runner(vUv, 11.0, 4.0);\n"
            + "  vec3 c = still(vUv, 22.0, 9.0);\n"
            + "  vec3 e = still(vUv, 38.0, 13.0);\n"
            + "  vec2 off = a.xy * a.z * 0.030 + b.xy * b.z * 0.022 + c.xy * c.z * 0.014 + e.xy * e.z * 0.008;\n"
            + "  float m = max(max(a.z, b.z), max(c.z, e.z));\n"
            + "  // logo ao sair: um veu d'agua descendo (ondula de leve a imagem toda)\n"
            + "  float sheet = smoothstep(0.82, 1.0, uWet);\n"
            + "  off += vec2(sin(vUv.y * 38.0 + uTime * 7.0) * 0.0025, cos(vUv.x * 21.0 + uTime * 3.0) * 0.0015) * sheet;\n"
            + "  vec2 uv = clamp(vUv - off, vec2(0.001), vec2(0.999));\n"
            + "  vec3 col = texture(uScene, uv).rgb;\n"
            + "  col += vec3(0.05) * m * smoothstep(-0.2, 0.6, -(a.y + b.y + c.y)); // brilho embaixo da gota\n"
            + "  fragColor = vec4(col, 1.0);\n"
            + "}\n";

    /**
     * A program value of 0 means not built yet. texW and texH record the size tex was last
     * allocated at, so storage is reallocated only when the viewport size changes.
     */
    private static int program, vao, tex, texW, texH;
    private static int locScene, locWet, locTime, locAspect;
    /**
     * Once set, this flag is never cleared, so after one failure afterFrame skips all work for the
     * rest of the run.
     */
    private static volatile boolean broken;

    // -- reflexao sobre o viewpoint (classes/campos resolvidos uma vez): pega a FBO e o viewport do frame atual
    private static Field frameField, drawFboField, viewportField;

    /** Pack ativo do Iris expoe "exitWater": ele mesmo desenha as gotas. */
    static volatile boolean packLens;
    /**
     * Wall-clock milliseconds of the last successful irisValues read, compared against a 500 ms
     * window in afterFrame.
     */
    static volatile long irisSeen;
    /**
     * Cached from the class of the first object passed to irisValues and reused for every later
     * call.
     */
    private static Field irisValuesField;

    /** Inicio, base do uTime do shader. */
    private static final long START = System.nanoTime();

    /**
     * Static-only holder; it cannot be instantiated.
     */
    private Lens() {}

    /**
     * Reads the private "values" map of the given object by reflection and records whether it has
     * the key "exitWater". On any failure, including a null map, packLens drops to false and
     * irisSeen keeps its old value.
     */
    public static void irisValues(Object iris) {
        try {
            Field f = irisValuesField;
            if (f == null) {
                f = iris.getClass().getDeclaredField("values");
                f.setAccessible(true);
                irisValuesField = f;
            }
            packLens = ((Map<?, ?>) f.get(iris)).containsKey("exitWater");
            irisSeen = System.currentTimeMillis();
        } catch (Throwable t) {
            packLens = false;
        }
    }

    /**
     * Must run on the thread that owns the GL context. Each check is ordered from cheapest to most
     * expensive, so a dry lens costs only one method call.
     */
    public static void afterFrame() {
        if (broken) return;
        float wet = SyleVex.lensWet();
        if (wet <= 0f) return; // seco: zero custo
        // Example: with irisSeen at 1000 and the current time at 1400, 400 < 500 and nothing is
        // drawn. At 1500 the window has expired and drawing resumes.
        if (packLens && System.currentTimeMillis() - irisSeen < 500) return; // pack com gotas proprias visto ha pouco: nao desenha
        try {
            draw(wet);
        } catch (Throwable t) {
            broken = true;
            SyleVex.log("gotas na lente desligadas: " + t);
        }
    }

    /**
     * Returns without drawing when there is no current frame or the viewport is empty. Reflection
     * or GL failures propagate to afterFrame.
     */
    static void draw(float wet) throws Exception {
        if (frameField == null) {
            Field f = Class.forName("viewpoint.render.WorldRenderer").getDeclaredField("frame");
            f.setAccessible(true);
            Class<?> fc = Class.forName("viewpoint.render.FrameContext");
            Field d = fc.getDeclaredField("outputDrawFbo");
            d.setAccessible(true);
            Field v = fc.getDeclaredField("viewport");
            v.setAccessible(true);
            drawFboField = d;
            viewportField = v;
            // Assigned last, because frameField being non-null is the only guard. This ensures the
            // other two fields are already set whenever the lookup is skipped.
            frameField = f;
        }
        Object ctx = frameField.get(null);
        if (ctx == null) return;
        int fbo = drawFboField.getInt(ctx);
        int[] vp = (int[]) viewportField.get(ctx);
        // The viewport array is read as x, y, width, height.
        int w = vp[2], h = vp[3];
        if (w <= 0 || h <= 0) return;
        // A failed build sets broken inside build, so later frames stop at afterFrame.
        if (program == 0 && !build()) return;

        // estado que vamos trocar (e restaurar em finally)
        int prevProg = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] prevVp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevVp);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        // Unit 0 is selected before its binding is queried, so prevTex belongs to the same unit
        // the shader samples from and that gets restored.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        try {
            GL11.glGetError(); // limpa flags antigas pra nao culpar o codigo de agora
            // copia a imagem da FBO do frame pro nosso buffer, lendo dela sem trocar o alvo de desenho
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // Storage is allocated without data, because the copy below fills it.
            if (texW != w || texH != h) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                texW = w; texH = h;
            }
            // Copies the viewport rectangle, starting at vp[0],vp[1] of the read framebuffer, to
            // texel 0,0. The texture therefore holds exactly the viewport, matching vUv 0..1.
            GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, vp[0], vp[1], w, h);

            // redesenha a imagem com as gotas na mesma FBO do frame
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
            GL11.glViewport(vp[0], vp[1], w, h);
            // These tests are turned off so the triangle overwrites every pixel of the viewport
            // unconditionally.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(false);

            GL20.glUseProgram(program);
            GL20.glUniform1i(locScene, 0);
            GL20.glUniform1f(locWet, wet);
            // Seconds since this class was loaded; float precision slowly coarsens over long
            // sessions.
            GL20.glUniform1f(locTime, (System.nanoTime() - START) / 1e9f);
            // Scales x in the shader so drops stay round. For example, 1920/1080 gives about 1.78.
            GL20.glUniform1f(locAspect, (float) w / (float) h);
            GL30.glBindVertexArray(vao);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);

            // qualquer erro de GL acima desliga a lente (afterFrame marca broken)
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) throw new IllegalStateException("GL erro " + err);
        } finally {
            // Restores the texture binding before the active unit, so prevTex goes back onto unit
            // 0 and the caller's original unit is reselected afterwards. Capabilities are
            // re-enabled only if they were on, since the try block only ever disabled them.
            GL30.glBindVertexArray(prevVao);
            GL20.glUseProgram(prevProg);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
            GL13.glActiveTexture(prevActive);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
            GL11.glViewport(prevVp[0], prevVp[1], prevVp[2], prevVp[3]);
            if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            if (blend) GL11.glEnable(GL11.GL_BLEND);
            if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(depthMask);
        }
    }

    /**
     * Returns false and sets broken if either shader fails to compile or the program fails to
     * link.
     */
    static boolean build() {
        int vert = shader(GL20.GL_VERTEX_SHADER, VERT);
        int frag = shader(GL20.GL_FRAGMENT_SHADER, FRAG);
        if (vert == 0 || frag == 0) {
            broken = true;
            return false;
        }
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vert);
        GL20.glAttachShader(p, frag);
        GL20.glLinkProgram(p);
        // Deleting after linking only flags the shaders; the linked program keeps working.
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            SyleVex.log("gotas na lente: " + GL20.glGetProgramInfoLog(p));
            GL20.glDeleteProgram(p);
            broken = true;
            return false;
        }
        locScene = GL20.glGetUniformLocation(p, "uScene");
        locWet = GL20.glGetUniformLocation(p, "uWet");
        locTime = GL20.glGetUniformLocation(p, "uTime");
        locAspect = GL20.glGetUniformLocation(p, "uAspect");
        // Core profiles require a bound VAO for glDrawArrays even when there are no attributes.
        vao = GL30.glGenVertexArrays(); // atributo nenhum; precisa existir pro draw
        int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        tex = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Puts back the previous binding on whatever unit is active, so creating the texture
        // leaves the caller's texture state untouched.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
        // Set last, so a non-zero program means the uniforms, VAO and texture are all ready.
        program = p;
        return true;
    }

    /**
     * Returns the shader handle, or 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    static int shader(int type, String src) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, src);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            SyleVex.log("gotas na lente: " + GL20.glGetShaderInfoLog(s));
            GL20.glDeleteShader(s);
            return 0;
        }
        return s;
    }
}

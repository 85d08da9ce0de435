/*
 * Tests that shader text read through the hooked Shaders.read and ShaderPack.shader gets the mod's
 * code exactly once and still compiles and links on a GL 3.3 core context. They also check that
 * text lacking its markers comes back untouched, and that programs which fail to link are retried
 * at lower patch levels. The mod is loaded and a hidden window is created once before all tests.
 * The samples come from test resources, and linkError pairs each text with a generated companion
 * stage, so a single stage can be linked alone.
 */
package sylevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import example.Example;
import me.zed_0xff.zombie_buddy.Loader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import viewpoint.platform.GlProgram;
import viewpoint.platform.ShaderPack;
import viewpoint.platform.ShaderPacks;
import viewpoint.platform.Shaders;

/** J21, J22: shader texts read through the woven hooks get the mod's water, compile and link on GL. */
class PatchShaderTest {
    /** Renderer-side sample (see sample()), the name it is read under, a piece of the mod's code it gets. */
    private static final String[][] PASSES = {
        {"post.glsl", "shaders/post.frag", "poolpit_main();"},
        {"light.glsl", "shaders/light.frag", "poolpit_light();"},
        {"shell.glsl", "shaders/far_shell.frag", "ppShellNormal()"},
        {"shell-shaded.glsl", "shaders/far_shell_lit.frag", "poolReflect(color, vPos"},
        {"gbuffer.glsl", "shaders/gbuffer.frag", "poolBed(s);"},
        {"forward.glsl", "shaders/forward.frag", "poolForwardUnder(color, alpha"},
        {"far.glsl", "shaders/far.frag", "poolFarWater(vLocal.xz)"},
        {"mesh.glsl", "shaders/mesh.vert", "ppIcedPlant(v.offset)"},
        {"shadow.glsl", "shaders/shadow.vert", "ppBedShift(lifted"},
        {"model-vertex.glsl", "shaders/model.vert", "ppFishBend(world.xyz"},
        {"model-gbuffer.glsl", "shaders/model_gbuffer.frag", "ppWet(vPos"},
        {"pack-model.glsl", "gbuffers_entities.vsh", "vp_Color.rgb *="},
        {"pack-water.glsl", "gbuffers_water.fsh", "MINECRAFT_WATER_ALPHA = 0.45;"},
    };

    /**
     * GLFW handle of the hidden window whose context every test uses.
     */
    private static long window;

    @BeforeAll
    static void start() {
        // The mod is loaded before any shader text is read, since every test goes through its
        // hooks.
        Loader.load("sylevex");
        assertTrue(glfwInit(), "GLFW needs a display (xvfb-run)");
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        // A 3.3 core, forward-compatible context matches the "#version 330 core" of the samples.
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 3);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        window = glfwCreateWindow(64, 64, "PatchShaderTest", 0, 0);
        assertNotEquals(0L, window);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @AfterAll
    static void stop() {
        glfwDestroyWindow(window);
        glfwTerminate();
    }

    @Test
    void everyPassGetsTheModsCodeOnceAndStillCompiles() throws IOException {
        for (String[] pass : PASSES) {
            String text = sample(pass[0]);
            Shaders.put(pass[1], text);
            // Reset so the next assertion shows that this read set it.
            SyleVex.linkPatched = false;
            String out = Shaders.read(pass[1]);
            assertTrue(SyleVex.linkPatched, pass[0]);
            // Each patched text must contain its pass's piece of the mod's code and end with
            // SyleVex.DONE.
            assertTrue(out.contains(pass[2]) && out.endsWith(SyleVex.DONE), pass[0]);
            // a pack without its own text passes the patched text through its hook as well: patched once
            assertEquals(out, new ShaderPack("pack").shader(pass[1]), pass[0]);
            // An empty string means both stages compiled and the program linked.
            assertEquals("", linkError(pass[1], out), pass[0]);
        }
    }

    @Test
    void textWithoutItsMarkersComesBackUnchanged() throws IOException {
        String plain = "#version 330 core\nout vec4 c;\nvoid main() { c = vec4(1.0); }\n";
        String noDecl = sample("post.glsl").replace("in vec2 vUv;", "in vec2 vUv ;"); // POST_DECL missing
        // Neither text may change, and the flag must stay false.
        Shaders.put("shaders/plain.frag", plain);
        Shaders.put("shaders/nodecl/post.frag", noDecl);
        SyleVex.linkPatched = false;
        assertEquals(plain, Shaders.read("shaders/plain.frag"));
        assertEquals(noDecl, Shaders.read("shaders/nodecl/post.frag"));
        assertFalse(SyleVex.linkPatched);
    }

    @Test
    void programThatFailsAtFullLevelIsLinkedAgainLower() throws IOException {
        // The forward pass with so many samplers of its own that the full patch (noise, water map, ice
        // breaks) finds no texture unit left; level 2 computes the noise and fits.
        int extra = GL11.glGetInteger(GL20.GL_MAX_TEXTURE_IMAGE_UNITS) - 3;
        StringBuilder decl = new StringBuilder(), sum = new StringBuilder("tex.a");
        for (int i = 0; i < extra; i++) {
            decl.append("uniform sampler2D uExtra").append(i).append(";\n");
            sum.append(" + texture(uExtra").append(i).append(", vUv).a");
        }
        // Every extra sampler is read into alpha, so GL cannot drop any of them as unused.
        String frag = sample("forward.glsl").replace("void main()", decl + "void main()")
                .replace("float alpha = tex.a;", "float alpha = " + sum + ";");
        Shaders.put("shaders/crowded.frag", frag);
        Shaders.put("shaders/crowded.vert", companion(frag, true));
        GlProgram program = GlProgram.create("crowded", "shaders/crowded.vert", "shaders/crowded.frag");
        assertNotEquals(0, program.id());
        // Levels are keyed by program name plus the identity hash of the active pack.
        assertEquals(2, SyleVex.levelOf("crowded#" + System.identityHashCode(GlProgram.pack())));
    }

    @Test
    void relinkUnderAPackWhoseTextClashesWithTheModGoesDownToNoPatch() throws IOException {
        String frag = sample("forward.glsl");
        Shaders.put("shaders/clash.frag", frag);
        Shaders.put("shaders/clash.vert", companion(frag, true));
        GlProgram program = GlProgram.create("clash", "shaders/clash.vert", "shaders/clash.frag");
        assertNotEquals(0, program.id());
        // The pack's own text declares a uPP of its own: every patched level clashes, level 0 links.
        ShaderPacks.Active pack = new ShaderPacks.Active(new ShaderPack("clashing")
                .put("shaders/clash.frag", frag.replace("void main()", "uniform float uPP;\nvoid main()")));
        // Standard output is captured to read the retry messages, and restored in finally even if
        // the relink throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        String outcome;
        try {
            outcome = GlProgram.relinkAll(pack);
        } finally {
            System.setOut(old);
        }
        assertNull(outcome); // RelinkRetry hands back the successful relink
        assertEquals(0, SyleVex.levelOf("clash#" + System.identityHashCode(pack)));
        assertNotEquals(0, program.id());
        assertEquals(-1, GL20.glGetUniformLocation(program.id(), "uPoolNoise"));
        // Each retry line names the level tried next; step collects them in order.
        Matcher step = Pattern.compile("clash: a placa de video recusou o programa com o mod \\(.*\\); tentando de novo: (.*)")
                .matcher(out.toString());
        StringBuilder steps = new StringBuilder();
        while (step.find()) steps.append(step.group(1)).append('|');
        // The retries must step from level 2 through 1 down to 0.
        assertEquals(SyleVex.LEVELS[2] + "|" + SyleVex.LEVELS[1] + "|" + SyleVex.LEVELS[0] + "|", steps.toString());
    }

    /** A renderer-side sample: the post pass is the example host's own text, the others are in resources/shaders. */
    static String sample(String file) throws IOException {
        if (file.equals("post.glsl")) return Example.POST_FRAG;
        try (InputStream in = PatchShaderTest.class.getResourceAsStream("/shaders/" + file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Compiles the text (stage by its name) with a companion stage and links them: "" or the GL log. */
    private static String linkError(String name, String text) {
        // Names ending in .vert or .vsh are vertex stages; all others are fragment stages.
        boolean frag = !name.endsWith(".vert") && !name.endsWith(".vsh");
        int program = GL20.glCreateProgram();
        for (boolean own : new boolean[] {true, false}) {
            // own == frag picks the text's own stage on the first pass and the other stage on the
            // second.
            int shader = GL20.glCreateShader(own == frag ? GL20.GL_FRAGMENT_SHADER : GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, own ? text : companion(text, frag));
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                return GL20.glGetShaderInfoLog(shader);
            }
            GL20.glAttachShader(program, shader);
        }
        GL20.glLinkProgram(program);
        // The link log is returned only on failure, otherwise "".
        return GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE ? GL20.glGetProgramInfoLog(program) : "";
    }

    /** The other stage: the varyings the text reads (fragment) or writes (vertex), and an empty main. */
    static String companion(String text, boolean ofFragment) {
        StringBuilder out = new StringBuilder("#version 330 core\n");
        // Matches one-name declarations at line start, with an optional "flat". For a fragment,
        // "flat in int vKind;" becomes "flat out int vKind;".
        Matcher m = Pattern.compile("(?m)^(flat )?" + (ofFragment ? "in" : "out") + " (\\w+) (\\w+);").matcher(text);
        while (m.find()) {
            out.append(m.group(1) == null ? "" : "flat ").append(ofFragment ? "out " : "in ")
                    .append(m.group(2)).append(' ').append(m.group(3)).append(";\n");
        }
        // A fragment text gets a vertex main that writes gl_Position; a vertex text gets a
        // fragment stage writing an output named c.
        return out.append(ofFragment ? "void main() { gl_Position = vec4(0.0); }\n"
                : "out vec4 c;\nvoid main() { c = vec4(0.0); }\n").toString();
    }
}

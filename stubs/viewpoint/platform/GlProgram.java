// Stand-in for the renderer's viewpoint.platform.GlProgram: a GL program linked from two named shader texts.
package viewpoint.platform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * Every call needs a current GL context (3.3 core for the mod's programs). A program whose link
 * failed is still returned by {@link #create}, with {@code id() == 0}; {@link #lastError()} holds
 * the GL info log of the last failure.
 */
public class GlProgram {
    /** Every created program; {@link #relinkAll} relinks them all. */
    private static final List<GlProgram> all = new CopyOnWriteArrayList<>();
    private static volatile String lastError;

    final String name;
    final String vertex;
    final String fragment;
    private volatile int id;
    private final Map<String, Integer> locations = new ConcurrentHashMap<>();

    GlProgram(String name, String vertex, String fragment) {
        this.name = name;
        this.vertex = vertex;
        this.fragment = fragment;
    }

    /** Compiles and links the two shaders under the active pack and keeps the program for relinks. */
    public static GlProgram create(String name, String vertex, String fragment) {
        GlProgram program = new GlProgram(name, vertex, fragment);
        Integer linked = program.link(pack());
        if (linked != null) program.adopt(linked);
        all.add(program);
        return program;
    }

    /** Relinks every program against the pack, which becomes the active one; null or the first error. */
    public static String relinkAll(ShaderPacks.Active pack) {
        ShaderPacks.current = pack;
        String first = null;
        for (GlProgram program : all) {
            Integer linked = program.link(pack);
            if (linked != null) program.adopt(linked);
            else if (first == null) first = program.name + ": " + lastError;
        }
        return first;
    }

    public static ShaderPacks.Active pack() {
        return ShaderPacks.current;
    }

    /** The GL info log (or reason) of the last failed compile or link. */
    public static String lastError() {
        return lastError;
    }

    /** Reads both texts through the pack, compiles and links them; the new GL program id, or null. */
    Integer link(ShaderPacks.Active pack) {
        ShaderPacks.Active from = pack != null ? pack : new ShaderPacks.Active(null);
        int vs = compile(GL20.GL_VERTEX_SHADER, vertex, from.source(vertex));
        if (vs == 0) return null;
        int fs = compile(GL20.GL_FRAGMENT_SHADER, fragment, from.source(fragment));
        if (fs == 0) {
            GL20.glDeleteShader(vs);
            return null;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        GL20.glDetachShader(program, vs);
        GL20.glDetachShader(program, fs);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            lastError = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            return null;
        }
        return program;
    }

    private static int compile(int type, String shader, String text) {
        if (text == null) {
            lastError = "no text for shader " + shader;
            return 0;
        }
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, text);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            lastError = shader + ": " + GL20.glGetShaderInfoLog(id);
            GL20.glDeleteShader(id);
            return 0;
        }
        return id;
    }

    /** Takes over a program returned by {@link #link}, deleting the one held before. */
    void adopt(int program) {
        int old = id;
        id = program;
        locations.clear();
        if (old != 0 && old != program) GL20.glDeleteProgram(old);
    }

    /** The GL program id; 0 when the program never linked. */
    public int id() {
        return id;
    }

    public void use() {
        GL20.glUseProgram(id);
    }

    /** Whether the linked program has an active uniform of that name. */
    public boolean has(String uniform) {
        return location(uniform) >= 0;
    }

    /** Points a sampler uniform at a texture unit (the program is made current for the call). */
    public void sampler(String uniform, int unit) {
        int at = location(uniform);
        if (at < 0) return;
        int current = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (current != id) GL20.glUseProgram(id);
        GL20.glUniform1i(at, unit);
        if (current != id) GL20.glUseProgram(current);
    }

    private int location(String uniform) {
        int program = id;
        if (program == 0) return -1;
        return locations.computeIfAbsent(uniform, u -> GL20.glGetUniformLocation(program, u));
    }

    @Override
    public String toString() {
        return "GlProgram[" + name + ", id " + id + "]";
    }
}

// Stand-in for the renderer's viewpoint.platform.ShaderPack: a shader pack that may replace shader texts.
package viewpoint.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShaderPack {
    public final String name;
    /** The pack's own texts by shader name; names it lacks fall back to {@link Shaders#read}. */
    public final Map<String, String> texts = new ConcurrentHashMap<>();

    public ShaderPack(String name) {
        this.name = name;
    }

    /** Stores the pack's text for one shader. */
    public ShaderPack put(String shader, String text) {
        texts.put(shader, text);
        return this;
    }

    /** The pack's text for the name, else the renderer's own. Hooked: the mod patches the text. */
    public String shader(String name) {
        String text = texts.get(name);
        return text != null ? text : Shaders.read(name);
    }
}

// Stand-in for the renderer's viewpoint.platform.Shaders: the renderer's own shader texts, by name.
package viewpoint.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Shaders {
    /** Shader texts by name (for example "shaders/post.frag"); a host or a test puts them in. */
    public static final Map<String, String> texts = new ConcurrentHashMap<>();

    /** Stores the text of one shader. */
    public static void put(String name, String text) {
        texts.put(name, text);
    }

    /** The text held for the name, or null when there is none. Hooked: the mod patches the text. */
    public static String read(String name) {
        return texts.get(name);
    }
}

// Stand-in for the game's zombie.core.textures.Texture: a named texture; loading one by name makes it once.
package zombie.core.textures;

import java.util.HashMap;
import java.util.Map;

public class Texture {
    private static final Map<String, Texture> loaded = new HashMap<>();

    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    /** A copy of another texture, with its name; a distinct object. */
    public Texture(Texture other) {
        this.name = other.name;
    }

    /** The texture loaded under this name, made on first use (the stand-in has no image files). */
    public static Texture load(String name) {
        return loaded.computeIfAbsent(name, Texture::new);
    }

    public String getName() {
        return name;
    }
}

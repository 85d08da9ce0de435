// Stand-in for the game's zombie.iso.sprite.IsoSpriteManager: the sprites by name.
package zombie.iso.sprite;

import java.util.HashMap;

public class IsoSpriteManager {
    public static IsoSpriteManager instance = new IsoSpriteManager();

    public final HashMap<String, IsoSprite> namedMap = new HashMap<>();
}

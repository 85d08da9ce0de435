// Stand-in for the game's zombie.iso.sprite.IsoSprite: a named tile with its texture, flags and floor bit.
package zombie.iso.sprite;

import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;

public class IsoSprite {
    public String name;
    public Texture texture;
    /** The tile is a floor a character can stand on. */
    public boolean solidfloor;
    private final PropertyContainer properties = new PropertyContainer();

    public IsoSprite(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PropertyContainer getProperties() {
        return properties;
    }

    /** Gives the sprite the texture loaded under that name. */
    public void LoadSingleTexture(String textureName) {
        texture = Texture.load(textureName);
    }
}

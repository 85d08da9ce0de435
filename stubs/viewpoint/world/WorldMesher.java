// Stand-in for the renderer's viewpoint.world.WorldMesher: emits the textured quads of a chunk level.
package viewpoint.world;

import zombie.core.textures.Texture;

public class WorldMesher {
    /** Appends one quad for the square {@code slot} (0..63) with its texture, flags and scene height. */
    public static void emit(Recipe recipe, int slot, Texture texture, int flags, float height) {
        Recipe.Op op = new Recipe.Op();
        op.kind = Recipe.QUAD;
        op.owner = slot << 2;
        op.texture = texture;
        op.flags = flags;
        op.height = height;
        recipe.ops.add(op);
    }
}

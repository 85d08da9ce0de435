// Stand-in for the renderer's viewpoint.world.FloorSpans: emits the flat floors of a chunk level.
package viewpoint.world;

import viewpoint.render.FloorArt;
import zombie.iso.IsoChunk;

public class FloorSpans {
    public static final int FLAGS = 0x44;

    /** Appends a flat floor op at scene height spanZ for every square of the art. */
    public static void emit(Recipe span, IsoChunk chunk, int z, FloorArt art, float spanZ) {
        for (int slot = 0; slot < 64; slot++) {
            if (!art.present(slot)) continue;
            Recipe.Op op = new Recipe.Op();
            op.kind = Recipe.FLOOR;
            op.raw = Recipe.flat(slot, spanZ, FLAGS);
            op.owner = slot << 2 | 3;
            op.flags = FLAGS;
            op.height = spanZ;
            span.ops.add(op);
        }
    }
}

// Stand-in for the renderer's viewpoint.world.ChunkBuilds: rebuilds the mesh recipe of a chunk level.
package viewpoint.world;

import java.util.Objects;
import viewpoint.render.FloorArt;
import zombie.iso.IsoChunk;

public class ChunkBuilds {
    /**
     * Rebuilds {@code into} for level z of the chunk: floors at scene height spanZ when
     * {@code floors}, blood stains gathered when {@code blood}; {@code synchronous} = built on the
     * caller's thread at once (always so here). Returns the recipe.
     */
    public static Recipe rebuild(Recipe into, IsoChunk chunk, int z, FloorArt art, float spanZ,
            int generation, boolean floors, boolean blood, boolean synchronous) {
        Objects.requireNonNull(chunk, "chunk");
        into.ops.clear();
        into.generation = generation;
        if (floors) FloorSpans.emit(into, chunk, z, art, spanZ);
        if (blood) FloorGather.bloodOf(chunk, z);
        return into;
    }
}

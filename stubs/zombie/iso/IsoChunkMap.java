// Stand-in for the game's zombie.iso.IsoChunkMap: a player's window of loaded chunks.
package zombie.iso;

public class IsoChunkMap {
    private final IsoCell cell;

    public IsoChunkMap(IsoCell cell) {
        this.cell = cell;
    }

    /** The loaded chunks (a fresh array). */
    public IsoChunk[] getChunks() {
        return cell.chunkArray();
    }
}

// Stand-in for the game's zombie.iso.IsoChunk: an 8x8 column of squares; records blood splats and render invalidations.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

public class IsoChunk {
    public static final int SIZE = 8;

    /** Chunk coordinates: squares wx*8 .. wx*8+7. */
    public int wx, wy;
    public boolean loaded = true;
    /** Splats stored by {@link #addBloodSplat}: {x, y, z, type}. */
    public final List<float[]> bloodSplats = new ArrayList<>();
    /** Calls of {@link #invalidateRenderChunkLevel}: {level, flags}. */
    public final List<long[]> invalidatedLevels = new ArrayList<>();
    /** Calls of {@link #invalidateRenderChunkLevels}: the flags. */
    public final List<Long> invalidatedAll = new ArrayList<>();
    private final List<IsoGridSquare> squares = new ArrayList<>();

    public IsoChunk(int wx, int wy) {
        this.wx = wx;
        this.wy = wy;
    }

    void add(IsoGridSquare sq) {
        squares.add(sq);
        sq.chunk = this;
    }

    void remove(IsoGridSquare sq) {
        squares.remove(sq);
        sq.chunk = null;
    }

    /** Lowest level holding a square (0 when empty). */
    public int getMinLevel() {
        int min = Integer.MAX_VALUE;
        for (IsoGridSquare sq : squares) min = Math.min(min, sq.getZ());
        return squares.isEmpty() ? 0 : min;
    }

    /** Highest level holding a square (0 when empty). */
    public int getMaxLevel() {
        int max = Integer.MIN_VALUE;
        for (IsoGridSquare sq : squares) max = Math.max(max, sq.getZ());
        return squares.isEmpty() ? 0 : max;
    }

    /** Stores a floor blood splat at world position x, y and level z. */
    public void addBloodSplat(float x, float y, float z, int type) {
        bloodSplats.add(new float[] {x, y, z, type});
    }

    /** Asks for one level of the chunk to be rebuilt for drawing. */
    public void invalidateRenderChunkLevel(int level, long flags) {
        invalidatedLevels.add(new long[] {level, flags});
    }

    /** Asks for every level of the chunk to be rebuilt for drawing. */
    public void invalidateRenderChunkLevels(long flags) {
        invalidatedAll.add(flags);
    }
}

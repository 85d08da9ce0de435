// Stand-in for the renderer's viewpoint.render.FloorArt: which squares of a chunk level have floor art.
package viewpoint.render;

public class FloorArt {
    /** Bit y * 8 + x set = the square (x, y) of the chunk has a floor. */
    public final long mask;

    public FloorArt(long mask) {
        this.mask = mask;
    }

    public boolean present(int slot) {
        return slot >= 0 && slot < 64 && (mask >>> slot & 1L) != 0;
    }
}

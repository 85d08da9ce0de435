// Stand-in for the game's zombie.pathfind.nativeCode.SquareUpdateTask: the native pathfinder's walk bits of a square, as a long.
package zombie.pathfind.nativeCode;

import zombie.iso.IsoGridSquare;

public class SquareUpdateTask {
    /** The Java pathfinder's bits, widened to long. */
    public static long getBits(IsoGridSquare square) {
        return zombie.pathfind.SquareUpdateTask.bitsOf(square);
    }
}

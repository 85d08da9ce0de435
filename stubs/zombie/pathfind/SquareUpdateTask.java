// Stand-in for the game's zombie.pathfind.SquareUpdateTask: the Java pathfinder's walk bits of a square.
package zombie.pathfind;

import zombie.iso.IsoGridSquare;
import zombie.iso.SpriteDetails.IsoFlagType;

public class SquareUpdateTask {
    /** Bits of a square: 0x1 walkable floor, 0x2 solid, 0x4 see-through solid, 0x8 water. */
    public static final int FLOOR = 0x1, SOLID = 0x2, SOLID_TRANS = 0x4, WATER = 0x8;

    public static int getBits(IsoGridSquare square) {
        return bitsOf(square);
    }

    /** The bits, shared with the native pathfinder's task. */
    public static int bitsOf(IsoGridSquare square) {
        if (square == null) return 0;
        int bits = 0;
        if (square.isSolidFloor()) bits |= FLOOR;
        if (square.isSolid()) bits |= SOLID;
        if (square.isSolidTrans()) bits |= SOLID_TRANS;
        if (square.getProperties().has(IsoFlagType.water)) bits |= WATER;
        return bits;
    }
}

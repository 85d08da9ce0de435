// Stand-in for the renderer's viewpoint.world.FloorDecals: snow and corpse cards drawn on floors.
package viewpoint.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import zombie.iso.IsoGridSquare;
import zombie.iso.objects.IsoDeadBody;

public class FloorDecals {
    /** Squares that got a snow decal. */
    public static final List<IsoGridSquare> snowed = new CopyOnWriteArrayList<>();

    /** Adds the snow decal of a square; true when added. */
    public static boolean snow(IsoGridSquare square) {
        if (square == null) return false;
        snowed.add(square);
        return true;
    }

    /**
     * The floor card of a body: four corners (world x, world y, u, v) at 0..15 and the card's scene
     * height at 16, the floor of the body's level.
     */
    public static float[] card(IsoDeadBody body) {
        float x = body.getX(), y = body.getY();
        float[] card = new float[17];
        float[][] corners = {
                {-0.5f, -0.5f, 0f, 0f}, {0.5f, -0.5f, 1f, 0f}, {0.5f, 0.5f, 1f, 1f}, {-0.5f, 0.5f, 0f, 1f}};
        for (int i = 0; i < 4; i++) {
            card[i * 4] = x + corners[i][0];
            card[i * 4 + 1] = y + corners[i][1];
            card[i * 4 + 2] = corners[i][2];
            card[i * 4 + 3] = corners[i][3];
        }
        card[16] = (float) Math.floor(body.getZ()) * 2.4494896f;
        return card;
    }
}

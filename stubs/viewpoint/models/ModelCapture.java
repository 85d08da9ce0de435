// Stand-in for the renderer's viewpoint.models.ModelCapture: captures a character's model into the draws.
package viewpoint.models;

import org.joml.Matrix4f;
import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.characters.IsoGameCharacter;

public class ModelCapture {
    /** Placement of the character being captured (scene space); final once {@link #placed} ran. */
    public static Matrix4f place = new Matrix4f();

    /** Places the character and adds its draw; returns the draw id. */
    public static int capture(ModelDraws draws, Frame frame, IsoGameCharacter character) {
        draws.beginSlot();
        frame.place(place, character.getX(), character.getY(), character.getZ());
        placed();
        return draws.add(character, null, null, new Matrix4f(place));
    }

    /** The placement of the current capture is done. */
    public static void placed() {
    }
}

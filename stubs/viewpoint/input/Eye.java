// Stand-in for the renderer's viewpoint.input.Eye: puts the first-person eye at a character's head.
package viewpoint.input;

import viewpoint.core.Frame;
import zombie.characters.IsoGameCharacter;

public class Eye {
    /** Eye height above the character's feet, in levels. */
    public static float height = 0.6f;

    /** Sets the frame's eye (scene space) to the character's eye. */
    public static void put(IsoGameCharacter character, Frame frame) {
        frame.eyeX = frame.camX - character.getX();
        frame.eyeY = (character.getZ() + height - frame.camZ) * Frame.STOREY;
        frame.eyeZ = frame.camY - character.getY();
    }
}

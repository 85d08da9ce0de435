// Stand-in for the renderer's viewpoint.camera.CameraCapture: which squares block the camera.
package viewpoint.camera;

import viewpoint.core.Frame;
import zombie.iso.IsoGridSquare;

public class CameraCapture {
    /** Bits of what a square holds for the camera: 1 = loaded, 4 = solid floor (blocks the view). */
    public static byte blocks(Frame frame, IsoGridSquare square) {
        if (square == null) return 0;
        return (byte) (square.isSolidFloor() ? 5 : 1);
    }
}

// Stand-in for the renderer's viewpoint.models.VehicleCapture: captures a vehicle's model into the draws.
package viewpoint.models;

import org.joml.Matrix4f;
import viewpoint.core.Frame;
import viewpoint.render.ModelDraws;
import zombie.vehicles.BaseVehicle;

public class VehicleCapture {
    /** Placement of the vehicle being captured (scene space); final once {@link #placed} ran. */
    public static Matrix4f place = new Matrix4f();

    /** Places the vehicle and adds its draw; returns the draw id. */
    public static int capture(ModelDraws draws, Frame frame, BaseVehicle vehicle) {
        draws.beginSlot();
        frame.place(place, vehicle.getX(), vehicle.getY(), vehicle.getZ());
        placed();
        return draws.add(vehicle, null, null, new Matrix4f(place));
    }

    /** The placement of the current capture is done. */
    public static void placed() {
    }
}

// Stand-in for the game's zombie.core.physics.Bullet: the native vehicle physics; records what it is handed.
package zombie.core.physics;

import java.util.ArrayList;
import java.util.List;

public class Bullet {
    /**
     * Calls, in order: {"setVehicleVelocityMultiplier", id, maxSpeed, multiplier},
     * {"setVehicleParams", id, float[] copy} or {"controlVehicle", id, engineForce, brakingForce, steering}.
     */
    public static final List<Object[]> calls = new ArrayList<>();

    public static void setVehicleVelocityMultiplier(int vehicleId, float maxSpeed, float multiplier) {
        calls.add(new Object[] {"setVehicleVelocityMultiplier", vehicleId, maxSpeed, multiplier});
    }

    /** The physics keeps its own copy of the wheel parameters. */
    public static void setVehicleParams(int vehicleId, float[] params) {
        calls.add(new Object[] {"setVehicleParams", vehicleId, params.clone()});
    }

    public static void controlVehicle(int vehicleId, float engineForce, float brakingForce, float steering) {
        calls.add(new Object[] {"controlVehicle", vehicleId, engineForce, brakingForce, steering});
    }
}

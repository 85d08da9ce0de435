// Stand-in for the game's zombie.core.physics.CarController: the driver's current engine, brake and steering inputs.
package zombie.core.physics;

public class CarController {
    public float engineForce, brakingForce;
    private float vehicleSteering;

    public float getVehicleSteering() {
        return vehicleSteering;
    }

    public void setVehicleSteering(float vehicleSteering) {
        this.vehicleSteering = vehicleSteering;
    }
}

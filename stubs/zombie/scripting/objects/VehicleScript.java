// Stand-in for the game's zombie.scripting.objects.VehicleScript: a vehicle model's name, size, wheels and areas.
package zombie.scripting.objects;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

public class VehicleScript {
    private final String fullName;
    private int wheelCount = 4;
    /** Size: x width, y height, z length. */
    private final Vector3f extents = new Vector3f(1.9f, 1.5f, 4.5f);
    private float maxSpeed = 70f;
    /** Areas by name: {side offset, along offset, width, length} in the vehicle's frame. */
    private final Map<String, float[]> areas = new HashMap<>();

    public VehicleScript(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    public int getWheelCount() {
        return wheelCount;
    }

    public void setWheelCount(int wheelCount) {
        this.wheelCount = wheelCount;
    }

    public Vector3f getExtents() {
        return extents;
    }

    /** Top speed. */
    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float[] getArea(String name) {
        return areas.get(name);
    }

    public void setArea(String name, float side, float along, float width, float length) {
        areas.put(name, new float[] {side, along, width, length});
    }
}

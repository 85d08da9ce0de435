// Stand-in for the renderer's viewpoint.input.Look: the camera's look angles, in radians.
package viewpoint.input;

public class Look {
    public static volatile float yaw;
    public static volatile float pitch;
}

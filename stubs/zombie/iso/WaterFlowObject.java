// Stand-in for the game's zombie.iso.WaterFlowObject: one river flow record (where, which way, how fast).
package zombie.iso;

public class WaterFlowObject {
    public float x, y;
    /** Flow direction, radians. */
    public float radians;
    public float speed;

    public WaterFlowObject(float x, float y, float radians, float speed) {
        this.x = x;
        this.y = y;
        this.radians = radians;
        this.speed = speed;
    }
}

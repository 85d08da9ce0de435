// Stand-in for the game's zombie.iso.IsoMovingObject: an object with a position that stands on a square.
package zombie.iso;

public class IsoMovingObject extends IsoObject {
    protected float x, y, z;
    protected float lastX, lastY, lastZ;
    protected float nextX, nextY;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    /** Moving also moves the object onto the square under its new position (null where none is loaded). */
    public void setX(float x) {
        this.x = x;
        squareFromPosition();
    }

    public void setY(float y) {
        this.y = y;
        squareFromPosition();
    }

    public void setZ(float z) {
        this.z = z;
        squareFromPosition();
    }

    public float getLastX() {
        return lastX;
    }

    public float getLastY() {
        return lastY;
    }

    public float getLastZ() {
        return lastZ;
    }

    public void setLastX(float lastX) {
        this.lastX = lastX;
    }

    public void setLastY(float lastY) {
        this.lastY = lastY;
    }

    public void setLastZ(float lastZ) {
        this.lastZ = lastZ;
    }

    public float getNextX() {
        return nextX;
    }

    public float getNextY() {
        return nextY;
    }

    public void setNextX(float nextX) {
        this.nextX = nextX;
    }

    public void setNextY(float nextY) {
        this.nextY = nextY;
    }

    /** The square the object stands on. */
    public IsoGridSquare getCurrentSquare() {
        return square;
    }

    public void setCurrent(IsoGridSquare square) {
        this.square = square;
    }

    /** Horizontal distance to another object. */
    public float DistTo(IsoMovingObject other) {
        return (float) Math.hypot(other.getX() - x, other.getY() - y);
    }

    private void squareFromPosition() {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return;
        square = cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}

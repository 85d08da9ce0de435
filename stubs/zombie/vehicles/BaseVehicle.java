// Stand-in for the game's zombie.vehicles.BaseVehicle: a vehicle with heading, velocity, seats, parts, engine and physics hand-offs.
package zombie.vehicles;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import zombie.audio.BaseSoundEmitter;
import zombie.characters.IsoGameCharacter;
import zombie.core.physics.Bullet;
import zombie.core.physics.CarController;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.scripting.objects.VehicleScript;

public class BaseVehicle extends IsoMovingObject {
    /** Wheel parameters handed to the physics, six floats per wheel, shared by all vehicles. */
    public static float[] wheelParams = new float[4 * 6];

    public enum engineStateTypes { Idle, Starting, Running }

    /** The parts of a vehicle, in order. */
    public static class Parts extends ArrayList<VehiclePart> {
        /** The part with id "Engine", or null. */
        public VehiclePart getEngine() {
            for (VehiclePart p : this) if ("Engine".equals(p.getId())) return p;
            return null;
        }
    }

    /** The physics' id of the vehicle (also its network id). */
    public int vehicleId;
    private VehicleScript script;
    /** Heading in the x/y plane, radians; 0 faces +x. */
    private float direction;
    private final Vector3f velocity = new Vector3f();
    private float mass = 1000f;
    private boolean physicsActive = true;
    private engineStateTypes engineState = engineStateTypes.Idle;
    private final CarController controller = new CarController();
    private final IsoGameCharacter[] seats = new IsoGameCharacter[4];
    private final Parts parts = new Parts();
    private final BaseSoundEmitter emitter = new BaseSoundEmitter();
    /** Parts whose condition was sent to the other players, in order. */
    public final List<VehiclePart> transmittedParts = new ArrayList<>();

    public BaseVehicle(int vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getId() {
        return vehicleId;
    }

    public VehicleScript getScript() {
        return script;
    }

    public void setScript(VehicleScript script) {
        this.script = script;
    }

    // ---- motion ----

    public void setDirection(float radians) {
        direction = radians;
    }

    /** Unit heading: x and z are the world x and y directions. */
    public Vector3f getForwardVector(Vector3f out) {
        return out.set((float) Math.cos(direction), 0f, (float) Math.sin(direction));
    }

    public Vector3f getLinearVelocity(Vector3f out) {
        return out.set(velocity);
    }

    public void setLinearVelocity(float x, float y, float z) {
        velocity.set(x, y, z);
    }

    /** Speed from the velocity (metres per second), in km/h. */
    public float getCurrentSpeedKmHour() {
        return velocity.length() * 3.6f;
    }

    public float getMass() {
        return mass;
    }

    public void setMass(float mass) {
        this.mass = mass;
    }

    public boolean isPhysicsActive() {
        return physicsActive;
    }

    public void setPhysicsActive(boolean physicsActive) {
        this.physicsActive = physicsActive;
    }

    public CarController getController() {
        return controller;
    }

    public BaseSoundEmitter getEmitter() {
        emitter.setPos(getX(), getY(), getZ());
        return emitter;
    }

    // ---- seats ----

    /** Seats a character (or empties the seat with null); seat 0 is the driver's. */
    public void setPassenger(int seat, IsoGameCharacter character) {
        IsoGameCharacter old = seats[seat];
        if (old != null) old.setVehicle(null);
        seats[seat] = character;
        if (character != null) character.setVehicle(this);
    }

    public IsoGameCharacter getPassenger(int seat) {
        return seats[seat];
    }

    public IsoGameCharacter getDriver() {
        return seats[0];
    }

    // ---- engine ----

    public engineStateTypes getEngineState() {
        return engineState;
    }

    public void setEngineState(engineStateTypes engineState) {
        this.engineState = engineState;
    }

    public boolean isEngineRunning() {
        return engineState == engineStateTypes.Running;
    }

    public void shutOff() {
        engineState = engineStateTypes.Idle;
    }

    // ---- parts ----

    public Parts getParts() {
        return parts;
    }

    public void addPart(VehiclePart part) {
        parts.add(part);
    }

    public int getPartCount() {
        return parts.size();
    }

    public VehiclePart getPartByIndex(int index) {
        return index >= 0 && index < parts.size() ? parts.get(index) : null;
    }

    /** Sends a part's condition to the other players (recorded). */
    public void transmitPartCondition(VehiclePart part) {
        transmittedParts.add(part);
    }

    /** Whether the character stands in the named area of the vehicle (see {@link VehicleScript#setArea}). */
    public boolean isInArea(String area, IsoGameCharacter character) {
        float[] a = script == null || area == null ? null : script.getArea(area);
        if (a == null || character == null) return false;
        float fx = (float) Math.cos(direction), fy = (float) Math.sin(direction);
        float dx = character.getX() - getX(), dy = character.getY() - getY();
        float along = dx * fx + dy * fy;
        float side = -dx * fy + dy * fx;
        return Math.abs(side - a[0]) <= a[2] / 2 && Math.abs(along - a[1]) <= a[3] / 2;
    }

    /**
     * The part the character can use from where it stands: on foot, on the vehicle's level, in the
     * part's area, and with a "use" function. {@code checkDistance} also asks it to be within 6 squares.
     */
    public VehiclePart getUseablePart(IsoGameCharacter character, boolean checkDistance) {
        if (character == null || character.getVehicle() != null) return null;
        if ((int) Math.floor(character.getZ()) != (int) Math.floor(getZ())) return null;
        if (checkDistance && character.DistTo(this) > 6f) return null;
        for (VehiclePart p : parts) {
            String use = p.getLuaFunction("use");
            if (p.getArea() != null && use != null && !use.isEmpty() && isInArea(p.getArea(), character)) return p;
        }
        return null;
    }

    // ---- getting out ----

    /** Whether the square 1.6 to one side (-1 left, +1 right of the heading) has no free floor. */
    boolean sideBlocked(int side) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return true;
        float px = -(float) Math.sin(direction), py = (float) Math.cos(direction);
        int tx = (int) Math.floor(getX() + px * side * 1.6f), ty = (int) Math.floor(getY() + py * side * 1.6f);
        IsoGridSquare sq = cell.getGridSquare(tx, ty, (int) Math.floor(getZ() + 0.01f));
        return sq == null || !sq.isSolidFloor() || sq.isSolid() || sq.isSolidTrans();
    }

    /** Even seats get out on the left, odd seats on the right. */
    static int sideOf(int seat) {
        return seat % 2 == 0 ? -1 : 1;
    }

    /** Whether the seat's door side has no free floor to step onto. */
    public boolean isExitBlocked(int seat) {
        return sideBlocked(sideOf(seat));
    }

    public boolean isExitBlocked(IsoGameCharacter character, int seat) {
        return sideBlocked(sideOf(seat));
    }

    /** Whether neither side has free floor (the occupant cannot climb across either). */
    public boolean isExitBlocked2(int seat) {
        return sideBlocked(sideOf(seat)) && sideBlocked(-sideOf(seat));
    }

    // ---- physics updates: each hands its values to Bullet ----

    /** Hands the physics the top speed from the script, with no slowing. */
    public void updateVelocityMultiplier() {
        Bullet.setVehicleVelocityMultiplier(vehicleId, script == null ? 0f : script.getMaxSpeed(), 1f);
    }

    /** Hands the physics the shared wheel parameters. */
    public void updateBulletStats() {
        Bullet.setVehicleParams(vehicleId, wheelParams);
    }

    /** Hands the physics the driver's inputs. */
    public void updatePhysics() {
        Bullet.controlVehicle(vehicleId, controller.engineForce, controller.brakingForce, controller.getVehicleSteering());
    }
}

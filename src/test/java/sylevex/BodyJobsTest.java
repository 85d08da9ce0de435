/*
 * Runs the mod's water code for cars, corpses, zombies, ragdolls and swimmers in one scene built
 * once by world(). Each test checks mod data, positions and drawn model records. Objects come in
 * through place(), which records them so clear() can remove them after each test and reset the
 * shared player's variables, frame time and client flag. tick() sleeps past a 50 ms gate and then
 * calls the woven shouldBeFalling. Several expectations therefore rest on real sleeps. Drawn
 * heights are compared as world heights times S.
 */
package sylevex;

import static org.junit.jupiter.api.Assertions.*;

import example.Example;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.Frame;
import viewpoint.input.Eye;
import viewpoint.models.CorpseCapture;
import viewpoint.models.ModelCapture;
import viewpoint.models.VehicleCapture;
import viewpoint.render.FarRelief;
import viewpoint.render.FrameContext;
import viewpoint.render.ModelDraws;
import viewpoint.world.FloorDecals;
import zombie.GameTime;
import zombie.characterTextures.BloodBodyPartType;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.Bullet;
import zombie.core.physics.RagdollController;
import zombie.inventory.types.Clothing;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWaterFlow;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.WaterFlowObject;
import zombie.iso.objects.IsoDeadBody;
import zombie.network.GameClient;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;
import zombie.world.moddata.GlobalModData;

/** J29-J33: cars, corpses, swimming zombies, ragdolls and the model pose in water. */
class BodyJobsTest {
    /**
     * Factor from a world height to a drawn scene height: a hull 1.2 down is expected at -1.2 * S
     * in a draw record.
     */
    static final float S = 2.4494896f;
    static IsoCell cell;
    static IsoPlayer player;
    /**
     * Next vehicle id. car() post-increments it, so each car gets its own id, which lastCall
     * matches against.
     */
    static int ids = 100;
    /**
     * Everything a test placed through place(); clear() removes these objects and empties the
     * list.
     */
    static final java.util.List<IsoMovingObject> placed = new java.util.ArrayList<>();

    /**
     * Level-0 lakes over floorless squares (levels -1 and -2 exist under them): 1.2 deep at 100..129,
     * a river (ppf, one flow record) 1.2 deep at 100..119 x 135..144, 0.40 at 140..149 x 100..109,
     * 0.3 at 140..149 x 120..129, a bed rising 0.2 a tile eastwards at 160..164 (1.4 to 0.4 deep);
     * a pool on level 1 at 180..184 x 100..104 with a floor at (185, 101, 1) and nothing under them;
     * ground around, from 90 to 199 x 90 to 159.
     */
    @BeforeAll
    static void world() {
        Example.load();
        Example.window();
        cell = IsoWorld.instance.getCell();
        GlobalModData.instance.add("PoolPitTest", Example.table());
        // The 1.2 deep lake over x and y 100..129, where the player starts and most swimming and
        // car tests run.
        lakes(100, 130, 100, 130, 1.2, 1.2, false);
        // These river squares carry ppf; the single flow record at (110, 140) gives the stream
        // that the corpse drift test measures.
        lakes(100, 120, 135, 145, 1.2, 1.2, true);
        IsoWaterFlow.addFlow(new WaterFlowObject(110f, 140f, 0f, 0.5f));
        lakes(140, 150, 100, 110, 0.4, 0.4, false);
        lakes(140, 150, 120, 130, 0.3, 0.3, false);
        // Each tile is 0.2 shallower than the one west of it: x 160 has corners 1.4 and 1.2, and x
        // 164 has 0.6 and 0.4.
        for (int x = 160; x < 165; x++) lakes(x, x + 1, 100, 110, 1.4 - 0.2 * (x - 160), 1.2 - 0.2 * (x - 160), false);
        // A level-1 pool with one floor square east of it. The ground loop below leaves level 0
        // under them empty.
        for (int x = 180; x < 185; x++) for (int y = 100; y < 105; y++) Example.pool(x, y, 1);
        Example.ground(185, 101, 1);
        // Ground goes only where no square exists yet, so lakes and pools keep their squares. The
        // block x 180..189, y < 110 is skipped.
        for (int x = 90; x < 200; x++)
            for (int y = 90; y < 160; y++)
                if (cell.getGridSquare(x, y, 0) == null && !(x >= 180 && x < 190 && y < 110)) Example.ground(x, y, 0);
        player = Example.player(115.5f, 115.5f, 0f);
    }

    /** Lake squares with west corners {@code w} and east corners {@code e} deep. */
    static void lakes(int x0, int x1, int y0, int y1, double w, double e, boolean river) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                // The west depth goes to the first and last corner arguments and the east depth to
                // the middle two. ppf is true on river squares and null elsewhere.
                Example.lake(x, y, 0, w, e, e, w).getModData().rawset("ppf", river ? Boolean.TRUE : null);
                // Levels -1 and -2 must exist under the water, since the corpse test expects a
                // sinking body listed on -1 and then on -2.
                cell.createGridSquare(x, y, -1);
                cell.createGridSquare(x, y, -2);
            }
    }

    /** Takes away what the test placed and puts the player back, dry, on level 0. */
    @AfterEach
    void clear() {
        for (IsoMovingObject o : placed) {
            // Corpses are also taken off their square's corpse list before the object leaves the
            // cell.
            if (o instanceof IsoDeadBody b && b.getCurrentSquare() != null) b.getCurrentSquare().removeCorpse(b, false);
            cell.removeObject(o);
        }
        placed.clear();
        // Puts the pitch, bed, under-water and wade flags back to rest values, so that no state
        // carries over into the next test.
        vars("PoolPitPitch", 0f, "PoolPitBedDrop", 0f, "PoolPitUnder", 0f, "PoolPitInWater", false, "PoolPitNoFall", false, "PoolPitBlock", false);
        player.setDead(false);
        player.setZ(0f);
        // Restores the 1/60 s frame time; the zombie tests set it to 0.1 s.
        GameTime.getInstance().setRealworldSecondsSinceLastUpdate(1f / 60f);
        GameClient.client = false;
    }

    /** Sets the player's variables as the Lua half does: name, value pairs. */
    static void vars(Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            // Pairs are name, value. A Boolean value uses the boolean setter; any other value must
            // be a Float, or the cast throws.
            if (kv[i + 1] instanceof Boolean b) player.setVariable((String) kv[i], b);
            else player.setVariable((String) kv[i], (Float) kv[i + 1]);
        }
    }

    static <T extends IsoMovingObject> T place(T o, float x, float y, float z) {
        placed.add(o);
        return Example.place(o, x, y, z);
    }

    static IsoZombie zombie(float x, float y, float z, boolean swims) {
        IsoZombie zombie = place(new IsoZombie(), x, y, z);
        zombie.getModData().rawset("ppSwim", swims);
        return zombie;
    }

    /** One local-player tick as the game runs it, past the cars' 50 ms gate. */
    static void tick() throws InterruptedException {
        // 55 ms is past the 50 ms interval, so the car logic runs on this tick.
        Thread.sleep(55);
        player.shouldBeFalling();
    }

    static void at(IsoMovingObject c, float x, float y, float z) {
        c.setX(x);
        c.setY(y);
        c.setZ(z);
    }

    static BaseVehicle car(float x, float y, float z) {
        BaseVehicle v = place(new BaseVehicle(ids++), x, y, z);
        v.setScript(new VehicleScript("Base.CarNormal"));
        v.addPart(new VehiclePart("Engine"));
        return v;
    }

    static Object[] lastCall(String name, BaseVehicle v) {
        // Searches from the newest call back, so it returns the last matching call recorded in
        // Bullet.calls, or null when there is none.
        for (int i = Bullet.calls.size() - 1; i >= 0; i--) {
            Object[] c = Bullet.calls.get(i);
            if (c[0].equals(name) && c[1].equals(v.vehicleId)) return c;
        }
        return null;
    }

    static double num(KahluaTable t, String k) {
        // Mod data numbers are Kahlua doubles; a missing key is null, and unboxing it throws
        // NullPointerException.
        return (Double) t.rawget(k);
    }

    /** Value i of a draw's record (13: the scene height of its matrix). */
    static float drawn(ModelDraws draws, int id, int i) {
        // Each draw owns VALUES consecutive floats starting at id * VALUES.
        return draws.values[id * ModelDraws.VALUES + i];
    }

    /** Degrees between world up and the up of a draw. */
    static double tiltOf(ModelDraws draws, int id) {
        // The draw's first 16 values are read as a column-major JOML matrix, and world up is
        // turned by it; an upright model gives 0 degrees.
        Vector3f up = new Matrix4f().set(draws.values, id * ModelDraws.VALUES).transformDirection(new Vector3f(0f, 1f, 0f));
        return Math.toDegrees(up.angle(new Vector3f(0f, 1f, 0f)));
    }

    static Frame frame(float x, float y, float z) {
        return Example.camera(Example.window(), x, y, z);
    }

    // ---- J29 cars ----

    @Test
    void carFloatsThenSinksToTheBedWithTheDriverUnder() throws Exception {
        BaseVehicle v = car(110.5f, 110.5f, 0f);
        KahluaTable md = v.getModData();
        at(player, 110.5f, 110.5f, 0f);
        v.setPassenger(0, player);
        try {
            // The first tick in the 1.2 deep lake is expected to set the car's state to float.
            tick();
            assertEquals("float", md.rawget("ppCar"));
            md.rawset("ppT", 11.99); // 12 s afloat: the next tick starts the sink and floods the engine
            tick();
            assertEquals("sink", md.rawget("ppCar"));
            // The flooded engine is expected at condition 0 and listed in transmittedParts.
            assertEquals(0, v.getParts().getEngine().getCondition());
            assertTrue(v.transmittedParts.contains(v.getParts().getEngine()));
            md.rawset("ppT", 7.99); // 8 s of sinking, the hull just above the bed
            // ppY is the hull height: -1.19 is 0.01 above the 1.2 deep bed, so this tick lands and
            // clamps the hull at -1.2.
            md.rawset("ppY", -1.19);
            tick();
            assertEquals("sunk", md.rawget("ppCar"));
            assertEquals(-1.2, num(md, "ppY"), 1e-4);
            assertEquals(1f, player.getVariableFloat("PoolPitCarUnder", 0f));
            // The seated player is flagged by PoolPitCarUnder, and a sunk car has its physics off.
            assertFalse(v.isPhysicsActive());
            // the model and the seated eye go down with the hull
            Frame frame = frame(110.5f, 110.5f, 0f);
            ModelDraws draws = new ModelDraws();
            // Record value 13 of the car's draw must equal the hull height -1.2 times S.
            assertEquals(-1.2f * S, drawn(draws, VehicleCapture.capture(draws, frame, v), 13), 1e-3);
            Eye.put(player, frame);
            // The seated eye drops by the same 1.2 as the hull: (Eye.height - 1.2) * S.
            assertEquals((Eye.height - 1.2f) * S, frame.eyeY, 1e-3);
        } finally {
            // The player is unseated even when an assertion fails, so clear() and later tests find
            // the player free.
            v.setPassenger(0, null);
        }
    }

    @Test
    void carWadesSlowedThenStallsFloatsAndSinksOnTime() {
        // (145.5, 105.5) lies in the 0.40 deep lake, shallow enough to wade.
        BaseVehicle v = car(145.5f, 105.5f, 0f);
        KahluaTable md = v.getModData();
        v.setEngineState(BaseVehicle.engineStateTypes.Running);
        assertEquals(0f, Cars.update(cell, v, 0.1f, false));
        assertEquals("wade", md.rawget("ppCar"));
        // Traced: 0 - 1.5 * 0.1 = -0.15 after one 0.1 s update.
        assertEquals(-0.15, num(md, "ppY"), 1e-4); // at 1.5/s toward -0.40
        assertTrue(v.isEngineRunning()); // h 0.548
        v.setLinearVelocity(12f, 0f, 5f);
        v.updateVelocityMultiplier();
        // The newest velocity multiplier call for this car holds the wading limits in its third
        // and fourth values.
        Object[] c = lastCall("setVehicleVelocityMultiplier", v);
        assertEquals(9.76f, (Float) c[2], 0.01f);
        assertEquals(0.988f, (Float) c[3], 1e-4f);
        at(v, 164.5f, 105.5f, 0f); // 0.5 deep, h 0.71: a wading car stalls
        Cars.update(cell, v, 0.1f, false);
        assertFalse(v.isEngineRunning());
        // afloat for 2 s: the nose dips 0.07, the hull rolls at most 0.035, a slow car stops its physics
        at(v, 115.5f, 105.5f, 0f);
        md.rawset("ppCar", "float");
        md.rawset("ppT", 2.0);
        // Removing the stored pose makes this update build it afresh, so pose[2] shows only the 2
        // s nose dip and pose[1] the roll.
        Cars.pose.remove(v);
        // At 0.5 the car counts as slow: the float update must stop its physics and set its
        // maximum speed to 0.
        v.setLinearVelocity(0.5f, 0f, 0f);
        Cars.update(cell, v, 0.05f, false);
        float[] pose = Cars.pose.get(v);
        assertEquals(-0.07f, pose[2], 1e-4f);
        assertTrue(Math.abs(pose[1]) <= 0.035f);
        assertFalse(v.isPhysicsActive());
        assertEquals(0f, Cars.maxSpeed.get(v));
        md.rawset("ppCar", "sink"); // 4 s into the sink: half way from -0.401 to the bed
        md.rawset("ppT", 3.95);
        md.rawset("ppY", -0.79);
        Cars.update(cell, v, 0.05f, false);
        // ppT becomes 3.95 + 0.05 = 4.0 s, half of the 8 s sink, so ppY is about half way: (-0.401
        // - 1.2) / 2 ≈ -0.80.
        assertEquals(-0.80, num(md, "ppY"), 1e-3);
    }

    @Test
    void carOnIceGripsBrakesAndOpensFromAnotherLevel() throws Exception {
        // The ice table as the Lua half writes it: thickness t 0.7 with empty holes and breaks.
        KahluaTable ice = Example.table("t", 0.7, "holes", Example.table(), "breaks", Example.table());
        BaseVehicle v = car(120.5f, 100.5f, 0f);
        // A seat area on the left of the car, at x -1.2; the door names it as its area, so
        // getUseablePart can find the door from there.
        v.getScript().setArea("SeatFrontLeft", -1.2f, 0f, 1f, 2f);
        VehiclePart door = new VehiclePart("DoorFrontLeft");
        door.setArea("SeatFrontLeft");
        door.setLuaFunction("use", "Vehicles.Use.Door");
        v.addPart(door);
        IsoGameCharacter walker = new IsoGameCharacter();
        at(player, 120.5f, 104.5f, 0f);
        // The walker stands 1.2 north of the car at z -0.06, on the ice just below level 0.
        at(walker, 120.5f, 99.3f, -0.06f);
        // The global tuning value is saved so that the finally block can restore it.
        float grip = Tune.DEFAULTS[Tune.ICE_CAR_GRIP];
        KahluaTable md = v.getModData();
        // These squares two tiles north and south are made solid later, to show that exits onto
        // the ice still count as open.
        IsoGridSquare[] sides = { cell.getGridSquare(120, 98, 0), cell.getGridSquare(120, 102, 0) };
        try {
            GlobalModData.instance.add("PoolPitIce", ice);
            // Waits past the 500 ms reread so that the next tick picks up the new ice table.
            Thread.sleep(510);
            tick();
            assertEquals("ice", md.rawget("ppCar"));
            assertEquals(-0.06, num(md, "ppY"), 1e-4);
            Tune.DEFAULTS[Tune.ICE_CAR_GRIP] = 0.5f;
            java.util.Arrays.fill(BaseVehicle.wheelParams, 2f);
            v.updateBulletStats();
            float[] p = (float[]) lastCall("setVehicleParams", v)[2];
            // With grip 0.5 and each wheel parameter 2, indexes 2 and 20 are expected halved to 1,
            // while index 3 stays 2.
            assertArrayEquals(new float[] {1f, 2f, 1f}, new float[] {p[2], p[3], p[20]});
            v.setPassenger(0, new IsoGameCharacter());
            v.setEngineState(BaseVehicle.engineStateTypes.Running);
            v.updatePhysics();
            assertEquals(Cars.NO_STOP_FORCE, lastCall("controlVehicle", v)[2]); // never a dead stop on ice
            v.setPassenger(0, null);
            // the door from the ice just below the car's level, and out onto the ice on either side
            assertSame(door, v.getUseablePart(walker, true));
            assertEquals(-0.06f, walker.getZ());
            walker.setZ(-1.25f); // too far below for the game: the mod finds the door itself
            assertSame(door, v.getUseablePart(walker, true));
            for (IsoGridSquare sq : sides) sq.getProperties().set(IsoFlagType.solid);
            // Both side squares are solid, yet all three isExitBlocked forms must report the exit
            // open.
            assertFalse(v.isExitBlocked(0));
            assertFalse(v.isExitBlocked(walker, 0));
            assertFalse(v.isExitBlocked2(0));
        } finally {
            Tune.DEFAULTS[Tune.ICE_CAR_GRIP] = grip;
            for (IsoGridSquare sq : sides) sq.getProperties().unset(IsoFlagType.solid);
            // Thaws the ice and lets the mod reread it, so that later tests in this class find
            // open water.
            ice.rawset("t", 0.0);
            Thread.sleep(510);
            tick();
        }
    }

    // ---- J30 corpses ----

    @Test
    void freshCorpseFloatsThenSinksToTheBed() throws Exception {
        at(player, 115.5f, 115.5f, 0f);
        IsoDeadBody body = corpse(120.5f, 120.5f);
        Thread.sleep(110);
        tick();
        // A fresh corpse floats at -0.12 and is expected in the body list of the level -1 square
        // below.
        assertEquals(-0.12f, body.getZ(), 1e-4f);
        assertTrue(cell.getGridSquare(120, 120, -1).getDeadBodys().contains(body));
        assertEquals(-0.2819f, FloorDecals.card(body)[16], 1e-4f);
        // 90 s after it was first seen it sinks at 0.2/s and settles on the bed, on level -2
        long now = System.currentTimeMillis() + 90_000;
        Corpses.step(cell, body.getCurrentSquare(), body, now, 0.5f);
        // Traced: -0.12 - 0.2 * 0.5 = -0.22.
        assertEquals(-0.22f, body.getZ(), 1e-4f);
        // 29 more half-second steps could sink it 2.9 further, but it stops 0.02 above the 1.2
        // bed, at -1.18.
        for (int i = 1; i < 30; i++) Corpses.step(cell, body.getCurrentSquare(), body, now + i * 500, 0.5f);
        assertEquals(-1.18f, body.getZ(), 1e-4f);
        // At -1.18 the body lies below level -1, so it is now listed on level -2.
        assertTrue(cell.getGridSquare(120, 120, -2).getDeadBodys().contains(body));
    }

    static IsoDeadBody corpse(float x, float y) {
        IsoDeadBody body = place(new IsoDeadBody(), x, y, 0f);
        // A death time equal to the current world age makes the body fresh. It is added to its
        // square's corpse list, as the game does.
        body.setDeathTime((float) GameTime.getInstance().getWorldAgeHours());
        cell.getGridSquare((int) x, (int) y, 0).addCorpse(body, false);
        return body;
    }

    @Test
    void corpsesDriftWithTheStreamTickWithoutAPlayerAndOldOnesStayOnTheBed() throws Exception {
        at(player, 108.5f, 140.5f, 0f);
        player.shouldBeFalling(); // the last live position
        IsoDeadBody body = corpse(105.5f, 140.5f), old = corpse(106.5f, 140.5f);
        // A death time of -1 makes this body old; at -1.18 it already lies 0.02 above the bed.
        old.setDeathTime(-1f);
        old.setZ(-1.18f);
        // With the player dead there is no live local player, so IsoWorld.update has to drive the
        // corpses.
        player.setDead(true);
        Thread.sleep(110);
        IsoWorld.instance.update();
        assertEquals(-0.12f, body.getZ(), 1e-4f);
        assertEquals(-1.18f, old.getZ());
        long now = System.currentTimeMillis();
        Corpses.step(cell, body.getCurrentSquare(), body, now, 0.5f); // flow (-0.354, -0.354) x 0.6 x 0.5 s
        // Traced: -0.354 * 0.6 * 0.5 ≈ -0.106 on each axis.
        assertEquals(105.5f - 0.1061f, body.getX(), 1e-3f);
        assertEquals(140.5f - 0.1061f, body.getY(), 1e-3f);
        // Even 100 s later the old body neither rises nor sinks further.
        Corpses.step(cell, old.getCurrentSquare(), old, now + 100_000, 0.5f);
        assertEquals(-1.18f, old.getZ());
        GameClient.client = true; // a multiplayer client leaves the bodies to the server
        float x = body.getX();
        Thread.sleep(110);
        IsoWorld.instance.update();
        // No corpse step ran on the client, so x is unchanged.
        assertEquals(x, body.getX());
    }

    @Test
    void corpseOnASlopedBedIsDrawnAlongIt() {
        IsoDeadBody body = corpse(162.5f, 105.5f);
        // At x 162.5 the bed lies half way between corners 1.0 and 0.8, so 0.9 deep; -0.88 is 0.02
        // above it, like a settled body.
        body.setZ(-0.88f);
        // One full WaterMap pass, N / ROWS_PER_TICK ticks, so the bed slope around the body is
        // known before it is drawn.
        for (int i = 0; i < WaterMap.N / WaterMap.ROWS_PER_TICK; i++) WaterMap.tick(cell, 162.5f, 105.5f, 0f);
        Frame frame = frame(162.5f, 105.5f, 0f);
        ModelDraws draws = new ModelDraws();
        int id = CorpseCapture.draw(draws, body, frame);
        // In scene units the bed rises 0.2 * S per tile, so the expected tilt is atan(0.2 * S).
        assertEquals(Math.toDegrees(Math.atan(0.2 * S)), tiltOf(draws, id), 0.1); // 26 degrees
        assertEquals(-0.88f * S, drawn(draws, id, 13), 1e-3f); // about itself
        body.setZ(-0.5f); // off the bed: drawn flat
        assertEquals(0.0, tiltOf(draws, CorpseCapture.draw(draws, body, frame)), 1e-3);
    }

    // ---- J31 zombies, rescue, bathing, wading ----

    @Test
    void swimmingZombieFloatsBelowTheSurfaceFacingDown() {
        // Placed at the -0.06 surface of the deep lake with ppSwim true.
        IsoZombie z = zombie(105.5f, 125.5f, -0.06f, true);
        // 0.1 s frames make the 20 updates below cover 2 s.
        GameTime.getInstance().setRealworldSecondsSinceLastUpdate(0.1f);
        for (int i = 0; i < 20; i++) assertFalse(z.shouldBeFalling());
        assertEquals(-0.48f, z.getZ(), 0.026f);
        assertEquals(-75f, z.getVariableFloat("PoolPitPitch", 0f), 1e-3f);
        assertTrue(z.getVariableBoolean("PoolPitZSwim"));
        z.setX(105.7f);
        z.shouldBeFalling();
        // The 0.2 move east is cut to 38%: 105.5 + 0.2 * 0.38.
        assertEquals(105.5f + 0.2f * 0.38f, z.getX(), 1e-4f);
    }

    @Test
    void zombiesThatCannotSwimSinkAndWalkTheBottomAndShallowsSlowThem() {
        IsoZombie deep = zombie(108.5f, 125.5f, -1.0f, false), shallow = zombie(145.5f, 125.5f, -0.3f, false);
        GameTime.getInstance().setRealworldSecondsSinceLastUpdate(0.1f);
        deep.shouldBeFalling();
        // Traced: one 0.1 s frame at 0.12 per second gives -1.0 - 0.012.
        assertEquals(-1.012f, deep.getZ(), 1e-4f); // 0.12/s down
        for (int i = 0; i < 20; i++) deep.shouldBeFalling();
        // Twenty more frames would sink it another 0.24, but it stops on the 1.2 deep bed and is
        // flagged as wading.
        assertEquals(-1.2f, deep.getZ(), 1e-4f);
        assertTrue(deep.getVariableBoolean("PoolPitWade"));
        assertEquals(0.273f, deep.getVariableFloat("PoolPitWadeSpeed", 0f), 0.011f);
        shallow.shouldBeFalling();
        shallow.setX(145.7f);
        shallow.shouldBeFalling();
        // In 0.3 deep water a 0.2 step is cut to 61.4%.
        assertEquals(145.5f + 0.2f * 0.614f, shallow.getX(), 1e-3f);
    }

    @Test
    void characterBetweenLevelsIsLiftedOntoTheFloorAbove() {
        // (185.5, 101.5) is the level-1 floor next to the pool. z 0.5 lies between levels, so the
        // player is expected lifted to 1 with no fall time.
        at(player, 185.5f, 101.5f, 0.5f);
        assertFalse(player.shouldBeFalling());
        assertEquals(1f, player.getZ());
        assertEquals(0f, player.getFallTime());
    }

    @Test
    void swimmerWashesBloodAndDirtOff() throws Exception {
        at(player, 115.5f, 115.5f, 0f);
        Clothing shirt = new Clothing("Base.Tshirt");
        shirt.getCoveredParts().add(BloodBodyPartType.Torso_Upper);
        shirt.getVisual().setBlood(BloodBodyPartType.Torso_Upper, 0.5f);
        shirt.setBloodLevel(50f);
        player.getWornItems().add(shirt);
        player.getHumanVisual().setBlood(BloodBodyPartType.Head, 1f);
        player.getHumanVisual().setDirt(BloodBodyPartType.Head, 0.3f);
        // Model resets are counted here: the two cleans below must add exactly 2.
        int resets = player.modelResets;
        tick();
        assertEquals(1f, player.getHumanVisual().getBlood(BloodBodyPartType.Head)); // only in the water
        vars("PoolPitBlock", true);
        Swimmers.lastClean = System.currentTimeMillis() - 500; // 0.12 a second, for the 0.5 to 1 s since
        player.shouldBeFalling();
        // gone is what the woven tick removed; the later expectations subtract it as well.
        float gone = 1f - player.getHumanVisual().getBlood(BloodBodyPartType.Head);
        assertTrue(gone >= 0.06f && gone <= 0.12f, "" + gone);
        Swimmers.lastClean = System.currentTimeMillis() - 500; // exactly half a second: 0.06 off each
        Swimmers.clean(player);
        // The direct clean removes 0.06 from each value. Head blood ends at 1 - 0.06 - gone, head
        // dirt at 0.3 - 0.06 - gone, and shirt blood at 0.5 - 0.06 - gone.
        assertEquals(0.94f - gone, player.getHumanVisual().getBlood(BloodBodyPartType.Head), 1e-3f);
        assertEquals(0.24f - gone, player.getHumanVisual().getDirt(BloodBodyPartType.Head), 1e-3f);
        assertEquals(0.44f - gone, shirt.getVisual().getBlood(BloodBodyPartType.Torso_Upper), 1e-3f);
        // The shirt's blood level is in percent, so it drops 6 points plus gone * 100.
        assertEquals(44f - gone * 100f, shirt.getBloodLevel(), 0.1f);
        assertEquals(resets + 2, player.modelResets);
    }

    @Test
    void wadingPlayerTakesShorterStepsThenWades() throws Exception {
        at(player, 115.5f, 115.5f, -0.30f);
        vars("PoolPitNoFall", true);
        player.setNextX(115.6f);
        player.setNextY(115.5f);
        tick();
        // The 0.1 step east is cut to 66.85%: 115.5 + 0.0669.
        assertEquals(115.5f + 0.1f * 0.6685f, player.getNextX(), 1e-4f);
        assertFalse(player.getVariableBoolean("PoolPitWade"));
        player.setZ(-0.61f);
        tick();
        // At -0.61 the player is expected to switch to wading.
        assertTrue(player.getVariableBoolean("PoolPitWade"));
        assertEquals(1.3795f, player.getVariableFloat("PoolPitWadeSpeed", 0f), 0.011f);
    }

    // ---- J32 ragdolls ----

    @Test
    void ragdollStartingUnderThePoolSurfaceIsLiftedAndFloats() {
        // A zombie in the level-1 pool, below that level's floor height of 1.
        IsoZombie z = zombie(182.5f, 102.5f, 0.3f, false);
        RagdollController rag = new RagdollController(z);
        z.setRagdollController(rag);
        rag.update();
        // The first update of a ragdoll that is not yet running lifts it to 1.0.
        assertEquals(1f, z.getZ());
        rag.setPelvisPosition(182.5f, 102.5f, 1f);
        ModelDraws draws = new ModelDraws();
        int id = ModelCapture.capture(draws, frame(182.5f, 102.5f, 1f), z);
        // the pelvis rides at the surface (0.9) less 0.04, bobbing 0.015
        assertEquals((0.86f - 1f) * S, drawn(draws, id, 13), 0.015f * S + 1e-3f);
        rag.update(); // a running ragdoll is left where it is
        assertEquals(1f, z.getZ());
    }

    @Test
    void ragdollStuckUprightAfloatIsLaidDown() throws Exception {
        IsoZombie z = zombie(183.5f, 103.5f, 1f, false);
        RagdollController rag = new RagdollController(z);
        z.setRagdollController(rag);
        rag.setUpright(true);
        rag.setPelvisPosition(183.5f, 103.5f, 1f);
        Frame frame = frame(183.5f, 103.5f, 1f);
        ModelDraws draws = new ModelDraws();
        double[] tilt = new double[21]; // 1.2 s upright afloat, then 0.8 s to lay it down by 80 degrees
        for (int i = 0; i < tilt.length; i++) {
            // tilt[i] is taken after i + 1 sleeps: tilt[11] at about 1.21 s, still upright, and
            // tilt[20] at about 2.12 s, laid fully down.
            Thread.sleep(101);
            tilt[i] = tiltOf(draws, ModelCapture.capture(draws, frame, z));
        }
        assertEquals(0.0, tilt[11], 1e-3);
        assertEquals(80.0, tilt[20], 1e-3);
    }

    // ---- J33 pose and eye ----

    @Test
    void pitchedSwimmerModelAndEyeFollowTheHead() {
        at(player, 115.5f, 115.5f, -0.4f);
        vars("PoolPitPitch", 90f, "PoolPitInWater", true, "PoolPitUnder", 1f);
        Frame frame = frame(115.5f, 115.5f, -0.4f);
        ModelDraws draws = new ModelDraws();
        int id = ModelCapture.capture(draws, frame, player);
        assertEquals(90.0, tiltOf(draws, id), 1e-3); // about the pivot 0.55 above the feet
        assertEquals(0.55f, drawn(draws, id, 13), 1e-4f);
        assertEquals(-0.55f, drawn(draws, id, 14), 1e-4f);
        float eye = Eye.height * S; // the eye eases a quarter of the way to the turned head
        Eye.put(player, frame);
        // eyeY moves a quarter of the way from the standing eye to the 0.55 pivot, and eyeZ gains
        // a quarter of their difference.
        assertEquals(eye + 0.25f * (0.55f - eye), frame.eyeY, 1e-3f);
        assertEquals(0.25f * (eye - 0.55f), frame.eyeZ, 1e-3f);
    }

    @Test
    void firstPersonEyeStaysAboveTheBed() {
        // A point in the 0.3 deep lake, with the player 0.1 below level 0.
        at(player, 145.5f, 125.5f, -0.1f);
        vars("PoolPitBedDrop", 1f, "PoolPitInWater", true, "PoolPitUnder", 1f);
        Frame frame = frame(145.5f, 125.5f, -0.1f);
        ModelCapture.capture(new ModelDraws(), frame, player);
        Eye.put(player, frame);
        float eye = Eye.height * S, bed = (-0.3f + 0.12f + 0.1f) * S; // 0.12 above the bed, from camZ
        // bed is the 0.3 bed depth raised 0.12, plus 0.1 to make it relative to the camera at z
        // -0.1; the eye eases a quarter of the way to it.
        assertEquals(eye + 0.25f * (bed - eye), frame.eyeY, 1e-3f);
        vars("PoolPitInWater", false); // out of the water the eye is left at the head
        Eye.put(player, frame);
        assertEquals(eye, frame.eyeY, 1e-4f);
    }

    @Test
    void swimmerModelFollowsTheWaterRelief() {
        at(player, 115.5f, 115.5f, -0.06f);
        FrameContext f = Example.window();
        Frame frame = Example.camera(f, 115.5f, 115.5f, -0.06f);
        FarRelief.Grid grid = new FarRelief.Grid(0, 0, 2, 2);
        // A 2 x 2 relief grid with terrain 1.0 and water 0.5 in every cell.
        for (int i = 0; i < 4; i++) grid.set(i % 2, i / 2, 1.0f, 0.5f); // terrain 1.0, water 0.5
        f.scene.relief = new FarRelief.Lift(grid, 1f, 115.5, 115.5, 0f);
        try {
            // One full WaterMap pass, so the relief is sampled at the swimmer before capture.
            for (int i = 0; i < WaterMap.N / WaterMap.ROWS_PER_TICK; i++) WaterMap.tick(cell, 115.5f, 115.5f, 0f);
            ModelDraws draws = new ModelDraws();
            // the drawn water is 0.35 below the drawn terrain (capped at water + 0.15): so is the swimmer
            assertEquals(-0.35f * S, drawn(draws, ModelCapture.capture(draws, frame, player), 13), 1e-3f);
        } finally {
            f.scene.relief = null;
            // The relief is removed and Relief.prepare is called, so later tests draw without it.
            Relief.prepare();
        }
    }
}

package sylevex;

import static org.junit.jupiter.api.Assertions.*;

import example.Example;
import org.joml.Matrix4f;
import org.joml.Vector3f;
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
    static final float S = 2.4494896f;
    static IsoCell cell;
    static IsoPlayer player;
    static int ids = 100;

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
        lakes(100, 130, 100, 130, 1.2, 1.2, false);
        lakes(100, 120, 135, 145, 1.2, 1.2, true);
        IsoWaterFlow.addFlow(new WaterFlowObject(110f, 140f, 0f, 0.5f));
        lakes(140, 150, 100, 110, 0.4, 0.4, false);
        lakes(140, 150, 120, 130, 0.3, 0.3, false);
        for (int x = 160; x < 165; x++) lakes(x, x + 1, 100, 110, 1.4 - 0.2 * (x - 160), 1.2 - 0.2 * (x - 160), false);
        for (int x = 180; x < 185; x++) for (int y = 100; y < 105; y++) Example.pool(x, y, 1);
        Example.ground(185, 101, 1);
        for (int x = 90; x < 200; x++)
            for (int y = 90; y < 160; y++)
                if (cell.getGridSquare(x, y, 0) == null && !(x >= 180 && x < 190 && y < 110)) Example.ground(x, y, 0);
        player = Example.player(115.5f, 115.5f, 0f);
    }

    /** Lake squares with west corners {@code w} and east corners {@code e} deep. */
    static void lakes(int x0, int x1, int y0, int y1, double w, double e, boolean river) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++) {
                Example.lake(x, y, 0, w, e, e, w).getModData().rawset("ppf", river ? Boolean.TRUE : null);
                cell.createGridSquare(x, y, -1);
                cell.createGridSquare(x, y, -2);
            }
    }

    /** One local-player tick as the game runs it, past the cars' 50 ms gate. */
    static void tick() throws InterruptedException {
        Thread.sleep(55);
        player.shouldBeFalling();
    }

    static void at(IsoMovingObject c, float x, float y, float z) {
        c.setX(x);
        c.setY(y);
        c.setZ(z);
    }

    static BaseVehicle car(float x, float y, float z) {
        BaseVehicle v = Example.place(new BaseVehicle(ids++), x, y, z);
        v.setScript(new VehicleScript("Base.CarNormal"));
        v.addPart(new VehiclePart("Engine"));
        return v;
    }

    static Object[] lastCall(String name, BaseVehicle v) {
        for (int i = Bullet.calls.size() - 1; i >= 0; i--) {
            Object[] c = Bullet.calls.get(i);
            if (c[0].equals(name) && c[1].equals(v.vehicleId)) return c;
        }
        return null;
    }

    static double num(KahluaTable t, String k) {
        return (Double) t.rawget(k);
    }

    /** Angle in degrees between world up and the up of a model draw. */
    static double tiltOf(ModelDraws draws, int id) {
        Vector3f up = new Matrix4f().set(draws.values, id * ModelDraws.VALUES).transformDirection(new Vector3f(0f, 1f, 0f));
        return Math.toDegrees(up.angle(new Vector3f(0f, 1f, 0f)));
    }

    // ---- J29 cars ----

    @Test
    void carFloatsThenSinksToTheBedWithTheDriverUnder() throws Exception {
        BaseVehicle v = car(110.5f, 110.5f, 0f);
        at(player, 110.5f, 110.5f, 0f);
        v.setPassenger(0, player);
        try {
            KahluaTable md = v.getModData();
            tick();
            assertEquals("float", md.rawget("ppCar"));
            md.rawset("ppT", 11.99); // 12 s afloat: the next tick starts the sink and floods the engine
            tick();
            assertEquals("sink", md.rawget("ppCar"));
            assertEquals(0, v.getParts().getEngine().getCondition());
            assertTrue(v.transmittedParts.contains(v.getParts().getEngine()));
            md.rawset("ppT", 7.99); // 8 s of sinking, the hull just above the bed
            md.rawset("ppY", -1.19);
            tick();
            assertEquals("sunk", md.rawget("ppCar"));
            assertEquals(-1.2, num(md, "ppY"), 1e-4);
            assertEquals(1f, player.getVariableFloat("PoolPitCarUnder", 0f));
            assertFalse(v.isPhysicsActive());
            // the model and the seated eye go down with the hull
            Frame frame = Example.camera(Example.window(), 110.5f, 110.5f, 0f);
            ModelDraws draws = new ModelDraws();
            int id = VehicleCapture.capture(draws, frame, v);
            assertEquals(-1.2f * S, draws.values[id * ModelDraws.VALUES + 13], 1e-3);
            Eye.put(player, frame);
            assertEquals((Eye.height - 1.2f) * S, frame.eyeY, 1e-3);
        } finally {
            v.setPassenger(0, null);
            cell.removeObject(v);
        }
    }

    @Test
    void carWadesSlowedThenStallsFloatsAndSinksOnTime() {
        BaseVehicle v = car(145.5f, 105.5f, 0f);
        BaseVehicle dry = car(10.5f, 10.5f, 0f);
        try {
            KahluaTable md = v.getModData();
            v.setEngineState(BaseVehicle.engineStateTypes.Running);
            assertEquals(0f, Cars.update(cell, v, 0.1f, false));
            assertEquals("wade", md.rawget("ppCar"));
            assertEquals(-0.15, num(md, "ppY"), 1e-4); // at 1.5/s toward -0.40
            assertTrue(v.isEngineRunning()); // h 0.548
            v.setLinearVelocity(12f, 0f, 5f);
            v.updateVelocityMultiplier();
            Object[] c = lastCall("setVehicleVelocityMultiplier", v);
            assertEquals(9.76f, (Float) c[2], 0.01f);
            assertEquals(0.988f, (Float) c[3], 1e-4f);
            dry.setLinearVelocity(12f, 0f, 5f);
            dry.updateVelocityMultiplier();
            assertEquals(1f, lastCall("setVehicleVelocityMultiplier", dry)[3]);
            // 0.5 deep (h 0.71): a wading car stalls
            at(v, 164.5f, 105.5f, 0f);
            Cars.update(cell, v, 0.1f, false);
            assertFalse(v.isEngineRunning());
            // afloat for 2 s: the nose dips 0.07, the hull rolls at most 0.035, a slow car stops its physics
            at(v, 115.5f, 105.5f, 0f);
            md.rawset("ppCar", "float");
            md.rawset("ppT", 2.0);
            Cars.pose.remove(v);
            v.setLinearVelocity(0.5f, 0f, 0f);
            Cars.update(cell, v, 0.05f, false);
            float[] pose = Cars.pose.get(v);
            assertEquals(-0.07f, pose[2], 1e-4f);
            assertTrue(Math.abs(pose[1]) <= 0.035f);
            assertFalse(v.isPhysicsActive());
            assertEquals(0f, Cars.maxSpeed.get(v));
            // 4 s into the sink the hull is half way down to the bed: -0.80
            md.rawset("ppCar", "sink");
            md.rawset("ppT", 3.95);
            md.rawset("ppY", -0.79);
            Cars.update(cell, v, 0.05f, false);
            assertEquals(-0.80, num(md, "ppY"), 1e-3);
        } finally {
            cell.removeObject(v);
            cell.removeObject(dry);
        }
    }

    @Test
    void carOnIceGripsBrakesAndOpensFromAnotherLevel() throws Exception {
        KahluaTable ice = Example.table("t", 0.7, "holes", Example.table(), "breaks", Example.table());
        BaseVehicle v = car(120.5f, 100.5f, 0f);
        v.getScript().setArea("SeatFrontLeft", -1.2f, 0f, 1f, 2f);
        VehiclePart door = new VehiclePart("DoorFrontLeft");
        door.setArea("SeatFrontLeft");
        door.setLuaFunction("use", "Vehicles.Use.Door");
        v.addPart(door);
        IsoGameCharacter driver = new IsoGameCharacter(), walker = new IsoGameCharacter();
        at(player, 120.5f, 104.5f, 0f);
        at(walker, 120.5f, 99.3f, -0.06f);
        float grip = Tune.DEFAULTS[Tune.ICE_CAR_GRIP];
        try {
            GlobalModData.instance.add("PoolPitIce", ice);
            Thread.sleep(510);
            tick();
            assertEquals("ice", v.getModData().rawget("ppCar"));
            assertTrue(Cars.onIce.contains(v));
            assertEquals(-0.06, num(v.getModData(), "ppY"), 1e-4);
            Tune.DEFAULTS[Tune.ICE_CAR_GRIP] = 0.5f;
            java.util.Arrays.fill(BaseVehicle.wheelParams, 2f);
            v.updateBulletStats();
            float[] p = (float[]) lastCall("setVehicleParams", v)[2];
            assertEquals(1f, p[2]);
            assertEquals(1f, p[20]);
            assertEquals(2f, p[3]);
            v.setPassenger(0, driver);
            v.setEngineState(BaseVehicle.engineStateTypes.Running);
            v.updatePhysics();
            assertEquals(Cars.NO_STOP_FORCE, lastCall("controlVehicle", v)[2]); // never a dead stop on ice
            v.setPassenger(0, null);
            // the door from the ice just below the car's level, and out onto the ice on the far side
            assertSame(door, v.getUseablePart(walker, true));
            assertEquals(-0.06f, walker.getZ());
            walker.setZ(-1.25f); // too far below for the game: the mod finds the door itself
            assertSame(door, v.getUseablePart(walker, true));
            cell.getGridSquare(120, 98, 0).getProperties().set(IsoFlagType.solid); // both sides blocked
            cell.getGridSquare(120, 102, 0).getProperties().set(IsoFlagType.solid);
            assertFalse(v.isExitBlocked(0));
            assertFalse(v.isExitBlocked(walker, 0));
            assertFalse(v.isExitBlocked2(0));
        } finally {
            Tune.DEFAULTS[Tune.ICE_CAR_GRIP] = grip;
            cell.getGridSquare(120, 98, 0).getProperties().unset(IsoFlagType.solid);
            cell.getGridSquare(120, 102, 0).getProperties().unset(IsoFlagType.solid);
            ice.rawset("t", 0.0);
            Thread.sleep(510);
            tick();
            cell.removeObject(v);
        }
    }

    // ---- J30 corpses ----

    @Test
    void freshCorpseFloatsThenSinksToTheBed() throws Exception {
        at(player, 115.5f, 115.5f, 0f);
        IsoDeadBody body = corpse(120.5f, 120.5f);
        try {
            Thread.sleep(110);
            tick();
            assertEquals(-0.12f, body.getZ(), 1e-4f);
            assertTrue(cell.getGridSquare(120, 120, -1).getDeadBodys().contains(body));
            assertEquals(-0.2819f, FloorDecals.card(body)[16], 1e-4f);
            // 90 s after it was first seen it sinks at 0.2/s and settles on the bed, on level -2
            long now = System.currentTimeMillis() + 90_000;
            Corpses.step(cell, body.getCurrentSquare(), body, now, 0.5f);
            assertEquals(-0.22f, body.getZ(), 1e-4f);
            for (int i = 1; i < 30; i++) Corpses.step(cell, body.getCurrentSquare(), body, now + i * 500, 0.5f);
            assertEquals(-1.18f, body.getZ(), 1e-4f);
            assertTrue(cell.getGridSquare(120, 120, -2).getDeadBodys().contains(body));
        } finally {
            body.getCurrentSquare().removeCorpse(body, false);
        }
    }

    static IsoDeadBody corpse(float x, float y) {
        IsoDeadBody body = new IsoDeadBody();
        body.setDeathTime((float) GameTime.getInstance().getWorldAgeHours());
        at(body, x, y, 0f);
        cell.getGridSquare((int) x, (int) y, 0).addCorpse(body, false);
        return body;
    }

    @Test
    void corpsesDriftWithTheStreamTickWithoutAPlayerAndOldOnesStayOnTheBed() throws Exception {
        at(player, 108.5f, 140.5f, 0f);
        player.shouldBeFalling(); // the last live position
        IsoDeadBody body = corpse(105.5f, 140.5f), old = corpse(106.5f, 140.5f);
        old.setDeathTime(-1f);
        at(old, 106.5f, 140.5f, -1.18f);
        player.setDead(true);
        try {
            Thread.sleep(110);
            IsoWorld.instance.update();
            assertEquals(-0.12f, body.getZ(), 1e-4f);
            assertEquals(-1.18f, old.getZ());
            long now = System.currentTimeMillis();
            Corpses.step(cell, body.getCurrentSquare(), body, now, 0.5f);
            assertEquals(105.5f - 0.3536f * 0.6f * 0.5f, body.getX(), 1e-3f);
            assertEquals(140.5f - 0.3536f * 0.6f * 0.5f, body.getY(), 1e-3f);
            Corpses.step(cell, old.getCurrentSquare(), old, now + 100_000, 0.5f);
            assertEquals(-1.18f, old.getZ());
            // a multiplayer client leaves the bodies to the server
            GameClient.client = true;
            float x = body.getX();
            Thread.sleep(110);
            IsoWorld.instance.update();
            assertEquals(x, body.getX());
        } finally {
            GameClient.client = false;
            player.setDead(false);
            body.getCurrentSquare().removeCorpse(body, false);
            old.getCurrentSquare().removeCorpse(old, false);
        }
    }

    @Test
    void corpseOnASlopedBedIsDrawnAlongIt() {
        IsoDeadBody body = corpse(162.5f, 105.5f);
        at(body, 162.5f, 105.5f, -0.88f);
        try {
            for (int i = 0; i < WaterMap.N / WaterMap.ROWS_PER_TICK; i++) WaterMap.tick(cell, 162.5f, 105.5f, 0f);
            Frame frame = Example.camera(Example.window(), 162.5f, 105.5f, 0f);
            ModelDraws draws = new ModelDraws();
            int id = CorpseCapture.draw(draws, body, frame);
            assertEquals(Math.toDegrees(Math.atan(0.2 * S)), tiltOf(draws, id), 0.1);
            assertEquals(-0.88f * S, draws.values[id * ModelDraws.VALUES + 13], 1e-3f); // tilted about itself
            at(body, 162.5f, 105.5f, -0.5f); // off the bed: drawn flat
            id = CorpseCapture.draw(draws, body, frame);
            assertEquals(0.0, tiltOf(draws, id), 1e-3);
        } finally {
            body.getCurrentSquare().removeCorpse(body, false);
        }
    }

    // ---- J31 zombies, rescue, bathing, wading ----

    @Test
    void swimmingZombieFloatsBelowTheSurfaceFacingDown() {
        IsoZombie z = Example.place(new IsoZombie(), 105.5f, 125.5f, -0.06f);
        z.getModData().rawset("ppSwim", Boolean.TRUE);
        GameTime.getInstance().setRealworldSecondsSinceLastUpdate(0.1f);
        try {
            for (int i = 0; i < 20; i++) assertFalse(z.shouldBeFalling());
            assertEquals(-0.48f, z.getZ(), 0.026f);
            assertEquals(-75f, z.getVariableFloat("PoolPitPitch", 0f), 1e-3f);
            assertTrue(z.getVariableBoolean("PoolPitZSwim"));
            z.setX(105.7f);
            z.shouldBeFalling();
            assertEquals(105.5f + 0.2f * 0.38f, z.getX(), 1e-4f);
        } finally {
            GameTime.getInstance().setRealworldSecondsSinceLastUpdate(1f / 60f);
            cell.removeObject(z);
        }
    }

    @Test
    void zombiesThatCannotSwimSinkAndWalkTheBottomAndShallowsSlowThem() {
        IsoZombie deep = Example.place(new IsoZombie(), 108.5f, 125.5f, -1.0f);
        IsoZombie shallow = Example.place(new IsoZombie(), 145.5f, 125.5f, -0.3f);
        deep.getModData().rawset("ppSwim", Boolean.FALSE);
        shallow.getModData().rawset("ppSwim", Boolean.FALSE);
        GameTime.getInstance().setRealworldSecondsSinceLastUpdate(0.1f);
        try {
            deep.shouldBeFalling();
            assertEquals(-1.012f, deep.getZ(), 1e-4f); // 0.12/s down
            for (int i = 0; i < 20; i++) deep.shouldBeFalling();
            assertEquals(-1.2f, deep.getZ(), 1e-4f);
            assertTrue(deep.getVariableBoolean("PoolPitWade"));
            assertEquals(0.273f, deep.getVariableFloat("PoolPitWadeSpeed", 0f), 0.011f);
            shallow.shouldBeFalling();
            shallow.setX(145.7f);
            shallow.shouldBeFalling();
            assertEquals(145.5f + 0.2f * 0.614f, shallow.getX(), 1e-3f);
        } finally {
            GameTime.getInstance().setRealworldSecondsSinceLastUpdate(1f / 60f);
            cell.removeObject(deep);
            cell.removeObject(shallow);
        }
    }

    @Test
    void characterBetweenLevelsIsLiftedOntoTheFloorAbove() {
        at(player, 185.5f, 101.5f, 0.5f);
        try {
            assertFalse(player.shouldBeFalling());
            assertEquals(1f, player.getZ());
            assertEquals(0f, player.getFallTime());
        } finally {
            player.setZ(0f);
        }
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
        int resets = player.modelResets;
        try {
            tick();
            assertEquals(1f, player.getHumanVisual().getBlood(BloodBodyPartType.Head)); // only in the water
            player.setVariable("PoolPitBlock", true);
            Swimmers.lastClean = System.currentTimeMillis() - 500; // half a second since the last wash
            player.shouldBeFalling();
            assertEquals(0.94f, player.getHumanVisual().getBlood(BloodBodyPartType.Head), 0.004f);
            assertEquals(0.24f, player.getHumanVisual().getDirt(BloodBodyPartType.Head), 0.004f);
            assertEquals(0.44f, shirt.getVisual().getBlood(BloodBodyPartType.Torso_Upper), 0.004f);
            assertEquals(44f, shirt.getBloodLevel(), 0.4f);
            assertEquals(resets + 1, player.modelResets);
        } finally {
            player.setVariable("PoolPitBlock", false);
        }
    }

    @Test
    void wadingPlayerTakesShorterStepsThenWades() throws Exception {
        at(player, 115.5f, 115.5f, -0.30f);
        player.setVariable("PoolPitNoFall", true);
        try {
            player.setNextX(115.6f);
            player.setNextY(115.5f);
            tick();
            assertEquals(115.5f + 0.1f * 0.6685f, player.getNextX(), 1e-4f);
            assertFalse(player.getVariableBoolean("PoolPitWade"));
            player.setZ(-0.61f);
            tick();
            assertTrue(player.getVariableBoolean("PoolPitWade"));
            assertEquals(1.3795f, player.getVariableFloat("PoolPitWadeSpeed", 0f), 0.011f);
        } finally {
            player.setVariable("PoolPitNoFall", false);
            player.setZ(0f);
        }
    }

    // ---- J32 ragdolls ----

    @Test
    void ragdollStartingUnderThePoolSurfaceIsLiftedAndFloats() {
        IsoZombie z = Example.place(new IsoZombie(), 182.5f, 102.5f, 0.3f);
        RagdollController rag = new RagdollController(z);
        z.setRagdollController(rag);
        try {
            rag.update();
            assertEquals(1f, z.getZ());
            rag.setPelvisPosition(182.5f, 102.5f, 1f);
            Frame frame = Example.camera(Example.window(), 182.5f, 102.5f, 1f);
            ModelDraws draws = new ModelDraws();
            int id = ModelCapture.capture(draws, frame, z);
            // the pelvis rides at the surface (0.9) less 0.04, bobbing 0.015
            assertEquals((0.86f - 1f) * S, draws.values[id * ModelDraws.VALUES + 13], 0.015f * S + 1e-3f);
            rag.update(); // a running ragdoll is left where it is
            assertEquals(1f, z.getZ());
        } finally {
            cell.removeObject(z);
        }
    }

    @Test
    void ragdollStuckUprightAfloatIsLaidDown() throws Exception {
        IsoZombie z = Example.place(new IsoZombie(), 183.5f, 103.5f, 1f);
        RagdollController rag = new RagdollController(z);
        z.setRagdollController(rag);
        rag.setUpright(true);
        rag.setPelvisPosition(183.5f, 103.5f, 1f);
        Frame frame = Example.camera(Example.window(), 183.5f, 103.5f, 1f);
        ModelDraws draws = new ModelDraws();
        try {
            // 1.2 s upright afloat, then 0.8 s to tilt down by 80 degrees
            double[] tilt = new double[21];
            for (int i = 0; i < tilt.length; i++) {
                Thread.sleep(101);
                tilt[i] = tiltOf(draws, ModelCapture.capture(draws, frame, z));
            }
            assertEquals(0.0, tilt[11], 1e-3);
            assertEquals(80.0, tilt[20], 1e-3);
        } finally {
            cell.removeObject(z);
        }
    }

    // ---- J33 pose and eye ----

    @Test
    void pitchedSwimmerModelAndEyeFollowTheHead() {
        at(player, 115.5f, 115.5f, -0.4f);
        player.setVariable("PoolPitPitch", 90f);
        player.setVariable("PoolPitInWater", true);
        player.setVariable("PoolPitUnder", 1f);
        try {
            Frame frame = Example.camera(Example.window(), 115.5f, 115.5f, -0.4f);
            ModelDraws draws = new ModelDraws();
            int id = ModelCapture.capture(draws, frame, player);
            // 90 degrees about the pivot 0.55 above the feet
            assertEquals(90.0, tiltOf(draws, id), 1e-3);
            assertEquals(0.55f, draws.values[id * ModelDraws.VALUES + 13], 1e-4f);
            assertEquals(-0.55f, draws.values[id * ModelDraws.VALUES + 14], 1e-4f);
            // the eye eases a quarter of the way to the turned head
            float eye = Eye.height * S;
            Eye.put(player, frame);
            assertEquals(eye + 0.25f * (0.55f - eye), frame.eyeY, 1e-3f);
            assertEquals(0.25f * (eye - 0.55f), frame.eyeZ, 1e-3f);
        } finally {
            player.setVariable("PoolPitPitch", 0f);
            player.setVariable("PoolPitInWater", false);
            player.setVariable("PoolPitUnder", 0f);
            player.setZ(0f);
        }
    }

    @Test
    void firstPersonEyeStaysAboveTheBed() {
        at(player, 145.5f, 125.5f, -0.1f);
        player.setVariable("PoolPitBedDrop", 1f);
        player.setVariable("PoolPitInWater", true);
        player.setVariable("PoolPitUnder", 1f);
        try {
            Frame frame = Example.camera(Example.window(), 145.5f, 125.5f, -0.1f);
            ModelCapture.capture(new ModelDraws(), frame, player);
            Eye.put(player, frame);
            float eye = Eye.height * S, bed = (-0.3f + 0.12f + 0.1f) * S; // 0.12 above the bed, from camZ
            assertEquals(eye + 0.25f * (bed - eye), frame.eyeY, 1e-3f);
            // out of the water the eye is left at the head
            player.setVariable("PoolPitInWater", false);
            Eye.put(player, frame);
            assertEquals(eye, frame.eyeY, 1e-4f);
        } finally {
            player.setVariable("PoolPitBedDrop", 0f);
            player.setVariable("PoolPitInWater", false);
            player.setVariable("PoolPitUnder", 0f);
            player.setZ(0f);
        }
    }

    @Test
    void swimmerModelFollowsTheWaterRelief() {
        at(player, 115.5f, 115.5f, -0.06f);
        FrameContext f = Example.window();
        Frame frame = Example.camera(f, 115.5f, 115.5f, -0.06f);
        FarRelief.Grid grid = new FarRelief.Grid(0, 0, 2, 2);
        for (int i = 0; i < 4; i++) grid.set(i % 2, i / 2, 1.0f, 0.5f); // terrain 1.0, water 0.5
        f.scene.relief = new FarRelief.Lift(grid, 1f, 115.5, 115.5, 0f);
        try {
            for (int i = 0; i < WaterMap.N / WaterMap.ROWS_PER_TICK; i++) WaterMap.tick(cell, 115.5f, 115.5f, 0f);
            ModelDraws draws = new ModelDraws();
            int id = ModelCapture.capture(draws, frame, player);
            // the drawn water is 0.35 below the drawn terrain (capped at water + 0.15): so is the swimmer
            assertEquals(-0.35f * S, draws.values[id * ModelDraws.VALUES + 13], 1e-3f);
        } finally {
            f.scene.relief = null;
            Relief.prepare();
            player.setZ(0f);
        }
    }
}

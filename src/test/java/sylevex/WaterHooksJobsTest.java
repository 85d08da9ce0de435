package sylevex;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.List;

import example.Example;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.Frame;
import viewpoint.gunplay.Shot;
import viewpoint.models.ModelCapture;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import viewpoint.render.ModelDraws;
import viewpoint.render.MousePick;
import viewpoint.world.FloorDecals;
import viewpoint.world.FloorGather;
import zombie.audio.BaseSoundEmitter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.iso.IsoBuilding;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoRoom;
import zombie.iso.IsoWaterFlow;
import zombie.iso.IsoWorld;
import zombie.iso.WaterFlowObject;
import zombie.inventory.types.HandWeapon;
import zombie.iso.objects.IsoFire;
import zombie.world.moddata.GlobalModData;

/**
 * J8-J13 through the woven host methods: blood into the water, no flat blood on it, no fire under
 * it and no snow on beds, the current, breaststroke splashes, shots on water and ice.
 * World: ground 90..129 x 90..119; pool A at 100..103 x 100..103 and pool B at 120..123 x 100..103
 * (level 0, surface -0.1); a river lake at 110..113 (0.5 deep) and 114..115 (0.235 deep) x 100..103
 * (surface -0.06) with one flow record pushing +x.
 */
class WaterHooksJobsTest {
    static KahluaTable test;
    static FrameContext frame;
    static WaterFlowObject flow;

    @BeforeAll
    static void start() {
        Example.load();
        frame = Example.window();
        test = Example.table();
        GlobalModData.instance.add("PoolPitTest", test);
        Example.sprite("poolpit_water_01_1");
        for (int x = 90; x < 130; x++)
            for (int y = 90; y < 120; y++) {
                // Water rows 100..103: pool A at x 100..103, the lake at 110..115 and pool B at
                // 120..123; all other squares are ground.
                boolean water = y >= 100 && y < 104 && (x >= 100 && x < 104 || x >= 110 && x < 116 || x >= 120 && x < 124);
                if (!water) Example.ground(x, y, 0);
                else if (x < 110 || x >= 120) Example.pool(x, y, 0);
                else {
                    // All four corners get the same depth, so each lake square has a flat bed: 0.5
                    // at x 110..113 and 0.235 at x 114..115.
                    double d = x < 114 ? 0.5 : 0.235;
                    Example.lake(x, y, 0, d, d, d, d).getModData().rawset("ppf", Boolean.TRUE);
                }
            }
        // angle 5pi/4 is world +x after the mod's turn (360 - deg - 45)
        flow = new WaterFlowObject(112f, 101.5f, (float) (Math.PI * 1.25), 1f);
        // The one flow record is shared by every test; j11 changes its speed and puts it back to
        // 1.
        IsoWaterFlow.addFlow(flow);
    }

    static IsoPlayer swimmer(float x, float y, float z) {
        IsoPlayer p = Example.player(x, y, z);
        // The current tests use this variable as "swimming": with it false the current gives no
        // push.
        p.setVariable("PoolPitNoFall", true);
        // The camera follows the swimmer, so what the renderer side computes is centred on them.
        Example.camera(frame, x, y, z);
        return p;
    }

    /** One game tick of the local player: the woven shouldBeFalling runs the mod's player tick. */
    static void tick(IsoPlayer p) {
        p.shouldBeFalling();
    }

    static int sounds(String event, int from) {
        int n = 0;
        // Only calls from index `from` on are counted, so sounds from earlier tests or ticks do
        // not add up.
        for (Object[] c : BaseSoundEmitter.calls.subList(from, BaseSoundEmitter.calls.size()))
            if ("playSound".equals(c[1]) && event.equals(c[2])) n++;
        return n;
    }

    static int particlesNear(float x, float y, float r) {
        float[] s = Particles.published;
        int n = 0;
        // Published particles take 9 floats each, x and y first; the distance is measured in the
        // ground plane only.
        for (int i = 0; i < s.length; i += 9) if (Math.hypot(s[i] - x, s[i + 1] - y) < r) n++;
        return n;
    }

    @SuppressWarnings("unchecked")
    static List<float[]> pendingBlood() throws Exception {
        // The private queue is read by reflection; this is the live list, so clearing it empties
        // the real queue.
        Field f = Blood.class.getDeclaredField("pending");
        f.setAccessible(true);
        return (List<float[]>) f.get(null);
    }

    @Test
    void j8BloodGoesIntoTheWater() throws Exception {
        IsoPlayer p = swimmer(101.5f, 101.5f, -0.5f);
        for (int i = 0; i < 11; i++) tick(p); // the water map is published after 10 ticks
        IsoZombie z = Example.place(new IsoZombie(), 102.5f, 102.5f, -0.3f);
        List<float[]> pending = pendingBlood();
        // The queue is static and shared, so it is emptied first and only this test's four entries
        // are counted.
        pending.clear();
        z.splatBloodFloor();
        p.splatBloodFloorBig();
        z.splatBlood(5, 0.5f);
        // a bleeding swimmer: 2 parts x 0.05 x dt (capped 0.25 s)
        p.getBodyDamage().setNumPartsBleeding(2);
        // More than 0.25 s passes, so dt is capped: 2 x 0.05 x 0.25 = 0.025.
        Thread.sleep(260);
        tick(p);
        p.getBodyDamage().setNumPartsBleeding(0);
        // Queue order: zombie floor splat, the swimmer's big splat, the zombie's splatBlood, then
        // the bleeding.
        assertEquals(4, pending.size());
        // at min(z + 0.35, surface - 0.03); the surface of pool A is -0.1
        assertArrayEquals(new float[] {102.5f, 102.5f, -0.13f, 0.25f}, java.util.Arrays.copyOf(pending.get(0), 4), 1e-5f);
        // The swimmer is at -0.5, so -0.5 + 0.35 = -0.15 is under -0.13 and kept; the big splat
        // puts in 0.6.
        assertArrayEquals(new float[] {101.5f, 101.5f, -0.15f, 0.6f}, java.util.Arrays.copyOf(pending.get(1), 4), 1e-5f);
        // 0.08 per unit of the first argument: 5 gives 0.4.
        assertEquals(0.08f * 5, pending.get(2)[3], 1e-5f);
        assertEquals(-0.2f, pending.get(3)[2], 1e-5f);
        assertEquals(2 * 0.05f * 0.25f, pending.get(3)[3], 1e-5f);

        // the grid takes it in over 0.82 s and spreads it over the pool; the render side uploads it
        for (int i = 0; i < 14; i++) {
            Thread.sleep(110);
            tick(p);
        }
        float[] grid = Blood.published;
        // Two grid cells per square: 203 is 101.5 x 2, the swimmer's cell. 8 cells back is 4
        // squares, x 97.5.
        int cx = 203 - Blood.pubX, cy = 203 - Blood.pubY;
        // Put in: 0.25 + 0.6 + 0.4 + 0.025 = 1.275, just under the 1.28 bound below.
        float sum = 0f;
        // Channel 0 of each RGBA cell holds the blood amount.
        for (int i = 0; i < Blood.N * Blood.N; i++) sum += grid[i * 4];
        // what went in, less the thin edge that the sim cuts (< 0.002 a cell)
        assertTrue(sum > 0.8f && sum <= 1.28f, "in the pool: " + sum);
        assertTrue(grid[(cy * Blood.N + cx + 3) * 4] > 0f, "spread past the 3x3 stamp");
        assertEquals(0f, grid[(cy * Blood.N + cx - 8) * 4], "none on the ground at x 97.5");
        GlProgram prog = program("uniform sampler2D uPoolBloodTex; uniform vec4 uPoolBlood;",
                "o = texture(uPoolBloodTex, uPoolBlood.xy) * uPoolBlood.w;");
        prog.use();
        // The texture on Blood.UNIT is read back and compared with the CPU copy. Unit 0 is made
        // active again afterwards so later GL calls land there.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Blood.UNIT);
        FloatBuffer tex = BufferUtils.createFloatBuffer(Blood.N * Blood.N * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, tex);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        assertEquals(Blood.published[(cy * Blood.N + cx) * 4], tex.get((cy * Blood.N + cx) * 4), 0.01f);
    }

    static int programs;

    /** A program that declares the mod's uniforms given, read through the renderer's shader loading. */
    static GlProgram program(String decl, String body) {
        // Each program gets a new name, so its shader sources do not replace those of an earlier
        // one.
        String name = "shaders/a2test" + programs++;
        Shaders.put(name + ".vert", "#version 330 core\nvoid main() { gl_Position = vec4(0.0); }\n");
        Shaders.put(name + ".frag", "#version 330 core\n" + decl + "\nout vec4 o;\nvoid main() {\n" + body + "\n}\n");
        GlProgram prog = GlProgram.create(name, name + ".vert", name + ".frag");
        // An id of 0 means compiling or linking failed; lastError gives the message.
        assertNotEquals(0, prog.id(), GlProgram.lastError());
        return prog;
    }

    @Test
    void j8BloodNeedsWaterUnderTheHit() throws Exception {
        swimmer(101.5f, 101.5f, -0.5f).shouldBeFalling();
        List<float[]> pending = pendingBlood();
        pending.clear();
        Example.place(new IsoZombie(), 101.5f, 101.5f, 0.25f).splatBloodFloor(); // 0.35 over the surface
        Example.place(new IsoZombie(), 95.5f, 95.5f, 0f).splatBloodFloor(); // dry ground
        IsoPlayer dry = swimmer(95.5f, 95.5f, 0f); // bleeding on land
        dry.getBodyDamage().setNumPartsBleeding(3);
        // Called twice 50 ms apart so the second call has a nonzero dt; on land it still queues
        // nothing.
        SyleVex.bleeding(IsoWorld.instance.getCell(), dry);
        Thread.sleep(50);
        SyleVex.bleeding(IsoWorld.instance.getCell(), dry);
        assertEquals(0, pending.size());
        Example.place(new IsoZombie(), 101.5f, 101.5f, 0.15f).splatBloodFloor(); // 0.25 over it: in
        assertEquals(1, pending.size());
        pending.clear(); // keep the pool clean for the other tests
    }

    @Test
    void j9NoFlatBloodOnWater() throws Exception {
        IsoCell cell = IsoWorld.instance.getCell();
        // Chunks are 8 squares wide, so the pool hit at (101.5, 102.5) and the ground hit at
        // (97.5, 98.5) fall in the same chunk.
        IsoChunk chunk = cell.getChunkForGridSquare(100, 100, 0); // squares 96..103
        int before = chunk.bloodSplats.size();
        Example.place(new IsoZombie(), 101.5f, 102.5f, -0.3f).splatBloodFloor();
        assertEquals(before, chunk.bloodSplats.size(), "splat over the pool skipped");
        Example.place(new IsoZombie(), 97.5f, 98.5f, 0f).splatBloodFloor();
        assertEquals(before + 1, chunk.bloodSplats.size(), "splat on the ground kept");

        // the renderer gathers the stains of chunk (14, 12), squares 112..119 x 96..103
        FloorGather.stains.clear();
        FloorGather.stain(113.3f, 101.6f, 0f, 1f); // lake square (1, 5) of the chunk
        FloorGather.stain(117.2f, 97.4f, 0f, 1f); // ground square (5, 1)
        FloorGather.bloodOf(cell.getChunkForGridSquare(113, 101, 0), 0);
        // The index is local y x 8 + local x: 41 is the lake square, which keeps no stain; 13 is
        // the ground square.
        assertTrue(FloorGather.bloodBySquare.get(5 * 8 + 1).isEmpty());
        assertEquals(1, FloorGather.bloodBySquare.get(1 * 8 + 5).size());
        pendingBlood().clear(); // the splat went into the water too: keep the pool clean
    }

    @Test
    void j10NoFireUnderWaterNoSnowOnBeds() {
        IsoCell cell = IsoWorld.instance.getCell();
        assertFalse(IsoFire.CanAddFire(cell.getGridSquare(101, 101, 0), true), "in the pool");
        assertFalse(IsoFire.CanAddFire(cell.createGridSquare(101, 101, -1), true), "pool one level up");
        assertFalse(IsoFire.CanAddFire(cell.createGridSquare(111, 101, -2), true), "lake two levels up");
        IsoGridSquare rim = cell.createGridSquare(99, 102, -1);
        assertFalse(IsoFire.CanAddFire(rim, true), "pool diagonal above, outdoors");
        // A room makes the rim square indoors.
        rim.setRoom(new IsoRoom(new IsoBuilding()));
        assertTrue(IsoFire.CanAddFire(rim, true), "indoors only the square itself counts");
        // The room is taken off again so the square is outdoors for later checks.
        rim.setRoom(null);
        assertTrue(IsoFire.CanAddFire(cell.getGridSquare(95, 95, 0), true), "dry ground");

        IsoGridSquare bed = cell.createGridSquare(102, 102, -1);
        assertFalse(FloorDecals.snow(bed));
        // The bed square is also not recorded as snowed.
        assertFalse(FloorDecals.snowed.contains(bed));
        assertTrue(FloorDecals.snow(cell.getGridSquare(95, 96, 0)));
    }

    @Test
    void j11TheCurrentPushesASwimmer() {
        IsoPlayer p = swimmer(95.5f, 101.5f, 0f);
        tick(p); // dry: no current
        assertEquals(0f, p.getVariableFloat("PoolPitFlowX", 0f));
        p.setX(111.5f);
        p.setZ(-0.4f);
        tick(p);
        // 0.5 deep, drop 0.06: 0.44 >= 0.35, so the full 0.13 along the flow
        assertEquals(0.13f, p.getVariableFloat("PoolPitFlowX", -1f), 1e-4f);
        assertEquals(0f, p.getVariableFloat("PoolPitFlowY", -1f), 1e-4f);
        // 0.325 is 2.5 x 0.13.
        assertEquals(0.325f, Ripples.targetFlowX, 1e-4f);
    }

    @Test
    void j11CurrentScalesWithDepthCapsAndSkipsSmallChanges() {
        IsoPlayer p = swimmer(95.5f, 101.5f, 0f);
        // Starting on dry ground makes the flow variables start at 0.
        tick(p);
        try {
            p.setX(114.5f);
            p.setZ(-0.2f);
            tick(p);
            assertEquals(0.065f, p.getVariableFloat("PoolPitFlowX", -1f), 1e-4f, "0.175 of 0.35 -> half");
            // A value the mod never writes, to show whether the next tick writes at all.
            p.setVariable("PoolPitFlowX", -9f);
            flow.speed = 1.02f; // 0.0663: moved by less than 0.003
            tick(p);
            assertEquals(-9f, p.getVariableFloat("PoolPitFlowX", 0f), "not written");
            flow.speed = 3f; // 3 x 0.13 = 0.39, over the cap
            p.setX(111.5f);
            tick(p);
            // 0.39 is over the cap, so 0.22 is written.
            assertEquals(0.22f, p.getVariableFloat("PoolPitFlowX", -1f), 1e-4f);
            p.setVariable("PoolPitNoFall", false); // not swimming: no push
            tick(p);
            assertEquals(0f, p.getVariableFloat("PoolPitFlowX", -1f));
        } finally {
            // The flow is shared, so its speed is put back even if an assertion fails.
            flow.speed = 1f;
        }
    }

    /** A swimmer in the lake, drawn lying (pitch 90), with hands on the skeleton. */
    static IsoPlayer strokeSwimmer(float x) throws InterruptedException {
        Thread.sleep(310); // past any stroke of another test
        IsoPlayer p = swimmer(x, 102.5f, -0.3f);
        p.setVariable("PoolPitSwimming", true);
        p.setVariable("PoolPitPitch", 90f);
        p.setAnimationPlayer(new AnimationPlayer());
        Frame view = Example.camera(frame, x, 102.5f, -0.3f);
        // The capture sets SyleVex.drawnPlace, which hand() inverts; hands can only be placed
        // after this.
        ModelCapture.capture(new ModelDraws(), view, p);
        // Both hands start 0.3 over the line, so the first move under it counts as a crossing.
        hand(p, 0, 0.3f);
        hand(p, 1, 0.3f);
        tick(p);
        return p;
    }

    static final String[] HANDS = {"Bip01_R_Hand", "Bip01_L_Hand"};

    /** Puts hand h (0 right, 1 left) at the scene height over the water line, 0.4 to its side. */
    static void hand(IsoPlayer p, int h, float overLine) {
        // Surface -0.06 less the swimmer's level -0.3 is 0.24 levels, times STOREY about 0.588
        // scene units.
        float surf = (-0.06f - -0.3f) * Example.STOREY;
        // The drawn placement is copied and then inverted, which turns a scene point into model
        // space and leaves drawnPlace unchanged.
        Vector3f m = new Matrix4f(SyleVex.drawnPlace).invert()
                .transformPosition(new Vector3f(h == 0 ? 0.4f : -0.4f, surf + overLine, 0.1f));
        org.lwjgl.util.vector.Matrix4f t = new org.lwjgl.util.vector.Matrix4f();
        // Only the translation is set; the rest of the new matrix stays identity.
        t.m03 = m.x;
        t.m13 = m.y;
        t.m23 = m.z;
        p.getAnimationPlayer().setBone(HANDS[h], t);
    }

    @Test
    void j12BreaststrokeSplashes() throws Exception {
        IsoPlayer p = strokeSwimmer(111.5f);
        assertNotNull(SyleVex.drawnPlace);
        int from = BaseSoundEmitter.calls.size();
        hand(p, 0, -0.05f); // the right hand goes down through the water line
        tick(p);
        assertEquals(1, sounds("PoolPitStroke", from));
        // the splash is at the camera minus the hand's drawn offset: (111.1, 102.4)
        assertTrue(particlesNear(111.1f, 102.4f, 0.1f) >= 6, "hand splash drops");
        Thread.sleep(40);
        tick(p); // the ripple field steps and is published
        // Cell index = (row - origin row) x N + (column - origin column); the origins are rounded
        // to whole cells.
        int cell = ((int) Math.floor(102.4f / Ripples.CELL) - (int) Math.round(Ripples.pubY / Ripples.CELL)) * Ripples.N
                + (int) Math.floor(111.1f / Ripples.CELL) - (int) Math.round(Ripples.pubX / Ripples.CELL);
        assertTrue(Ripples.published[cell] > 0.05f, "ripple " + Ripples.published[cell]);
    }

    @Test
    void j12OneSplashPerHandPer300MsAndOnlyOnBreaststroke() throws Exception {
        IsoPlayer p = strokeSwimmer(112.5f);
        int from = BaseSoundEmitter.calls.size();
        hand(p, 0, -0.05f);
        // Both hands in one tick: each hand keeps its own timer.
        hand(p, 1, -0.05f);
        tick(p);
        assertEquals(2, sounds("PoolPitStroke", from), "each hand its own");
        hand(p, 0, 0.3f);
        tick(p);
        // Up and down again at once, inside the 300 ms of the first splash.
        hand(p, 0, -0.05f);
        tick(p);
        assertEquals(2, sounds("PoolPitStroke", from), "not again within 300 ms");
        Thread.sleep(310);
        hand(p, 0, 0.02f); // less than 0.03 over the line is no stroke
        tick(p);
        hand(p, 0, -0.05f);
        tick(p);
        assertEquals(2, sounds("PoolPitStroke", from));
        hand(p, 0, 0.3f);
        tick(p);
        // While diving, a crossing makes no splash.
        p.setVariable("PoolPitDiving", true);
        hand(p, 0, -0.05f);
        tick(p);
        assertEquals(2, sounds("PoolPitStroke", from), "diving");
        p.setVariable("PoolPitDiving", false);
        tick(p); // the pose seen while diving is forgotten: no crossing counted
        assertEquals(2, sounds("PoolPitStroke", from));
        hand(p, 0, 0.3f);
        tick(p);
        hand(p, 0, -0.05f);
        tick(p);
        assertEquals(3, sounds("PoolPitStroke", from));
    }

    /** The renderer draws a shot of the local player from the muzzle along +y and 45 degrees down. */
    static void shoot(IsoPlayer p, float x) {
        Shot.owner = p;
        Shot.weapon = null;
        Shot.wall = 0;
        Shot.muzzle = new double[] {x, 100.3, 1.0};
        Shot.bullet = new double[] {0, Math.sqrt(0.5), -Math.sqrt(0.5)};
        Shot.draw();
    }

    @Test
    void j13ShotsSplashWater() {
        IsoPlayer p = swimmer(111.5f, 100.5f, -0.3f);
        tick(p);
        int from = BaseSoundEmitter.calls.size();
        // the Lua half counts the same shot in PoolPitShot; one shot splashes once
        p.setVariable("PoolPitShot", p.getVariableFloat("PoolPitShot", 0f) + 1f);
        // The aim hits the lake bed at (111.5, 102.5, -0.45), along the same 45 degree ray.
        MousePick.aimHit = new MousePick.Hit(111.5, 102.5, -0.45, 0, Math.sqrt(0.5), -Math.sqrt(0.5));
        int drop = Ripples.nextDrop;
        shoot(p, 111.5f);
        tick(p);
        assertEquals(1, sounds("PoolPitBulletWater", from));
        // the first ray sample at or under the surface (-0.06 + 0.01): d 1.66, y 101.47
        float[] d = Ripples.drops[drop];
        assertEquals(111.5f, d[0], 1e-3f);
        // 100.3 + 1.66 x sqrt(0.5) is about 101.47.
        assertEquals(101.47f, d[1], 0.01f);
        // 0.6 + 1.2 x 0.35 = 1.02.
        assertEquals(0.6f + 1.2f * 0.35f, d[3], 1e-4f);
        assertTrue(particlesNear(111.5f, 101.47f, 0.3f) >= 80, "splash drops");
    }

    @Test
    void j13ShotgunPelletsAndAWallInTheWay() throws Exception {
        IsoPlayer p = swimmer(112.5f, 100.5f, -0.3f);
        HandWeapon gun = new HandWeapon("Base.Shotgun");
        gun.setMaxDamage(2f); // power 0.45 + 0.45 x 2 = 1.35
        gun.setProjectileCount(5);
        gun.setMaxRange(20f);
        p.setPrimaryHandItem(gun);
        tick(p);
        int from = BaseSoundEmitter.calls.size();
        Shot.wall = 1.0; // a wall 1.0 along the ray, before the water at 1.66
        Shot.owner = p;
        Shot.weapon = gun;
        Shot.muzzle = new double[] {112.5, 100.3, 1.0};
        Shot.bullet = new double[] {0, Math.sqrt(0.5), -Math.sqrt(0.5)};
        Shot.draw();
        tick(p);
        // The wall comes before the water, so there is no splash.
        assertEquals(0, sounds("PoolPitBulletWater", from));
        Thread.sleep(20);
        int drop = Ripples.nextDrop;
        // Without the wall, the same shot reaches the water.
        Shot.wall = 0;
        Shot.draw();
        tick(p);
        // Five pellets make one sound.
        assertEquals(1, sounds("PoolPitBulletWater", from));
        for (int i = 0; i < 5; i++) {
            // The drops are kept in a ring of DROPS entries, so the index wraps.
            float[] d = Ripples.drops[(drop + i) % Ripples.DROPS];
            // Each pellet: 0.35 + 1.35 x 0.15 = 0.5525.
            assertEquals(0.35f + 1.35f * 0.15f, d[3], 1e-4f);
            assertTrue(Math.abs(d[0] - 112.5f) <= 0.25f && Math.abs(d[1] - 101.47f) <= 0.26f);
        }
    }

    @Test
    void j13ShotCounterWalksBackAlongTheAim() {
        IsoPlayer p = swimmer(111.5f, 100.5f, -0.3f);
        // With both shot ray times at 0, the tick has only the PoolPitShot counter and the aim to
        // go by.
        SyleVex.shotRayUsed = 0L; // no shot ray from the renderer
        ShotRay.at = 0L;
        tick(p);
        int from = BaseSoundEmitter.calls.size();
        // A hit on dry ground makes no splash.
        MousePick.aimHit = new MousePick.Hit(97.5, 97.5, 0, 0, 1, -1); // dry ground
        p.setVariable("PoolPitShot", p.getVariableFloat("PoolPitShot", 0f) + 1f);
        tick(p);
        assertEquals(0, sounds("PoolPitBulletWater", from));
        // a hit on the lake bed: back along the aim it comes out of the water at y ~ 101.48
        MousePick.aimHit = new MousePick.Hit(111.5, 102.5, -0.45, 0, Math.sqrt(0.5), -Math.sqrt(0.5));
        int drop = Ripples.nextDrop;
        p.setVariable("PoolPitShot", p.getVariableFloat("PoolPitShot", 0f) + 1f);
        tick(p);
        assertEquals(1, sounds("PoolPitBulletWater", from));
        assertEquals(101.48f, Ripples.drops[drop][1], 0.06f);
    }

    @Test
    void j13ShotsChipAndBreakIce() throws Exception {
        // Ice 0.3 thick on the pools, with no holes yet.
        GlobalModData.instance.add("PoolPitIce", Example.table("t", 0.3, "holes", Example.table()));
        IsoPlayer p = swimmer(121.5f, 99.5f, 0f); // on the rim
        Thread.sleep(510); // the ice table is read every 500 ms
        tick(p);
        IsoCell cell = IsoWorld.instance.getCell();
        assertEquals(0.35f, Ice.of(cell.getGridSquare(121, 101, 0)), 1e-4f);
        int from = BaseSoundEmitter.calls.size();
        shoot(p, 121.5f);
        tick(p);
        assertEquals(1, sounds("IcePickHit", from));
        assertEquals(0, sounds("PoolPitBulletWater", from));
        // The break is handed to the Lua half through the test table; the last entry is this
        // shot's square.
        KahluaTable q = (KahluaTable) test.rawget("iceBreakQ");
        assertNotNull(q);
        KahluaTable last = (KahluaTable) q.rawget(q.len());
        // Lua numbers arrive as Doubles.
        assertEquals(121.0, last.rawget("x"));
        assertEquals(101.0, last.rawget("y"));
        assertEquals(Boolean.TRUE, last.rawget("s"));
        // the impact mark reaches the programs that draw ice: 0.18 + 0.12 x 1.2
        GlProgram prog = program("uniform vec4 uPoolIceMarks[16]; uniform int uPoolIceMarkCount; uniform vec4 uPoolBlood;",
                "o = uPoolIceMarks[uPoolIceMarkCount] + uPoolBlood;");
        prog.use();
        // The count comes from the program itself; only the marks below it are searched.
        int n = GL20.glGetUniformi(prog.id(), GL20.glGetUniformLocation(prog.id(), "uPoolIceMarkCount"));
        boolean marked = false;
        for (int i = 0; i < n; i++) {
            float[] m = new float[4];
            GL20.glGetUniformfv(prog.id(), GL20.glGetUniformLocation(prog.id(), "uPoolIceMarks[" + i + "]"), m);
            // The w component carries the mark's size: 0.18 + 0.12 x 1.2 = 0.324.
            marked |= Math.abs(m[3] - 0.324f) < 1e-4f;
        }
        assertTrue(marked, n + " marks");
        // the same line again goes through the hole it broke
        Thread.sleep(20);
        shoot(p, 121.5f);
        tick(p);
        assertEquals(1, sounds("PoolPitBulletWater", from));
    }
}

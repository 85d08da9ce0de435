/*
 * Exercises the mod's ice, ice-break, ripple and bubble code in one scene built once: a pool, deep
 * and shallow lakes and a river, with shared ice and test tables in global mod data. The player
 * tick is the woven shouldBeFalling. The ice table is reread only after 500 ms, so thickness
 * changes go through thickness() and reread(), which sleep. Results are read back from pathfinder
 * bits, recorded sound calls, the break queue, and the textures and uniforms the post program
 * binds when used. Tests share the holes and breaks tables, so most of them remove what they add.
 */
package sylevex;

import static example.Example.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import zombie.audio.BaseSoundEmitter;
import zombie.characters.BaseCharacterSoundEmitter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.pathfind.PolygonalMap2;
import zombie.pathfind.SquareUpdateTask;
import zombie.world.moddata.GlobalModData;

/** J26-J28: ice from the mod data, its breaks, and the water surface (ripples, bubbles). */
class IceJobsTest {
    static FrameContext f;
    static IsoPlayer p;
    static KahluaTable test, ice, holes, breaks;
    /**
     * The post program. Using it runs the hook that binds the mod's textures and sets its
     * uniforms, which texture() and uniform() read back.
     */
    static GlProgram post;
    static IsoCell cell;

    /** Ground 0..59; a pool at 5..14; a deep lake at 30..39 (corners 1.2); a lake 0.925 deep at (20,20), a river 0.7 deep at (21,20). */
    @BeforeAll
    static void world() {
        load();
        f = window();
        // Pool squares for x and y 5..14 and ground elsewhere in 0..59, so the pool is ringed by
        // ground.
        for (int x = 0; x < 60; x++) for (int y = 0; y < 60; y++) {
            if (x >= 5 && x < 15 && y >= 5 && y < 15) pool(x, y, 0); else ground(x, y, 0);
        }
        for (int x = 30; x < 40; x++) for (int y = 30; y < 40; y++) lake(x, y, 0, 1.2, 1.2, 1.2, 1.2);
        lake(20, 20, 0, 0.925, 0.925, 0.925, 0.925);
        lake(21, 20, 0, 0.7, 0.7, 0.7, 0.7).getModData().rawset("ppf", Boolean.TRUE);
        cell = IsoWorld.instance.getCell();
        test = table();
        // Holes are keyed "x,y"; the square 6,6 stays open inside the pool.
        holes = table("6,6", true);
        breaks = table();
        // t is the thickness the Lua half gives; 0.26 yields the 0.25 pool ice that the tests
        // assert.
        ice = table("t", 0.26, "holes", holes, "breaks", breaks);
        GlobalModData.instance.add("PoolPitTest", test);
        GlobalModData.instance.add("PoolPitIce", ice);
        p = player(2.5f, 2.5f, 0f);
        camera(f, 2.5f, 2.5f, 0f);
        // Registers the post shader sources under their resource paths before the program is built
        // from them.
        Shaders.put("shaders/screen.vert", POST_VERT);
        Shaders.put("shaders/post.frag", POST_FRAG);
        post = GlProgram.create("post", "shaders/screen.vert", "shaders/post.frag");
        // A first tick makes the mod read the ice table.
        tick();
    }

    /** One game update of the local player: the woven shouldBeFalling runs the mod's player tick. */
    static void tick() {
        p.shouldBeFalling();
    }

    /** Gives the Lua half's ice thickness and lets the mod read it (it rereads every 500 ms). */
    static void thickness(double t) throws InterruptedException {
        // Skips the 510 ms wait when the mod already holds this thickness; the argument is cast to
        // float because Ice.thick is a float.
        if (Ice.thick == (float) t) return;
        ice.rawset("t", t);
        reread();
    }

    static void reread() throws InterruptedException {
        // 510 ms is past the 500 ms reread interval, so the following tick rereads the table.
        Thread.sleep(510);
        tick();
    }

    static IsoGridSquare sq(int x, int y) {
        return cell.getGridSquare(x, y, 0);
    }

    /** Events played since the mark, on the emitter of {@code who} (a character) or on world emitters (null). */
    static List<String> sounds(int mark, Object who) {
        List<String> out = new ArrayList<>();
        for (Object[] c : BaseSoundEmitter.calls.subList(mark, BaseSoundEmitter.calls.size())) {
            if (!"playSound".equals(c[1])) continue;
            // Only playSound calls count. A character emitter is matched by its owner, and any
            // other emitter has owner null, so who == null selects world emitters.
            Object owner = c[0] instanceof BaseCharacterSoundEmitter ce ? ce.getOwner() : null;
            if (owner == who) out.add((String) c[2]);
        }
        return out;
    }

    /** Uses the renderer's post program (the Use hook binds the mod's textures), then reads the texture on the unit. */
    static ByteBuffer texture(int unit, int format, int type, int bytesPerTexel) {
        post.use();
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
        // Only the width is read and used for both sides, so the texture is taken to be square.
        int w = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        ByteBuffer b = BufferUtils.createByteBuffer(w * w * bytesPerTexel);
        // Alignment 1 keeps rows of 1-byte texels unpadded; the call restores unit 0 and fails on
        // any GL error.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, format, type, b);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        return b;
    }

    static float[] uniform(String name, int n) {
        // 16 floats fits even a mat4 uniform; only the first n are returned.
        FloatBuffer b = BufferUtils.createFloatBuffer(16);
        GL20.glGetUniformfv(post.id(), GL20.glGetUniformLocation(post.id(), name), b);
        float[] out = new float[n];
        b.get(out);
        return out;
    }

    // ---- J26 ice from mod data, walkable for paths ----

    @Test
    void j26IceFromModDataIsWalkableForPaths() throws InterruptedException {
        thickness(0.26);
        p.setX(2.5f);
        p.setY(2.5f);
        tick();
        assertEquals(0.25f, Ice.of(sq(8, 8)), 1e-4f);
        // Frozen pool squares report 0x201 to both pathfinder tasks, and open water or ground
        // reports 0x1.
        assertEquals(0x201, SquareUpdateTask.getBits(sq(8, 8)));
        assertEquals(0x201L, zombie.pathfind.nativeCode.SquareUpdateTask.getBits(sq(8, 8)));
        // the hole stays open water, ground is no ice
        assertEquals(0f, Ice.of(sq(6, 6)));
        assertEquals(0x1, SquareUpdateTask.getBits(sq(6, 6)));
        assertEquals(0x1, SquareUpdateTask.getBits(sq(2, 2)));
    }

    @Test
    void thicknessFreezesPoolsBeforeLakesAndNeverDeepRivers() throws InterruptedException {
        p.setX(2.5f);
        p.setY(2.5f);
        thickness(0.30);
        // At t 0.30 the pool holds 0.35 ice, while the 0.925 deep lake stays open.
        assertEquals(0.35f, Ice.of(sq(9, 9)), 1e-4f);
        assertEquals(0f, Ice.of(sq(20, 20)));
        assertEquals(0.5f, Ice.need(sq(20, 20)), 1e-4f);
        // Ice.need is 0.5 for the lake and NaN for the river square, which does not freeze at
        // either thickness.
        assertTrue(Float.isNaN(Ice.need(sq(21, 20))));
        assertEquals(0f, Ice.farThickness());
        thickness(0.6);
        // farThickness is 0 at t 0.30 and 0.30 at t 0.6, when the lake also freezes to 0.40.
        assertEquals(0.30f, Ice.farThickness(), 1e-4f);
        assertEquals(0.40f, Ice.of(sq(20, 20)), 1e-4f);
        assertEquals(0f, Ice.of(sq(21, 20)));
        // Puts the thickness back for the following tests.
        thickness(0.26);
    }

    @Test
    void aNewHoleNearbySplashesAndRefreshesItsPath() throws InterruptedException {
        thickness(0.26);
        p.setX(2.5f);
        p.setY(2.5f);
        holes.rawset("13,5", true);
        holes.rawset("55,55", true); // a pool-less ground square 53 tiles away: no splash
        // The sound calls recorded so far, so that sounds() sees only the ones that follow.
        int mark = BaseSoundEmitter.calls.size();
        reread();
        tick(); // the queued squares go to the pathfinder on the next tick
        assertEquals(List.of("PoolPitSplash"), sounds(mark, null));
        // The newest drop is in the slot before nextDrop, wrapping round: nextDrop 0 gives slot
        // DROPS - 1.
        float[] d = Ripples.drops[(Ripples.nextDrop + Ripples.DROPS - 1) % Ripples.DROPS];
        // The square's centre and a strength of 0.8 are expected; d[2] is not checked.
        assertArrayEquals(new float[] {13.5f, 5.5f, 0.8f}, new float[] {d[0], d[1], d[3]});
        // The new hole square goes back to plain 0x1 for the pathfinder.
        assertEquals(0x1, PolygonalMap2.instance.squareBits.get(sq(13, 5)));
        assertEquals(0x1, SquareUpdateTask.getBits(sq(13, 5)));
        holes.rawset("13,5", null);
        holes.rawset("55,55", null);
    }

    @Test
    void brokenIceOverTwentyFourCellsIsNoIceForPaths() {
        // Masks are 64 cell bits written as 16 hex digits: 25 low bits set for 7,7 and 24 for 7,8.
        breaks.rawset("7,7", table("m", String.format("%016x", (1L << 25) - 1)));
        breaks.rawset("7,8", table("m", String.format("%016x", (1L << 24) - 1)));
        IceBreaks.read(ice, p);
        // 25 broken cells make 7,7 no ice for paths, while 7,8 with 24 keeps ice.
        assertEquals(0x1, SquareUpdateTask.getBits(sq(7, 7)));
        assertEquals(0x201, SquareUpdateTask.getBits(sq(7, 8)));
        // pathBitsLong adds 0x200 only on ice: 0x4 becomes 0x204 on 7,8 and stays 0x4 on 7,7.
        assertEquals(0x204L, Ice.pathBitsLong(sq(7, 8), 0x4L));
        assertEquals(0x4L, Ice.pathBitsLong(sq(7, 7), 0x4L));
        breaks.rawset("7,7", null);
        breaks.rawset("7,8", null);
        IceBreaks.read(ice, p);
    }

    // ---- J27 ice breaks ----

    @Test
    void j27WeightBreaksTheIceAndTheBreakIsQueuedConfirmedAndUploaded() throws InterruptedException {
        thickness(0.26); // pool ice 0.25: a player (load 1.22) goes through at once
        camera(f, 12.5f, 12.5f, 0f);
        p.setX(12.5f);
        p.setY(12.5f);
        float holes = p.getVariableFloat("PoolPitIceHoleN", 0f);
        int mark = BaseSoundEmitter.calls.size();
        KahluaTable q = Lakes.table(test, "iceBreakQ");
        int queued = q.len();
        // One tick at (12.5, 12.5) on 0.25 pool ice.
        tick();
        assertEquals(List.of("BreakGlassItem", "PoolPitSplash"), sounds(mark, p));
        assertEquals(holes + 1f, p.getVariableFloat("PoolPitIceHoleN", 0f));
        assertEquals(queued + 1, q.len());
        // The new queue entry is the last one, at index len, since Lua tables count from 1.
        KahluaTable e = (KahluaTable) q.rawget(q.len());
        assertEquals(12.0, e.rawget("x"));
        assertEquals(12.0, e.rawget("y"));
        assertEquals(0.0, e.rawget("z"));
        assertNull(e.rawget("s"));
        String m = (String) e.rawget("m");
        // parseUnsignedLong accepts 16 hex digits even when the top bit is set.
        long mask = Long.parseUnsignedLong(m, 16);
        assertEquals(16, m.length());
        assertNotEquals(0L, mask & 1L << IceBreaks.bit(12.5f, 12.5f));
        assertEquals(0f, IceBreaks.cellIce(12.5f, 12.5f, 0.25f)); // pending: open before the answer

        // the break texture: one texel per cell, 1 = open
        ByteBuffer tex = texture(IceBreaks.UNIT, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 1);
        float[] map = uniform("uPoolBreakMap", 4);
        // map[0] and map[1] give the texture's first square, and 96 squares of 8 cells make the
        // 768-texel rows indexed below.
        assertEquals(96f, map[2]);
        // Cell bit b lies at row b / 8 and column b % 8 of its square's 8 x 8 block.
        int b = IceBreaks.bit(12.5f, 12.5f), px = (12 - (int) map[0]) * 8 + b % 8, py = (12 - (int) map[1]) * 8 + b / 8;
        assertEquals(1, tex.get(py * 768 + px));

        // the Lua half confirms it (refrozen a tenth): the confirmed cell is no longer pending
        breaks.rawset("12,12", table("m", m, "f", 0.03));
        reread();
        assertEquals(mask, IceBreaks.openMask(IceBreaks.key(12, 12)));
        tex = texture(IceBreaks.UNIT, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, 1);
        // The confirmed, refrozen cell now reads 21 in the break texture.
        assertEquals(21, tex.get(py * 768 + px));
        breaks.rawset("12,12", null);
    }

    @Test
    void answersOfTheLuaHalfConfirmRefreezeOrKeepTheLocalBreak() throws InterruptedException {
        thickness(0.26);
        p.setX(2.5f);
        p.setY(2.5f);
        // all = -1 sets every one of the 64 cell bits.
        long k = IceBreaks.key(9, 12), all = -1L;
        Map<Long, Long> cells = new HashMap<>();
        cells.put(k, all);
        // Breaks the whole cell locally, ahead of any answer from the Lua half.
        IceBreaks.breakCells(cell, cells, 0, 9.5f, 12.5f, 1f);
        // refrozen in the answer: not a confirmation, the local hole stays open
        breaks.rawset("9,12", table("m", "ffffffffffffffff", "f", 0.15));
        IceBreaks.read(ice, p);
        assertEquals(0f, IceBreaks.cellIce(9.5f, 12.5f, 0.25f));
        // covered and open: confirmed; then refrozen (f 0.15 -> half): thin ice 0.15 again
        breaks.rawset("9,12", table("m", "ffffffffffffffff"));
        IceBreaks.read(ice, p);
        assertEquals(all, IceBreaks.openMask(k));
        breaks.rawset("9,12", table("m", "ffffffffffffffff", "f", 0.15));
        IceBreaks.read(ice, p);
        assertEquals(0L, IceBreaks.openMask(k));
        assertEquals(0.15f, IceBreaks.cellIce(9.5f, 12.5f, 0.25f), 1e-6f);
        // two tiles broken by someone else: shards, and one sound for the read
        int mark = BaseSoundEmitter.calls.size();
        breaks.rawset("10,12", table("m", "00000000000000ff"));
        breaks.rawset("11,12", table("m", "00000000000000ff"));
        IceBreaks.read(ice, p);
        assertEquals(List.of("BreakFurnitureCeramic"), sounds(mark, null));
        // The three answers are cleared and read once more, so later tests find no breaks.
        breaks.rawset("9,12", null);
        breaks.rawset("10,12", null);
        breaks.rawset("11,12", null);
        IceBreaks.read(ice, p);
    }

    /** Seconds of a steady load until weigh says the ice breaks (steps of 50 ms), or infinity. */
    static float secondsToBreak(float load) {
        Object o = new Object();
        // Up to 2000 steps of 0.05 s search 100 s. The same Object carries one load history, and i
        // * 0.05 is the time of the first true.
        for (int i = 1; i <= 2000; i++) if (IceBreaks.weigh(o, load, 0.05f, 40f, 40f, 0.4f)) return i * 0.05f;
        return Float.POSITIVE_INFINITY;
    }

    @Test
    void iceHoldsWalkersCracksUnderSprintersAndCarsThenBreaks() {
        float[] strength = {0.15f, 0.25f, 0.3f, 0.35f, 0.5f, 1f}, capacity = {28.5f, 65.6f, 154f, 321f, 1380f, 5729f};
        // Each capacity must lie within 0.5% of the expected value.
        for (int i = 0; i < strength.length; i++) assertEquals(capacity[i], IceBreaks.capacity(strength[i]), capacity[i] * 0.005f);
        // 80 on 0.25 ice breaks on the first 0.05 s step, while on 0.3 ice it never breaks within
        // 100 s.
        assertEquals(0.05f, secondsToBreak(80f / IceBreaks.capacity(0.25f)));
        assertEquals(Float.POSITIVE_INFINITY, secondsToBreak(80f / IceBreaks.capacity(0.3f)));
        assertEquals(5.6f, secondsToBreak(120f / IceBreaks.capacity(0.3f)), 0.1f);
        assertEquals(3.5f, secondsToBreak(1200f / IceBreaks.capacity(0.5f)), 0.1f);
        // the cracks show as marks with a negative size
        post.use();
        assertTrue(GL20.glGetUniformi(post.id(), GL20.glGetUniformLocation(post.id(), "uPoolIceMarkCount")) > 0);
        // The first mark's fourth value must be negative, which marks a crack.
        assertTrue(uniform("uPoolIceMarks[0]", 4)[3] < 0f);
    }

    @Test
    void aFullQueueTakesNoNewBreak() {
        KahluaTable q = Lakes.table(test, "iceBreakQ"), full = table();
        // With 4001 entries the queue counts as full, so the break is not queued and the cell
        // stays closed.
        for (int i = 1; i <= 4001; i++) full.rawset(i, table());
        test.rawset("iceBreakQ", full);
        Map<Long, Long> cells = new HashMap<>();
        cells.put(IceBreaks.key(8, 13), 1L);
        IceBreaks.breakCells(cell, cells, 0, 8.5f, 13.5f, 1f);
        // The original queue table is put back for the tests that follow.
        test.rawset("iceBreakQ", q);
        assertEquals(4001, full.len());
        assertEquals(0L, IceBreaks.openMask(IceBreaks.key(8, 13)));
    }

    // ---- J28 ripples and bubbles ----

    @Test
    void j28AJumpIntoTheLakeSplashesRipplesAndBubbles() throws InterruptedException {
        camera(f, 35.5f, 35.5f, 0f);
        p.setX(35.5f);
        p.setY(35.5f);
        p.setZ(0f);
        p.setVariable("PoolPitNoFall", true);
        p.setVariable("PoolPitUnder", 0f);
        tick();
        int mark = BaseSoundEmitter.calls.size();
        for (float z : new float[] {-0.5f, -0.9f}) { // falling in: surface at -0.06
            // 40 ms between frames gives the fall a speed for the splash.
            Thread.sleep(40);
            p.setZ(z);
            tick();
        }
        assertTrue(sounds(mark, p).stream().anyMatch(s -> s.startsWith("PoolPitSplash")), sounds(mark, p).toString());
        // version rises each time a new field is published.
        int version = Ripples.version;
        Thread.sleep(40);
        tick();
        assertTrue(Ripples.version > version);
        float[] field = Ripples.published;
        // The grid index is the position in cells minus the published origin pubX, pubY in cells.
        int ix = (int) Math.floor(35.5f / Ripples.CELL - Ripples.pubX / Ripples.CELL);
        int iy = (int) Math.floor(35.5f / Ripples.CELL - Ripples.pubY / Ripples.CELL);
        assertNotEquals(0f, field[iy * Ripples.N + ix]);
        // uploaded: R16F 128 x 128 on unit 61
        FloatBuffer up = texture(Ripples.UNIT, GL11.GL_RED, GL11.GL_FLOAT, 4).asFloatBuffer();
        assertEquals(Ripples.N * Ripples.N, up.capacity());
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Ripples.UNIT);
        assertEquals(GL30.GL_R16F, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Allowed 1e-2 because R16F keeps only half precision.
        assertEquals(field[iy * Ripples.N + ix], up.get(iy * Ripples.N + ix), 1e-2f);

        // under water: a first burst after 0.3 s, then the bubbles rise and pop at the surface
        p.setVariable("PoolPitUnder", 1f);
        p.setVariable("PoolPitEyeZ", -0.08f);
        int most = 0;
        // Runs for up to 2 s and stops once bubbles have appeared and are all gone again.
        long end = System.nanoTime() + 2_000_000_000L;
        while (System.nanoTime() < end) {
            tick();
            // Each published bubble takes 4 floats.
            most = Math.max(most, Bubbles.published.length / 4);
            if (most > 0 && Bubbles.published.length == 0) break;
            Thread.sleep(15);
        }
        assertTrue(most >= 5 && most <= 12, "burst " + most);
        assertEquals(0, Bubbles.published.length);
        p.setVariable("PoolPitUnder", 0f);
        p.setVariable("PoolPitNoFall", false);
        p.setZ(0f);
    }

    @Test
    void aSlowStepIntoTheWaterRingsSoftlyAFastEntrySplashesAloud() throws InterruptedException {
        IsoZombie slow = new IsoZombie(), fast = new IsoZombie();
        int mark = BaseSoundEmitter.calls.size();
        Ripples.mover(slow, 35.5f, 35.5f, -0.3f, -0.06f, 1f); // first sighting, near the surface
        Ripples.mover(fast, 34.5f, 35.5f, -0.3f, -0.06f, 1f);
        Thread.sleep(40);
        Ripples.mover(slow, 35.55f, 35.5f, -0.3f, -0.06f, 1f);
        Ripples.mover(fast, 35.5f, 35.5f, -0.3f, -0.06f, 1f); // a tile in 40 ms
        // A 0.05 move in 40 ms makes no sound.
        assertEquals(List.of(), sounds(mark, slow));
        assertTrue(sounds(mark, fast).get(0).startsWith("PoolPitSplash"));
    }

    @Test
    void aSplashReachesTheShaderAsADropAroundTheGrid() {
        float x = p.getX() + 0.3f, y = p.getY() + 0.7f;
        Ripples.splash(x, y, 0.8f);
        post.use();
        int n = GL20.glGetUniformi(post.id(), GL20.glGetUniformLocation(post.id(), "uPoolDropCount"));
        boolean found = false;
        for (int i = 0; i < n; i++) {
            float[] d = uniform("uPoolDrops[" + i + "]", 4);
            // Drops reach the shader relative to pubX, pubY, with a third value in [0, 3).
            found |= d[3] == 0.8f && Math.abs(d[0] - (x - Ripples.pubX)) < 1e-3 && Math.abs(d[1] - (y - Ripples.pubY)) < 1e-3
                    && d[2] >= 0f && d[2] < 3f;
        }
        assertTrue(found);
    }

    @Test
    void aStallStepsAtMostThreeTimesAndDropsTheBacklog() throws InterruptedException {
        Ripples.tick(p.getX(), p.getY());
        int v = Ripples.version;
        Thread.sleep(260); // a stall of 7.5 steps: three run, one field published, the rest dropped
        Ripples.tick(p.getX(), p.getY());
        // version rises only once, however many steps ran.
        assertEquals(v + 1, Ripples.version);
        float[] field = Ripples.published;
        Ripples.tick(p.getX(), p.getY()); // no backlog and no 1/30 s since: no step, nothing new
        assertEquals(v + 1, Ripples.version);
        assertSame(field, Ripples.published);
    }

    @Test
    void bubblesRiseAndPopIntoRipplesOnlyBelowTheLineAndAtMostSixtyFour() throws InterruptedException {
        p.setVariable("PoolPitUnder", 0f);
        Ripples.tick(500f, 500f); // a fresh, flat grid around (500, 500)
        Ripples.tick(500f, 500f);
        Bubbles.tick(cell, p);
        int before = Bubbles.published.length;
        Bubbles.spawn(500.5f, 500.5f, -0.065f, 0.01f, -0.06f); // within 0.01 of its line: none
        Bubbles.spawn(500.5f, 500.5f, -0.1f, 0.01f, -0.06f);
        Bubbles.tick(cell, p);
        // The one accepted bubble adds 4 floats.
        assertEquals(before + 4, Bubbles.published.length);
        // Allows up to 50 waits of 20 ms, about 1 s, for the bubble to rise and pop.
        for (int n = 0; n < 50 && Bubbles.published.length > before; n++) {
            Thread.sleep(20);
            Bubbles.tick(cell, p);
        }
        assertEquals(before, Bubbles.published.length);
        Thread.sleep(40);
        Ripples.tick(500f, 500f);
        int i = (int) (500.5f / Ripples.CELL - Ripples.pubY / Ripples.CELL) * Ripples.N + (int) (500.5f / Ripples.CELL - Ripples.pubX / Ripples.CELL);
        // The pop leaves a ring above 0.01 at the bubble's cell.
        assertTrue(Ripples.published[i] > 0.01f, "ring " + Ripples.published[i]);
        Bubbles.tick(cell, p);
        for (int n = 0; n < 70; n++) Bubbles.spawn(500.5f, 500.5f, -0.075f, 0.01f, -0.06f);
        Bubbles.tick(cell, p);
        // 70 spawns, yet only MAX bubbles are published.
        assertEquals(4 * Bubbles.MAX, Bubbles.published.length);
        Thread.sleep(150);
        Bubbles.tick(cell, p); // 0.015 below the line: all gone in a tenth of a second
        assertEquals(0, Bubbles.published.length);
    }
}

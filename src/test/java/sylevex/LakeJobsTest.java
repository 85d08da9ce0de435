/*
 * These tests check the mod's lake and terrain work. Each test builds a small world from Example
 * helpers (ground, raw map water, lake or pool squares), then either ticks a player with
 * shouldBeFalling or calls Lakes, WaterMap, Relief, WorldMesher, ChunkBuilds, FarTiles, ChunkWalk
 * or CameraCapture directly. It then asserts on the queues, textures, mesh ops or far cells that
 * come back. The static cell and the test table are shared by the helpers and rebuilt by fresh
 * before every test, and some tests call fresh again partway through to start over.
 */
package sylevex;

import static example.Example.STOREY;
import static example.Example.table;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import example.Example;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.camera.CameraCapture;
import viewpoint.far.FarCell;
import viewpoint.far.FarTiles;
import viewpoint.far.FarWorld;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FarRelief;
import viewpoint.render.FloorArt;
import viewpoint.render.FrameContext;
import viewpoint.render.WorldRenderer;
import viewpoint.world.ChunkBuilds;
import viewpoint.world.ChunkWalk;
import viewpoint.world.Recipe;
import viewpoint.world.WorldMesher;
import zombie.characters.IsoPlayer;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoObject;
import zombie.iso.IsoWaterFlow;
import zombie.iso.IsoWorld;
import zombie.iso.WaterFlowObject;
import zombie.iso.zones.Zone;
import zombie.world.moddata.GlobalModData;

/** (b) Lakes and terrain, J15-J20: lake recipes, the water map, water and beds in the mesh, far terrain, camera. */
class LakeJobsTest {
    /**
     * Registered under "PoolPitTest" in fresh; after player ticks, j15 reads the lake queue back
     * from its "lakeQ" key.
     */
    static KahluaTable test;
    /**
     * Replaced by fresh for each test; scan and rebuild find their chunks in it.
     */
    static IsoCell cell;

    @BeforeAll
    static void load() {
        Example.load();
    }

    @BeforeEach
    void fresh() {
        // A new cell and meta grid, an empty flow list and Lakes.resetWorld keep squares, zones,
        // rivers and lake state from leaking between tests, including the mid-test calls in
        // smallTownWater and bedRules.
        cell = new IsoCell();
        IsoWorld.instance.setCell(cell);
        IsoWorld.instance.setMetaGrid(new zombie.iso.IsoMetaGrid());
        IsoWaterFlow.flows.clear();
        Lakes.resetWorld();
        test = table();
        GlobalModData.instance.add("PoolPitTest", test);
        // The world table stays null here, so only j19, which adds its own, has any pits.
        GlobalModData.instance.add("PoolPitWorld", null);
    }

    /** Ground over lo..hi on level 0, raw map water over wlo..whi. */
    static void map(int lo, int hi, int wlo, int whi) {
        // With map(20, 79, 40, 59) the 20x20 water box fills chunks 5 and 6 on each axis, covers x
        // and y 56..59 of chunk 7, and every square around it is plain ground.
        for (int x = lo; x <= hi; x++)
            for (int y = lo; y <= hi; y++)
                if (x >= wlo && x <= whi && y >= wlo && y <= whi) Example.rawWater(x, y, 0);
                else Example.ground(x, y, 0);
    }

    /** Entries of the queue on the chunk whose first square is (x0, y0), with that action. */
    static int count(KahluaTable q, int x0, int y0, double action) {
        int n = 0;
        // A null queue counts as 0, so j15's loop condition can run before the first tick has
        // published anything.
        for (int i = 1; q != null && i <= q.len(); i++) {
            KahluaTable e = (KahluaTable) q.rawget(i);
            // Each entry keeps the square's x and y in slots 1 and 2 as Doubles; the action in
            // slot 12 is compared with a boxed double, so it must also be stored as a Double to
            // match.
            int x = ((Double) e.rawget(1)).intValue(), y = ((Double) e.rawget(2)).intValue();
            if (x >= x0 && x < x0 + 8 && y >= y0 && y < y0 + 8 && e.rawget(12).equals(action)) n++;
        }
        return n;
    }

    static int scan(int wx, int wy, KahluaTable q, KahluaTable ignore) {
        // Chunk coordinates times 8 give the first square, e.g. scan(6, 6) looks at squares
        // 48..55; a new empty HashSet goes in on every call.
        IsoChunk c = cell.getChunkForGridSquare(wx * 8, wy * 8, 0);
        return Lakes.scanChunk(cell, c, q, new java.util.HashSet<>(), ignore);
    }

    /** Tile definitions loaded, then a player tick: the mod fixes its water sprites. */
    static IsoPlayer sprites(float x, float y) {
        // Both water sprites must exist before loadedTileDefinitions runs, and the tick afterwards
        // lets the mod adjust them; j17 and j20 rely on that.
        Example.sprite("poolpit_water_01_0");
        Example.sprite("poolpit_water_01_1");
        IsoPlayer p = Example.player(x, y, 0f);
        IsoWorld.instance.loadedTileDefinitions();
        p.shouldBeFalling();
        return p;
    }

    @Test
    void j15PlayerTicksQueueLakeRecipesForMapWater() throws Exception {
        // Water fills the chunk at (40, 40), and the chunk at (32, 40) holds only ground on the
        // west shore.
        map(20, 79, 40, 59);
        IsoPlayer p = Example.player(21.5f, 21.5f, 0f);
        KahluaTable q = null;
        // the scan runs at most every 100 ms and a few ms at a time: every chunk is reached within 64 ticks
        for (int i = 0; i < 64 && (count(q, 40, 40, 1) < 64 || count(q, 32, 40, 3) < 8); i++) {
            p.shouldBeFalling();
            q = (KahluaTable) test.rawget("lakeQ");
            // Sleeping just over 100 ms means every tick is allowed to scan.
            Thread.sleep(101);
        }
        assertEquals(64, count(q, 40, 40, 1));
        assertEquals(8, count(q, 32, 40, 3));
        KahluaTable e = (KahluaTable) q.rawget(q.len());
        // The first pass reads the last entry again, then the loop steps back until it reaches an
        // action-1 entry.
        for (int i = q.len(); !e.rawget(12).equals(1.0); i--) e = (KahluaTable) q.rawget(i);
        assertEquals(0.0, e.rawget(3));
        assertTrue(((String) e.rawget(8)).startsWith("blends_"), "bed floor sprite");
        assertEquals(0.0, e.rawget(16), "not a reservoir");
    }

    @Test
    void scanSkipsTheSquaresTheLuaHalfIgnores() {
        map(20, 79, 40, 59);
        KahluaTable q = table();
        // All 64 squares of chunk (6, 6) are water, and ignoring the single key "52,55,0" leaves
        // 63 queued.
        assertEquals(63, scan(6, 6, q, table("52,55,0", true)));
        assertEquals(63, count(q, 48, 48, 1));
        for (int i = 1; i <= q.len(); i++) {
            KahluaTable e = (KahluaTable) q.rawget(i);
            assertFalse(e.rawget(1).equals(52.0) && e.rawget(2).equals(55.0), "ignored square queued");
        }
    }

    @Test
    void smallTownWaterIsNoLakeAndMovingWaterIsARiver() {
        map(20, 51, 40, 45);
        // The town zone covers the whole 6x6 water patch, so it is not queued as a lake.
        IsoWorld.instance.getMetaGrid().addZone(new Zone("TownZone", 30, 30, 0, 30, 30));
        KahluaTable q = table();
        assertEquals(0, scan(5, 5, q, table()));
        assertEquals(0, q.len());

        fresh();
        map(20, 79, 40, 59);
        // After fresh the large lake is back, and one flow object inside it marks every queued
        // entry with the flow flag in slot 13.
        IsoWaterFlow.addFlow(new WaterFlowObject(50f, 50f, 0f, 0.5f));
        KahluaTable river = table();
        assertEquals(64, scan(5, 5, river, table()));
        assertEquals(1.0, ((KahluaTable) river.rawget(1)).rawget(13), "flow flag");
    }

    @Test
    void columnAndFlowAnswerFromLakeAndPoolSquares() {
        Example.sprite("poolpit_water_01_0");
        float[] out = new float[3];
        // The four corner values average to 0.857, which is the value column returns at the
        // square's centre; at the exact corner (50, 50) it returns the first value, 0.6.
        IsoObject lake = Example.lake(50, 50, 0, 0.6, 0.9, 1.0, 0.928);
        assertArrayEquals(new float[] {0f, 0.857f, 0.06f}, Lakes.column(cell, 50.5f, 50.5f, 0f, out), 1e-4f);
        assertEquals(0.6f, Lakes.column(cell, 50f, 50f, 0f, out)[1], 1e-6f);
        assertNotNull(Lakes.column(cell, 50.5f, 50.5f, -2f, out), "lake two levels up");
        Example.pool(60, 60, 1);
        // The pool sits on level 1 and is found from z 0.5 but not from z -1, while the lake on
        // level 0 is still found from z -2.
        assertArrayEquals(new float[] {1f, 1f, 0.1f}, Lakes.column(cell, 60.5f, 60.5f, 0.5f, out), 1e-6f);
        assertNull(Lakes.column(cell, 60.5f, 60.5f, -1f, out), "pool only one level up");
        assertNull(Lakes.column(cell, 70.5f, 70.5f, 0f, out));

        IsoWaterFlow.addFlow(new WaterFlowObject(50.5f, 50.5f, 0f, 0.5f));
        assertNull(Lakes.flowAt(cell, 50.5f, 50.5f, 0), "no river flag");
        lake.getModData().rawset("ppf", true);
        // Each component is -0.5/sqrt(2), so the vector has length 0.5, the flow's speed; it is
        // returned only once the lake square has its "ppf" flag.
        assertArrayEquals(new float[] {-0.35355f, -0.35355f}, Lakes.flowAt(cell, 50.5f, 50.5f, 0), 1e-4f);
        IsoWaterFlow.flows.get(0).speed = 0.02f;
        // At speed 0.02 the water counts as still and no vector is returned.
        assertNull(Lakes.flowAt(cell, 50.5f, 50.5f, 0), "still water");
        lake.getModData().rawset("ppb", true);
        // With the "ppb" flag, column ignores the lake square altogether.
        assertNull(Lakes.column(cell, 50.5f, 50.5f, 0f, out), "bridge deck");
    }

    @Test
    void j16WaterMapIsPublishedAndUploadedToThePatchedProgram() {
        for (int x = 20; x < 80; x++) for (int y = 20; y < 80; y++) Example.ground(x, y, 0);
        for (int x = 40; x < 60; x++) for (int y = 40; y < 60; y++) Example.lake(x, y, 0, 0.857, 0.857, 0.857, 0.857);
        FrameContext f = Example.window();
        Example.camera(f, 50f, 50f, 0f);
        IsoPlayer p = Example.player(150f, 150f, 0f);
        p.shouldBeFalling();
        // the player arrives from afar: the window recentres and starts a fresh pass
        p.setX(50f);
        p.setY(50f);
        int v = WaterMap.version;
        // The map is 160 rows and 16 are filled per tick, so ten ticks finish it: nine leave the
        // version unchanged and the tenth publishes.
        for (int i = 0; i < 9; i++) p.shouldBeFalling();
        assertEquals(v, WaterMap.version, "16 rows a tick: not complete yet");
        p.shouldBeFalling();
        assertEquals(v + 1, WaterMap.version);
        assertEquals(1f, WaterMap.kindAt(50f, 50f));
        // published holds 160 texels per row with 4 floats each, offset by the published origin
        // pubX and pubY.
        int i = ((50 - WaterMap.pubY) * 160 + 50 - WaterMap.pubX) * 4;
        assertArrayEquals(new float[] {-0.06f, 1f, -0.857f, -0.5f}, Arrays.copyOfRange(WaterMap.published, i, i + 4), 1e-5f);
        // The bed is the corner depth 0.857 negated; the square at x 39 is ground on the shore, so
        // it has no bed (NaN).
        assertEquals(-0.857f, WaterMap.bedAt(50.5f, 50.5f), 1e-5f);
        assertTrue(Float.isNaN(WaterMap.bedAt(39.5f, 50.5f)), "shore quad");

        Shaders.put("lake.vert", Example.POST_VERT);
        // The shader declares the mod's four uniforms; after create and use the two samplers
        // already point at units 59 and 56.
        Shaders.put("lake.frag", """
                #version 330 core
                uniform sampler2D uPoolWater;
                uniform vec4 uPoolMap;
                uniform sampler2D uPoolFloraTex;
                uniform vec4 uPoolFlora;
                out vec4 o;
                void main() { o = texture(uPoolWater, vec2(0.5)) + uPoolMap + texture(uPoolFloraTex, vec2(0.5)) + uPoolFlora; }
                """);
        GlProgram program = GlProgram.create("lake", "lake.vert", "lake.frag");
        program.use();
        assertEquals(59, GL20.glGetUniformi(program.id(), GL20.glGetUniformLocation(program.id(), "uPoolWater")));
        assertEquals(56, GL20.glGetUniformi(program.id(), GL20.glGetUniformLocation(program.id(), "uPoolFloraTex")));
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 59);
        // Unit 59 holds the water map as a 160-wide RGBA32F texture whose texels equal
        // WaterMap.published.
        assertEquals(GL30.GL_RGBA32F, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        assertEquals(160, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
        float[] texels = new float[160 * 160 * 4];
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, texels);
        assertArrayEquals(WaterMap.published, texels);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 56);
        assertEquals(GL11.GL_RGBA8, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        // Unit 0 is made active again so later GL calls do not bind to unit 56.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    @Test
    void reliefShiftsTheFarReliefToOurCamera() {
        // Each cell's first value is 0.01 times its column and its second is 0.2.
        FarRelief.Grid grid = new FarRelief.Grid(0, 0, 200, 200);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) grid.set(x, y, 0.01f * x, 0.2f);
        FrameContext f = new FrameContext();
        f.scene.relief = new FarRelief.Lift(grid, 2f, 100, 100, 0.5f);
        f.scene.originX = -90;
        f.scene.originZ = -90;
        FrameContext old = WorldRenderer.frame;
        WorldRenderer.frame = f;
        try {
            Relief.prepare();
            assertEquals(1.2f, Relief.raw(50, 70), 1e-5f);
            assertEquals(0.55f, Relief.waterRaw(50, 70, false), 1e-5f);
            assertEquals(1.2f, Relief.waterRaw(50, 70, true), 1e-5f);
            // The asserted values keep at = raw - base and waterAt = waterRaw(false) - base: 1.2 -
            // 1.0 = 0.2 and 0.55 - 1.0 = -0.45.
            assertEquals(1.0f, Relief.base(), 1e-5f);
            assertEquals(0.2f, Relief.at(50, 70), 1e-5f);
            assertEquals(-0.45f, Relief.waterAt(50, 70), 1e-5f);
        } finally {
            // Restoring the old frame and preparing again keeps this relief out of later tests.
            WorldRenderer.frame = old;
            Relief.prepare();
        }
    }

    @Test
    void j17PoolAndLakeQuadsAreFlaggedAndLowered() {
        sprites(90.5f, 90.5f);
        Recipe r = new Recipe();
        // A water quad emitted with bit 0x4 loses that bit, gains 0x800000 for sprite _0 only, and
        // is lowered to a height that depends on the sprite: 0.755 for _0, 0.853 for _1.
        WorldMesher.emit(r, 0, Example.sprite("poolpit_water_01_0").texture, 0x804, 1f);
        WorldMesher.emit(r, 1, Example.sprite("poolpit_water_01_1").texture, 0x804, 1f);
        assertEquals(0x800800, r.ops.get(0).flags);
        assertEquals(0.75505103f, r.ops.get(0).height, 1e-6f);
        assertEquals(0x800, r.ops.get(1).flags);
        assertEquals(0.85303062f, r.ops.get(1).height, 1e-6f);
        // other tiles, and water quads without the bit 4, stay as emitted
        WorldMesher.emit(r, 2, Texture.load("blends_natural_02_0"), 0x804, 1f);
        WorldMesher.emit(r, 3, Example.sprite("poolpit_water_01_0").texture, 0x800, 1f);
        for (int k = 2; k < 4; k++) assertEquals(1f, r.ops.get(k).height);
        assertEquals(0x804, r.ops.get(2).flags);
    }

    /** Lake squares over 38..43 on level 0, deeper to the east: 0.1 a square from x 38. */
    static void slopedLake(int bedOffset) {
        for (int x = 38; x < 44; x++)
            for (int y = 38; y < 50; y++) {
                // Corners run 0.1 a square deeper to the east, e.g. x 40 gives 0.2, 0.3, 0.3, 0.2;
                // the bed offset "ppz" is written only when it is not 1.
                IsoObject o = Example.lake(x, y, 0, 0.1 * (x - 38), 0.1 * (x - 37), 0.1 * (x - 37), 0.1 * (x - 38));
                if (bedOffset != 1) o.getModData().rawset("ppz", (double) bedOffset);
            }
        // Ground one level down covers the whole chunk at (40, 40); only its western half, x
        // 40..43, lies under the lake.
        for (int x = 40; x < 48; x++) for (int y = 40; y < 48; y++) Example.ground(x, y, -1);
    }

    static Recipe rebuild(int z) {
        Recipe r = new Recipe();
        // Level z is built at a base height of z * STOREY.
        ChunkBuilds.rebuild(r, cell.getChunkForGridSquare(40, 40, 0), z, new FloorArt(-1L), z * STOREY, 1, true, false, true);
        return r;
    }

    @Test
    void j18LakeSpansGetTheSlopedBedInsteadOfTheStockFloor() {
        slopedLake(1);
        List<Recipe.Op> ops = rebuild(-1).ops;
        assertEquals(64, ops.size());
        for (int slot = 0; slot < 64; slot++) {
            Recipe.Op op = ops.get(slot);
            assertEquals(3, op.kind);
            // Each of the 64 ops belongs to its own slot, so the stock floor op is replaced rather
            // than added to.
            assertEquals(slot << 2 | 3, op.owner);
            assertEquals(0, op.flags, "no stock floor op");
            // slot % 8 is the x offset in the chunk, so slots 0..3 of each row are under the lake
            // (x < 44).
            boolean lake = slot % 8 < 4;
            assertEquals(lake ? 336 : 84, op.raw.length);
            // A lake bed is four times the raw size of a plain floor (336 against 84) and adds bit
            // 0x400000 to the stock 0x44 flags.
            assertEquals(lake ? 0x400044 : 0x44, Float.floatToRawIntBits(op.raw[13]));
        }
        float[] raw = ops.get(0).raw;   // square (40, 40): corners 0.2 deep to the west, 0.3 to the east
        assertEquals(-0.2f * STOREY, raw[1], 1e-5f);
        assertEquals(0.2f, raw[5], 1e-6f);
        // This value, 0.25, lies halfway between the west depth of 0.2 and the east depth of 0.3.
        assertEquals(-0.25f * STOREY, raw[14 + 1], 1e-5f);
        // Square (44, 40) is past the lake, so it keeps the flat floor at -STOREY.
        assertEquals(-STOREY, ops.get(4).raw[1], 1e-6f);
    }

    @Test
    void bedRulesNoLakeDeeperBedAndRemeshOnChange() throws Exception {
        for (int x = 40; x < 48; x++) for (int y = 40; y < 48; y++) Example.ground(x, y, -2);
        List<Recipe.Op> stock = rebuild(-2).ops;
        assertEquals(64, stock.size());
        assertEquals(0x44, stock.get(0).flags, "no lake: the stock floor");

        slopedLake(2);
        // level -2 takes the bed of lake squares two levels up only with a bed offset of 2
        assertEquals(336, rebuild(-2).ops.get(0).raw.length);
        fresh();
        slopedLake(1);
        assertEquals(84, rebuild(-2).ops.get(0).raw.length);

        rebuild(-1);
        ((KahluaTable) cell.getGridSquare(41, 41, 0).getObjects().get(0).getModData().rawget("ppl")).rawset(1, (Object) 0.9);
        Example.player(41.5f, 41.5f, 0f).shouldBeFalling();
        IsoChunk c = cell.getChunkForGridSquare(40, 40, 0);
        assertTrue(c.invalidatedLevels.stream().anyMatch(l -> l[0] == -1 && l[1] == 1), "remeshed");
    }

    @Test
    void j19WaterAndPitsInTheFarTerrain() throws Exception {
        Example.ground(25, 25, 0);
        IsoPlayer p = Example.player(25.5f, 25.5f, 0f);
        KahluaTable world = table("version", 1, "pits", table(1, table("squares",
                table(1, table("x", 25, "y", 25), 2, table("x", -1, "y", 300)))));
        GlobalModData.instance.add("PoolPitWorld", world);
        FarTiles.define("blends_natural_02_3", 0x2266aa);
        int[] top = new int[65536];
        top[7] = 0x2266aa;
        top[8] = 0x00ff00;
        FarCell.put(0, 0, top);
        int clears = FarWorld.clears;
        // lastSync is cleared before the tick.
        SyleVex.lastSync = 0;
        p.shouldBeFalling();
        FarCell near = FarCell.read(0, 0);
        assertEquals(212313, near.top[7], "map water");
        assertEquals(0x00ff00, near.top[8]);
        // Far cells are 256x256 and indexed y * 256 + x, so square (25, 25) is index 6425; map
        // water and pit squares get the same colour.
        assertEquals(212313, near.top[25 * 256 + 25], "pit square");
        assertEquals(212313, FarCell.read(-1, 1).top[(300 - 256) * 256 + 255], "pit in a negative cell");

        FarTiles.Ground wet = new FarTiles.Ground((byte) 4, new float[14]), dry = new FarTiles.Ground((byte) 2, new float[14]);
        Arrays.fill(wet.floor, 1f);
        Arrays.fill(dry.floor, 1f);
        float[] ground = FarTiles.ground(new Object[] {wet, null, dry});
        // The wet tile, flag 4, has floats 10..12 zeroed; the null tile takes floats 14..27, and
        // the dry third tile keeps all 14 of its ones.
        assertArrayEquals(new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1}, Arrays.copyOfRange(ground, 0, 14));
        assertEquals(14f, sum(ground, 28, 42), "unflagged tile kept");

        ChunkWalk walk = new ChunkWalk();
        walk.run();
        // With no lowest level set, the walk visits -2 first; a preset lowest of -5 is left as it
        // is.
        assertEquals(-2, (int) walk.visited.get(0));
        walk.lowest = -5;
        walk.run();
        assertEquals(-5, walk.lowest);

        world.rawset("version", 2.0);
        // The wait is just over a second before the next tick reads version 2.
        Thread.sleep(1001);
        int before = FarWorld.clears;
        p.shouldBeFalling();
        assertEquals(before + 1, FarWorld.clears, "new version: far world cleared");
        // The far world had already been cleared between the start of the test and the version
        // change.
        assertTrue(before > clears, "first version: cleared with pits");
    }

    static float sum(float[] a, int from, int to) {
        float s = 0;
        for (int i = from; i < to; i++) s += a[i];
        return s;
    }

    @Test
    void j20TheCameraPassesThroughPoolAndLakeWater() {
        sprites(90.5f, 90.5f);
        Example.pool(30, 30, 0);
        Example.ground(31, 30, 0);
        Example.ground(32, 30, 0);
        Example.lake(32, 30, 0, 1, 1, 1, 1);
        // Pool and lake squares both return 1, while the plain ground square between them returns
        // 5.
        assertEquals(1, CameraCapture.blocks(null, cell.getGridSquare(30, 30, 0)));
        assertEquals(1, CameraCapture.blocks(null, cell.getGridSquare(32, 30, 0)));
        assertEquals(5, CameraCapture.blocks(null, cell.getGridSquare(31, 30, 0)));
    }
}

/*
 * Integration tests for the mod's water life and screen overlays: fish, water plants, insects,
 * splash particles, ice shards and lens drops, run against a loaded example world and a live GL
 * context. A single @BeforeAll builds a 200 by 60 strip of ground and three lakes, registers the
 * test mod-data table and a two-species Fishing table. The tests then share and mutate static
 * state: the local player, Fish.scares, the table's "season", "flora" and "bugs" keys, weather and
 * clock. Several tests restore what they set at their end. Game ticks are driven through the
 * player, and frame-end draws are measured by endFrame as a primitive count plus a count of pixels
 * that moved off grey.
 */
package sylevex;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import example.Example;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.Frame;
import viewpoint.gunplay.Shot;
import viewpoint.models.Models;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import viewpoint.render.IrisFrame;
import viewpoint.render.ModelDraws;
import viewpoint.render.ModelPass;
import viewpoint.render.WorldRenderer;
import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.FishSchoolManager;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.weather.ClimateManager;
import zombie.iso.zones.Zone;
import zombie.world.moddata.GlobalModData;

/** J34-J39, (f) life and overlays: fish, water plants, insects, splashes, ice shards, lens drops. */
class LifeJobsTest {
    /**
     * Render target of the example window; endFrame and the hyacinth test draw into its
     * outputDrawFbo.
     */
    static FrameContext frame;
    /**
     * Mod-data table registered as "PoolPitTest". Tests steer the mod through its "season",
     * "flora" and "bugs" keys, and read fish kills back from its "fishQ" entry.
     */
    static KahluaTable test;
    static IsoCell cell;

    /** Lake A (10..49, 1.2 deep) for fish; 0.3 deep lakes B (56..87 x 10..49) and C (136..167, in town). */
    @BeforeAll
    static void world() {
        Example.load();
        frame = Example.window();
        cell = IsoWorld.instance.getCell();
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                // Depth is nonzero only in rows 10..49. There, x 10..49 gives 1.2, and x 56..87 or
                // 136..167 gives 0.3. For example, (30, 30) is 1.2, (140, 20) is 0.3, and (60, 5)
                // is 0 because y < 10.
                double d = y < 10 || y >= 50 ? 0 : x >= 10 && x < 50 ? 1.2 : x >= 56 && x < 88 || x >= 136 && x < 168 ? 0.3 : 0;
                // Zero-depth tiles become ground. Every other tile gets raw water plus a lake
                // entry with its depth passed four times.
                if (d == 0) {
                    Example.ground(x, y, 0);
                } else {
                    Example.rawWater(x, y, 0);
                    Example.lake(x, y, 0, d, d, d, d);
                }
            }
        }
        // The zone starts at x 110, so lake C (136..167) lies inside it and lake B (56..87) does
        // not; the plant test compares the two.
        IsoWorld.instance.getMetaGrid().addZone(new Zone("TownZone", 110, 0, 0, 200, 100));
        test = Example.table();
        GlobalModData.instance.add("PoolPitTest", test);
        // Species order matters: index 1 is the bass and index 2 the bait fish, and the fish test
        // expects Fish.species weights {15, 0.2} in that order. The empty RiverZones and
        // NoFishZones leave every lake open.
        LuaManager.env.rawset("Fishing", Example.table(
                "fishes", Example.table(
                        1, Example.table("itemType", "Base.Bass", "isLake", true, "isPredator", true,
                                "minLength", 20, "maxLength", 60, "maxWeight", 15,
                                "lure", Example.table("Base.Worm", 10, "Base.Cricket", 5),
                                "fishesSizeData", Example.table(1, Example.table("length", 40, "weight", 2, "size", "Medium"))),
                        2, Example.table("itemType", "Base.BaitFish", "isLake", true,
                                "minLength", 5, "maxLength", 12, "maxWeight", 0.2, "lure", Example.table(),
                                "fishesSizeData", Example.table(1, Example.table("length", 8, "weight", 0.1, "size", "Small")))),
                "RiverZones", Example.table(), "NoFishZones", Example.table()));
        FishSchoolManager.getInstance().defaultAbundance = 10;
        IsoWorld.instance.loadedTileDefinitions();
    }

    /** The local player at (x, y, z); the one of the test before leaves the world. */
    static IsoPlayer player(float x, float y, float z) {
        // Removes the previous test's player first, so only one local player is ever in the cell.
        if (IsoPlayer.getInstance() != null) cell.removeObject(IsoPlayer.getInstance());
        return Example.player(x, y, z);
    }

    /**
     * A player at level -0.4, below the lake surface, with the PoolPitNoFall and PoolPitInWater
     * variables both set true.
     */
    static IsoPlayer swimmer(float x, float y) {
        IsoPlayer p = player(x, y, -0.4f);
        p.setVariable("PoolPitNoFall", true);
        p.setVariable("PoolPitInWater", true);
        return p;
    }

    /** n player ticks as the game runs them, ms apart. */
    static void ticks(IsoPlayer p, int n, long ms) {
        for (int i = 0; i < n; i++) {
            // One tick is one shouldBeFalling call. The sleep gives anything timed by the wall
            // clock real elapsed time between ticks.
            p.shouldBeFalling();
            sleep(ms);
        }
    }

    static void sleep(long ms) {
        // Rethrown unchecked, so callers need no throws clause.
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    /**
     * Ends a frame as the renderer does (grey output, then {@code WorldRenderer.finish()}) with only
     * the named frame-end draw holding anything; {primitives drawn, pixels changed}.
     */
    static int[] endFrame(String only) {
        // Empties every frame-end source but the named one, so the primitive and pixel counts
        // belong to that draw alone. Setting exitAt to 0 switches the lens drops off.
        if (!only.equals("insects")) Insects.published = new float[0];
        if (!only.equals("particles")) Particles.published = new float[0];
        if (!only.equals("shards")) IceShards.published = new float[0];
        if (!only.equals("lens")) SyleVex.exitAt = 0L;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame.outputDrawFbo);
        GL11.glViewport(0, 0, Example.W, Example.H);
        // Grey 0.5 reads back as byte 128, the baseline for the changed-pixel count below.
        GL11.glClearColor(0.5f, 0.5f, 0.5f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        int q = GL15.glGenQueries();
        // GL_PRIMITIVES_GENERATED counts every primitive the frame end emits, whatever it is drawn
        // to.
        GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, q);
        WorldRenderer.finish();
        GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
        int drawn = GL15.glGetQueryObjecti(q, GL15.GL_QUERY_RESULT);
        GL15.glDeleteQueries(q);
        ByteBuffer px = BufferUtils.createByteBuffer(Example.W * Example.H * 4);
        // Bound again before the read-back, since finish() may leave another framebuffer bound.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame.outputDrawFbo);
        GL11.glReadPixels(0, 0, Example.W, Example.H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        int changed = 0;
        for (int i = 0; i < Example.W * Example.H; i++) {
            // A pixel counts as changed when red or blue is more than 2 away from 128; green and
            // alpha are not checked.
            if (Math.abs((px.get(i * 4) & 0xFF) - 128) > 2 || Math.abs((px.get(i * 4 + 2) & 0xFF) - 128) > 2) changed++;
        }
        // Any GL error raised during the frame end fails the calling test.
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        return new int[] {drawn, changed};
    }

    // ---- J34 fish ----

    @Test
    void fishSchoolsLiveInTheLakeAndAreDrawnBent() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        // Emptied so the loop below waits for schools spawned around this swimmer; it gives up
        // after 3 seconds.
        Fish.schools.clear();
        for (long end = System.currentTimeMillis() + 3000; Fish.schools.isEmpty() && System.currentTimeMillis() < end; ) {
            ticks(p, 1, 20);
        }
        assertArrayEquals(new float[] {15f, 0.2f}, new float[] {Fish.species.get(0).weight, Fish.species.get(1).weight});
        assertFalse(Fish.schools.isEmpty());
        for (Fish.School sc : Fish.schools) {
            int n = sc.fish.size();
            // Bass schools must hold 1 to 3 fish, and bait-fish schools 7 to 15.
            assertTrue(sc.sp.type.equals("Base.Bass") ? n >= 1 && n <= 3 : n >= 7 && n <= 15, sc.sp.type + " " + n);
            for (Fish.One f : sc.fish) {
                assertNotNull(Fish.lakeTile(cell, (int) Math.floor(f.x), (int) Math.floor(f.y)));
                float d = (float) Math.hypot(f.x - 30.5f, f.y - 30.5f);
                // Every fish must be more than 7 and less than 37 tiles from the swimmer at (30.5,
                // 30.5).
                assertTrue(d > 7f && d < 37f, "at " + d);
                // Depth lies between the water line at -0.06 and the bed of lake A, 1.2 deep.
                assertTrue(f.z < -0.06f && f.z > -1.2f);
            }
        }
        Frame view = Example.camera(frame, 30.5f, 30.5f, 0f);
        ModelDraws draws = Models.snapshot(view);
        // Each drawn fish gives exactly one model draw, and draws.owners follows the order of
        // Fish.drawn.
        assertEquals(Fish.drawn.length, draws.count);
        ModelPass.prepare(new ModelPass(draws));
        // ModelPass.prepare has uploaded one {kind, bend, x, y} mark per draw. Fish are kind 3,
        // and each fish's bend is its second float.
        float[] marks = uploadedMarks(draws.count);
        for (int i = 0; i < draws.count; i++) {
            Fish.One f = Fish.drawn[i];
            assertSame(f.obj, draws.owners[i]);
            assertEquals(3f, marks[i * 4]);
            assertEquals(f.bend, marks[i * 4 + 1]);
        }
        // Fixed expected value for one set of inputs: any change to the packing changes this
        // number.
        assertEquals(9732224f, Fish.packBend(90f, (float) Math.PI, 0.58f));
    }

    /** A live fish near the player, spawned if there is none. */
    static Fish.One liveFish(IsoPlayer p) {
        // Tries up to 200 ticks of 20 ms each, returning the first living fish within 40 tiles of
        // the player. Ticking in between lets schools spawn.
        for (int i = 0; i < 200; i++) {
            for (Fish.School sc : Fish.schools) {
                for (Fish.One f : sc.fish) {
                    if (!f.dead && Math.hypot(f.x - p.getX(), f.y - p.getY()) < 40) return f;
                }
            }
            ticks(p, 1, 20);
        }
        throw new AssertionError("no fish");
    }

    @Test
    void schoolsFleeASwimmerNearby() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        Fish.School sc = liveFish(p).school;
        Fish.scares.clear(); // shots of other tests: the swimmer is the only threat
        // Called before the school's cx and cy are read on the next lines.
        Fish.center(sc);
        // the swimmer comes up on the school from the shore: from the far side of the lake's middle
        float mx = (sc.cx < 52 ? 30f : 72f) - sc.cx, my = 30f - sc.cy, m = (float) Math.hypot(mx, my) + 1e-3f;
        p.setX(sc.cx - 0.8f * mx / m);
        p.setY(sc.cy - 0.8f * my / m);
        ticks(p, 16, 25);
        // After 16 ticks 25 ms apart, the school's fear must have reached its full value of 1.
        assertEquals(1f, sc.fear);
        float away = 0f; // the school's speed away from the swimmer
        for (Fish.One f : sc.fish) {
            // Adds the radial part of each living fish's velocity, meaning its velocity dotted
            // with the unit vector from the player to the fish. A positive total means the school
            // as a whole is swimming away.
            if (!f.dead) away += ((f.x - p.getX()) * f.vx + (f.y - p.getY()) * f.vy) / (float) Math.hypot(f.x - p.getX(), f.y - p.getY());
        }
        assertTrue(away > 0f, sc.sp.type + " at " + sc.cx + "," + sc.cy);
    }

    static int queue() {
        // 0 until the mod has created the queue.
        return test.rawget("fishQ") instanceof KahluaTable q ? q.len() : 0;
    }

    /** The one fish killed since the queue held q0 entries, queued with its type, place, length and roll. */
    static Fish.One killed(int q0) {
        KahluaTable q = (KahluaTable) test.rawget("fishQ");
        // Exactly one entry must have been added since q0. Its last index equals len because
        // Kahlua tables are 1-based.
        assertEquals(q0 + 1, q.len());
        KahluaTable e = (KahluaTable) q.rawget(q.len());
        for (Fish.School sc : Fish.schools) {
            for (Fish.One f : sc.fish) {
                // The entry's coordinates must equal the fish's float position widened to double,
                // exactly.
                if (f.dead && e.rawget("x").equals((double) f.x) && e.rawget("y").equals((double) f.y)) {
                    assertEquals(List.of(sc.sp.type, (double) f.len, -90.0), List.of(e.rawget("type"), e.rawget("len"), e.rawget("roll")));
                    return f;
                }
            }
        }
        throw new AssertionError("no dead fish at the queued place");
    }

    @Test
    void shotsAndSwingsKillFishIntoTheQueue() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        Fish.One f = liveFish(p);
        int q0 = queue();
        // Fired from 5 tiles west and one level above the fish, aimed at it. Any fish nearer on
        // the ray may die instead, so the checks below allow that.
        shoot(p, f.x - 5, f.y, f.z + 1f, f.x, f.y, f.z); // this fish, or one before it on the ray
        // One tick with no sleep is enough for the shot to be taken into account.
        ticks(p, 1, 0);
        Fish.One hit = killed(q0);
        assertTrue(Math.abs(hit.y - f.y) < 0.3f && hit.x <= f.x + 0.3f);
        // Cleared so later ticks no longer see this shot.
        Shot.owner = null;
        // a spear thrust kills 85 % of the time: thrust until one does
        p.setPrimaryHandItem(new HandWeapon("Base.SpearCrafted"));
        Fish.One g = liveFish(p);
        q0 = queue();
        // Up to 30 thrusts; stops as soon as the queue grows.
        for (int i = 0; i < 30 && queue() == q0; i++) {
            p.setX(g.x - 0.5f);
            p.setY(g.y);
            p.setZ(g.z - 0.1f);
            // Each thrust raises the PoolPitSwing counter by one; the position is reset first
            // because the target fish may have moved.
            p.setVariable("PoolPitSwing", p.getVariableFloat("PoolPitSwing", 0f) + 1f);
            ticks(p, 1, 0);
        }
        assertTrue(killed(q0).dead);
        p.setPrimaryHandItem(null);
    }

    /** Fish.scareAt kept its expiry in a float of the millisecond clock (steps of 131 s). */
    @Test
    void aScareCountsAsAThreatOnlyUntilItExpires() {
        // At (90.5, 55.5), where y >= 50 makes the tile ground.
        IsoPlayer p = player(90.5f, 55.5f, 0f); // on dry land: no threat itself
        Fish.scares.clear();
        // One scare lasting 60 ms and one lasting 4500 ms; after the 150 ms sleep only the second
        // is still a threat.
        Fish.scareAt(20f, 20f, 60L);
        Fish.scareAt(40f, 40f, 4500L);
        Fish.threats(cell, p);
        assertEquals(2, Fish.threats.size());
        sleep(150);
        Fish.threats(cell, p);
        assertEquals(1, Fish.threats.size());
        // The surviving threat is stored as {40, 40, 5}.
        assertArrayEquals(new float[] {40f, 40f, 5f}, Fish.threats.get(0));
    }

    @Test
    void aDeadFishItemRisesToTheSurfaceAndRollsOver() {
        IsoGridSquare sq = cell.getGridSquare(20, 44, 0);
        InventoryItem it = new InventoryItem("Base.Bass");
        it.getModData().rawset("ppFish", Boolean.TRUE);
        it.getModData().rawset("ppRoll", -90.0);
        // The item starts half a level below the tile, under the surface of lake A.
        IsoWorldInventoryObject o = new IsoWorldInventoryObject(it, sq, 0.5f, 0.5f, -0.5f);
        sq.getWorldObjects().add(o);
        // The time passed in is 1 s ahead of the wall clock.
        long now = System.currentTimeMillis() + 1000;
        float z = o.zoff;
        for (int i = 0; i < 60; i++) {
            Fish.floaters(cell, 20.5f, 40.5f, 0.1f, now);
            // Each call may lift the item by at most 0.032; 60 calls allow 1.92 in total, enough
            // to reach the surface.
            assertTrue(o.zoff - z <= 0.032f + 1e-5f);
            z = o.zoff;
        }
        // The resting height is the water height plus the wave height at that point, minus 0.012.
        float surf = Fish.waterAt(cell, 20.5f, 44.5f, new float[3])[0]
                + Tune.waveAt(20.5f, 44.5f, false, new float[3])[0] - 0.012f;
        assertEquals(surf, o.zoff, 0.005f);
        // The rolled-over fish must have turned to 75 degrees, within 12 degrees.
        assertEquals(75f, it.worldYRotation, 12f);
        sq.getWorldObjects().remove(o);
    }

    // ---- J35 water plants ----

    /** A renderer pass reading the plants: the mod's uniforms and texture reach it on Use. */
    static final String PLANTS = "#version 330 core\nin vec2 vUv;\nout vec4 c;\nuniform vec4 uPoolFlora, uPoolMap;\n"
            + "uniform sampler2D uPoolFloraTex;\nvoid main() { c = uPoolFlora + uPoolMap + texture(uPoolFloraTex, vUv); }\n";

    @Test
    void waterPlantsFollowTheChosenSeasonAndReachTheShader() {
        // Season 4 is forced through the test table; 12 ticks let the plant values settle.
        test.rawset("season", 4.0);
        IsoPlayer p = player(100.5f, 30.5f, 0f);
        ticks(p, 12, 0);
        assertEquals(1f, Flora.presence, 1e-4f);
        assertEquals(0.4881f, Flora.autumn, 1e-4f);
        assertEquals(0f, Flora.flowers, 1e-6f);
        Example.camera(frame, 100.5f, 30.5f, 0f);
        Shaders.put("shaders/plants.vert", Example.POST_VERT);
        Shaders.put("shaders/plants.frag", PLANTS);
        // Built through the same path as the renderer's programs, so the mod's hooks patch and
        // feed it. The shader reads all three inputs, so GL keeps them active.
        GlProgram plants = GlProgram.create("plants", "shaders/plants.vert", "shaders/plants.frag");
        plants.use();
        float[] u = new float[4];
        GL20.glGetUniformfv(plants.id(), GL20.glGetUniformLocation(plants.id(), "uPoolFlora"), u);
        // The uniform carries {presence, autumn, flowers, 1}.
        assertArrayEquals(new float[] {1f, 0.4881f, 0f, 1f}, u, 1e-4f);
        // Switches to the mod's plant texture unit only to read back its texture; unit 0 is
        // restored right after.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Flora.UNIT);
        ByteBuffer tex = BufferUtils.createByteBuffer(WaterMap.N * WaterMap.N * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, tex);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUseProgram(0);
        // The texture on GL must match byte for byte the array the mod published.
        assertEquals(ByteBuffer.wrap(WaterMap.pubFlora), tex);
        // the same shallow lake, out in the wild (B) and in town (C): far fewer plants in town
        float wild = 0f, town = 0f;
        // 5120 samples cover the 32 by 40 tiles of each lake with four channels each. Here x is i
        // / 160, y is i / 4 % 40, and the channel is i % 4. For example, i = 165 gives x offset 1,
        // y offset 1, channel 1.
        for (int i = 0; i < 32 * 40 * 4; i++) {
            wild += WaterMap.floraAt(56.5f + i / 160, 10.5f + i / 4 % 40, i % 4);
            town += WaterMap.floraAt(136.5f + i / 160, 10.5f + i / 4 % 40, i % 4);
        }
        assertTrue(wild > 50f && town < 0.3f * wild, wild + " / " + town);
        // Restores the default season for later tests.
        test.rawset("season", null);
    }

    @Test
    void plantsFollowTheDateAndGoWithWinterTheOptionOrIce() {
        GameTime t = GameTime.getInstance();
        // Months and days are 0-based, so 6 and 1 are the calendar's 1 July.
        t.setMonth(6);
        t.setDay(1);
        Flora.tick(); // calendar: 1 July, 12:00 -> day 182.5, summer with flowers
        assertArrayEquals(new float[] {1f, 0f, 1f}, new float[] {Flora.presence, Flora.autumn, Flora.flowers}, 1e-6f);
        // Season 5 clears presence, "flora" set to false zeroes all three values, and ice 0.3
        // thick does the same.
        test.rawset("season", 5.0);
        Flora.tick();
        assertEquals(0f, Flora.presence);
        test.rawset("season", 4.0);
        test.rawset("flora", Boolean.FALSE);
        Flora.tick();
        assertArrayEquals(new float[3], new float[] {Flora.presence, Flora.autumn, Flora.flowers});
        test.rawset("flora", null);
        Ice.thick = 0.3f;
        Flora.tick();
        assertArrayEquals(new float[3], new float[] {Flora.presence, Flora.autumn, Flora.flowers});
        Ice.thick = 0f;
        test.rawset("season", null);
        // Resets the clock for later tests.
        t.setMonth(0);
        t.setDay(0);
        byte[] out = new byte[8];
        // The same tile is written twice, with the last flag false and then true, into the first
        // and second 4 bytes of out.
        Flora.tile(3, 4, 0.3f, false, out, 0);
        Flora.tile(3, 4, 0.3f, true, out, 4);
        assertArrayEquals(new byte[] {(byte) 255, 66, 34, 0, 89, 0, 17, 0}, out);
    }

    /** The same world spot of hyacinths, drawn before and after the pool origin steps 512 tiles. */
    static final String HYACINTHS = "#version 330 core\nout vec4 o;\nuniform vec2 uPoolBase, uPoolWorld, uSpot;\n"
            + "uniform float uPoolT;\nuniform vec3 uEye;\nuniform vec4 uPoolMap;\n"
            + "float ppHashI(ivec2 p) { return fract(sin(dot(vec2(p % 4096), vec2(12.9898, 78.233))) * 43758.5453); }\n"
            + "float ppNz(vec2 uv) { return 0.5; }\n" + Flora.GLSL
            + "void main() { vec3 c; vec2 sl; o = vec4(ppHyacinth(uSpot + gl_FragCoord.xy / 40.0, 0.01, 0.0, c, sl)); }\n";

    @Test
    void hyacinthsStayPutWhenThePoolOriginMoves() {
        Shaders.put("shaders/hyacinths.frag", HYACINTHS);
        Shaders.put("shaders/plants.vert", Example.POST_VERT);
        int id = GlProgram.create("hyacinths", "shaders/plants.vert", "shaders/hyacinths.frag").id();
        GL20.glUseProgram(id);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // A 1 by 1 texture whose only texel has alpha 255 and zero colour.
        int map = GL11.glGenTextures(); // one texel: hyacinths everywhere
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, map);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                BufferUtils.createByteBuffer(4).put(3, (byte) 255));
        // Plant presence 1, with no autumn and no flowers.
        GL20.glUniform4f(GL20.glGetUniformLocation(id, "uPoolFlora"), 1f, 0f, 0f, 1f);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame.outputDrawFbo);
        GL11.glViewport(0, 0, Example.W, Example.H);
        int vao = GL30.glGenVertexArrays(); // drawn straight, not through the renderer's hooked screen triangle
        GL30.glBindVertexArray(vao);
        byte[][] seen = new byte[2][Example.W * Example.H * 4];
        for (int k = 0; k < 2; k++) {
            // The origin moves from 1024 to 1536 while the absolute spot stays 1100.3. The
            // relative spot is therefore 76.3 in the first pass and -435.7 in the second.
            float base = 1024f + 512f * k, spot = 1100.3f - base; // the spot is relative to the origin
            GL20.glUniform2f(GL20.glGetUniformLocation(id, "uPoolBase"), base, base);
            GL20.glUniform2f(GL20.glGetUniformLocation(id, "uSpot"), spot, spot);
            // The map window is placed around the spot, relative to each pass's origin.
            GL20.glUniform4f(GL20.glGetUniformLocation(id, "uPoolMap"), spot - 50f, spot - 50f, 100f, 0f);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            ByteBuffer px = BufferUtils.createByteBuffer(seen[k].length);
            GL11.glReadPixels(0, 0, Example.W, Example.H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            px.get(seen[k]);
        }
        GL20.glUseProgram(0);
        GL11.glDeleteTextures(map);
        GL30.glBindVertexArray(0);
        GL30.glDeleteVertexArrays(vao);
        int covered = 0, moved = 0;
        for (int i = 0; i < seen[0].length; i += 4) {
            // A pixel is covered when red is above 128. It has moved when its red differs between
            // the two passes by more than 16.
            if ((seen[0][i] & 0xFF) > 128) covered++;
            if (Math.abs((seen[0][i] & 0xFF) - (seen[1][i] & 0xFF)) > 16) moved++;
        }
        // Over 1000 covered pixels with fewer than 50 moved shows the pattern stayed in world
        // space.
        assertTrue(covered > 1000 && moved < 50, covered + " covered, " + moved + " moved");
    }

    // ---- J36 insects ----

    /** Live insects published by kind: dragonflies, gnats, fireflies. */
    static int[] insects() {
        float[] s = Insects.published;
        int[] n = new int[3];
        // Each record is Insects.DATA floats long, and its kind index (0 to 2) sits at offset 6.
        for (int i = 0; i < s.length; i += Insects.DATA) n[Math.round(s[i + 6])]++;
        return n;
    }

    /**
     * Sets the hour of day, daylight strength and rain intensity that the insect counts read.
     */
    static void weather(float hour, float sun, float rain) {
        GameTime.getInstance().setTimeOfDay(hour);
        ClimateManager.getInstance().dayLightStrength = sun;
        ClimateManager.getInstance().rainIntensity = rain;
    }

    @Test
    void insectsOfASummerEveningAreDrawnAtTheEndOfTheFrame() {
        test.rawset("season", 3.0);
        // A summer evening: 18:00, full daylight and no rain.
        weather(18f, 1f, 0f);
        IsoPlayer p = player(72.5f, 30.5f, 0f);
        Example.camera(frame, 72.5f, 30.5f, 0f);
        long end = System.currentTimeMillis() + 4000;
        int[] n;
        do {
            ticks(p, 5, 20);
            n = insects();
        } while ((n[0] == 0 || n[1] == 0) && System.currentTimeMillis() < end);
        assertTrue(n[0] > 0 && n[0] <= 10, "dragonflies " + n[0]);
        // Gnats must number from 18 up to three swarms of 35.
        assertTrue(n[1] >= 18 && n[1] <= 3 * 35, "gnats " + n[1]);
        assertEquals(0, n[2]);
        int[] drawn = endFrame("insects");
        // Each live insect accounts for two primitives of the frame end.
        assertEquals(2 * (n[0] + n[1]), drawn[0]);
        test.rawset("season", null);
        // Restores the season and a noon with no rain for later tests.
        weather(12f, 1f, 0f);
    }

    /** Insects.conditions: how many dragonflies, gnat swarms and fireflies the moment asks for. */
    static int[] wanted() throws ReflectiveOperationException {
        // Calls the private conditions() by reflection. Its results are read from the three
        // private static int fields it sets.
        Method m = Insects.class.getDeclaredMethod("conditions");
        m.setAccessible(true);
        m.invoke(null);
        int[] out = new int[3];
        String[] names = {"wantDragon", "wantSwarms", "wantFirefly"};
        for (int i = 0; i < 3; i++) {
            Field f = Insects.class.getDeclaredField(names[i]);
            f.setAccessible(true);
            out[i] = f.getInt(null);
        }
        return out;
    }

    @Test
    void insectNumbersFollowSeasonHourAndWeather() throws ReflectiveOperationException {
        test.rawset("season", 3.0);
        weather(18f, 1f, 0f);
        // Cases: summer evening, noon, and night with no daylight. Rain at 0.5 clears all three
        // counts, and so do season 5 and "bugs" set to false.
        assertArrayEquals(new int[] {10, 3, 0}, wanted());
        weather(12f, 1f, 0f);
        assertArrayEquals(new int[] {10, 2, 0}, wanted());
        weather(23f, 0f, 0f);
        assertArrayEquals(new int[] {0, 2, 70}, wanted());
        weather(18f, 1f, 0.5f);
        assertArrayEquals(new int[] {0, 0, 0}, wanted());
        weather(23f, 0f, 0f);
        test.rawset("season", 5.0);
        assertArrayEquals(new int[] {0, 0, 0}, wanted());
        test.rawset("season", 3.0);
        test.rawset("bugs", Boolean.FALSE);
        assertArrayEquals(new int[] {0, 0, 0}, wanted());
        test.rawset("bugs", null);
        test.rawset("season", null);
        weather(12f, 1f, 0f);
    }

    // ---- J37 splash particles ----

    /** A shot fired by the player from (x, y, level z) at (tx, ty, level tz), as the renderer draws it. */
    static void shoot(IsoPlayer p, float x, float y, float z, float tx, float ty, float tz) {
        // Levels are turned into height units through STOREY before the direction is normalised.
        // For a shot from level 1 to -0.5 over 3 tiles, the vertical part is -1.5 STOREY.
        double dx = tx - x, dy = ty - y, dup = (tz - z) * Example.STOREY, l = Math.sqrt(dx * dx + dy * dy + dup * dup);
        Shot.muzzle = new double[] {x, y, z * Example.STOREY};
        Shot.bullet = new double[] {dx / l, dy / l, dup / l};
        // Sets the shot's wall field to 0 and its owner to the player, then hands it to Shot.draw.
        Shot.wall = 0;
        Shot.owner = p;
        Shot.draw();
    }

    /** Published particles within r of (x, y). */
    static int particlesNear(float x, float y, float r) {
        float[] s = Particles.published;
        int n = 0;
        // Particles are published as 9 floats each, with x and y first.
        for (int i = 0; i < s.length; i += 9) if (Math.hypot(s[i] - x, s[i + 1] - y) < r) n++;
        return n;
    }

    @Test
    void aShotIntoTheWaterSplashesDropsDrawnAtTheEndOfTheFrame() {
        IsoPlayer p = swimmer(150.5f, 30.5f); // lake C: no one else swims or drips there
        // from a level up, 3 tiles east and half a level deep: the surface (-0.06) is crossed at x 152.62
        shoot(p, 150.5f, 30.5f, 1f, 153.5f, 30.5f, -0.5f);
        ticks(p, 1, 0);
        // Exactly 91 particles must be published within 0.6 tiles of the crossing point.
        assertEquals(91, particlesNear(152.62f, 30.5f, 0.6f));
        Example.camera(frame, 152.6f, 30.5f, 0f);
        int[] drawn = endFrame("particles");
        // Two primitives per published particle.
        assertEquals(2 * Particles.published.length / 9, drawn[0]);
        assertTrue(drawn[1] > 5, "pixels " + drawn[1]);
        Shot.owner = null;
    }

    @Test
    void splashesBurstsAndHandSplashesGrowWithTheirEnergy() {
        // Each row holds {energy, second argument or -1 for none, expected particle count}. The
        // spots are 5 tiles apart, so their 1-tile counts do not overlap.
        float[][] splashes = {{1f, -1f, 87}, {1.5f, -1f, 124}, {1.2f, 0.03f, 91}, {0f, -1f, 0}};
        for (int i = 0; i < splashes.length; i++) {
            float[] c = splashes[i];
            // A negative second value selects the one-argument form of splash.
            if (c[1] < 0) Particles.splash(150f + 5 * i, 55f, 0f, c[0]);
            else Particles.splash(150f + 5 * i, 55f, 0f, c[0], c[1]);
        }
        Particles.iceBurst(170f, 55f, 0f, 1f);
        Particles.iceBurst(175f, 55f, 0f, 1.5f);
        Particles.handSplash(180f, 55f, 0f);
        // A single tick publishes every burst added above.
        Particles.tick();
        for (int i = 0; i < splashes.length; i++) assertEquals((int) splashes[i][2], particlesNear(150f + 5 * i, 55f, 1f));
        assertEquals(29, particlesNear(170f, 55f, 1f));
        assertEquals(33, particlesNear(175f, 55f, 1f));
        int hand = particlesNear(180f, 55f, 1f);
        // The hand splash is only required to fall between 6 and 11 particles.
        assertTrue(hand >= 6 && hand <= 11, "hand " + hand);
    }

    // ---- J38 ice shards ----

    @Test
    void piecesOfBrokenIceFloatTipAndAreDrawnAtTheEndOfTheFrame() {
        IsoPlayer p = swimmer(160.5f, 24.5f);
        // a full 8x8 mask of broken ice at (160, 20) in lake C, the water line -0.06
        IceShards.burst(cell, 160, 20, 0, -1L, -0.06f, 160.5f, 20.5f, 1.5f, 1f);
        ticks(p, 1, 0);
        // Each piece is IceShards.FLOATS floats long.
        int pieces = IceShards.published.length / IceShards.FLOATS;
        assertTrue(pieces >= 25 && pieces <= 90, "pieces " + pieces); // typically 46-58 of 4x4 to 1x1 blocks and chips
        // The break throws 33 particles, the same count as iceBurst at strength 1.5 above.
        assertEquals(33, particlesNear(160.5f, 20.5f, 0.6f));
        ticks(p, 40, 25);
        float[] s = IceShards.published;
        int afloat = 0, tipped = 0;
        for (int k = 0; k < s.length; k += IceShards.FLOATS) {
            // A piece is afloat when its height (offset 2) is within 0.05 of -0.06 minus 0.4 times
            // its offset-10 value. It is tipped when its offsets 5 and 6 sum above 0.02 in
            // magnitude.
            if (Math.abs(s[k + 2] - (-0.06f - 0.4f * s[k + 10])) < 0.05f) afloat++;
            if (Math.abs(s[k + 5]) + Math.abs(s[k + 6]) > 0.02f) tipped++;
        }
        assertTrue(afloat >= pieces / 2 && tipped >= pieces / 2, afloat + " afloat, " + tipped + " tipped of " + pieces);
        Example.camera(frame, 160.5f, 20.5f, 0f);
        int[] drawn = endFrame("shards");
        // Each published piece accounts for 28 primitives.
        assertEquals(28 * s.length / IceShards.FLOATS, drawn[0]);
        assertTrue(drawn[1] > 200, "pixels " + drawn[1]);
        WorldRenderer.irisDrawn = true; // a frame drawn by a shader pack: its matrices and depth
        // With the flag set, the frame end must give exactly the same primitive and pixel counts.
        assertArrayEquals(drawn, endFrame("shards"));
        WorldRenderer.irisDrawn = false;
        endFrame("shards");
    }

    // ---- J39 drops on the lens ----

    @Test
    void afterSurfacingDropsRunDownTheScreen() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        // One tick under water and one tick back at the surface set the moment of surfacing.
        p.setVariable("PoolPitUnder", 1f);
        ticks(p, 1, 0);
        p.setVariable("PoolPitUnder", 0f);
        ticks(p, 1, 0);
        assertTrue(SyleVex.lensWet() > 0.5f); // 1 on surfacing, 0 five seconds later
        int[] drawn = endFrame("lens");
        // The drops are drawn as one primitive.
        assertEquals(1, drawn[0]);
        assertTrue(drawn[1] > 200, "pixels " + drawn[1]);
    }

    @Test
    void theLensStaysDryAfterFiveSecondsOrWhenThePackDrawsItsOwnDrops() {
        // Surfacing just now would show drops, but the pack below reports an exitWater value, and
        // no drop is drawn.
        SyleVex.exitAt = System.currentTimeMillis();
        IrisFrame pack = new IrisFrame();
        pack.values.put("exitWater", new float[] {1f});
        pack.values();
        assertEquals(0, endFrame("lens")[0]);
        Lens.irisSeen = System.currentTimeMillis() - 600; // the pack stopped reporting
        assertEquals(1, endFrame("lens")[0]);
        // A pack reporting no exitWater brings the mod's drops back.
        new IrisFrame().values(); // a pack without drops of its own
        assertEquals(1, endFrame("lens")[0]);
        // Five seconds after surfacing, the lens is dry again.
        SyleVex.exitAt = System.currentTimeMillis() - 5000;
        assertEquals(0, endFrame("lens")[0]);
    }

    /** The wet marks uploaded on unit 62: {kind, bend, x, y} per draw. */
    static float[] uploadedMarks(int n) {
        // The buffer bound to Wet.UNIT can only be read with that unit active, so the active unit
        // is saved and restored.
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Wet.UNIT);
        int buffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER_DATA_STORE_BINDING);
        GL13.glActiveTexture(unit);
        FloatBuffer out = BufferUtils.createFloatBuffer(n * 4);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        // Reads the first n times 4 floats of that buffer.
        GL15.glGetBufferSubData(GL31.GL_TEXTURE_BUFFER, 0, out);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
        float[] a = new float[n * 4];
        out.get(a);
        return a;
    }
}

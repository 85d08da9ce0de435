package sylevex;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;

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
import viewpoint.render.MousePick;
import viewpoint.render.WorldRenderer;
import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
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
    static FrameContext frame;
    static KahluaTable test;
    static IsoCell cell;

    /**
     * A deep lake A (10..49, corners 1.2) for the fish, shallow lakes B (56..87 x 10..49) and C
     * (136..167 x 10..49, inside a town) with corners 0.3 for plants and insects; ground elsewhere.
     */
    @BeforeAll
    static void world() {
        Example.load();
        frame = Example.window();
        cell = IsoWorld.instance.getCell();
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 60; y++) {
                boolean a = x >= 10 && x < 50 && y >= 10 && y < 50;
                boolean bc = (x >= 56 && x < 88 || x >= 136 && x < 168) && y >= 10 && y < 50;
                if (a || bc) {
                    Example.rawWater(x, y, 0);
                    double d = a ? 1.2 : 0.3;
                    Example.lake(x, y, 0, d, d, d, d);
                } else {
                    Example.ground(x, y, 0);
                }
            }
        }
        IsoWorld.instance.getMetaGrid().addZone(new Zone("TownZone", 110, 0, 0, 200, 100));
        test = Example.table();
        GlobalModData.instance.add("PoolPitTest", test);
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

    static IsoPlayer swimmer(float x, float y) {
        IsoPlayer p = Example.player(x, y, -0.4f);
        p.setVariable("PoolPitNoFall", true);
        p.setVariable("PoolPitInWater", true);
        return p;
    }

    /** n player ticks as the game runs them, ms apart. */
    static void ticks(IsoPlayer p, int n, long ms) {
        for (int i = 0; i < n; i++) {
            p.shouldBeFalling();
            sleep(ms);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static final float[] GREY = {0.5f, 0.5f, 0.5f};

    /**
     * Ends a frame as the renderer does (grey output, then {@code WorldRenderer.finish()}) with only
     * the named frame-end draw holding anything; {primitives drawn, pixels changed}.
     */
    static int[] endFrame(String only) {
        if (!only.equals("insects")) Insects.published = new float[0];
        if (!only.equals("particles")) Particles.published = new float[0];
        if (!only.equals("shards")) IceShards.published = new float[0];
        if (!only.equals("lens")) SyleVex.exitAt = 0L;
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame.outputDrawFbo);
        GL11.glViewport(0, 0, Example.W, Example.H);
        GL11.glClearColor(GREY[0], GREY[1], GREY[2], 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        int q = GL15.glGenQueries();
        GL15.glBeginQuery(GL30.GL_PRIMITIVES_GENERATED, q);
        WorldRenderer.finish();
        GL15.glEndQuery(GL30.GL_PRIMITIVES_GENERATED);
        int drawn = GL15.glGetQueryObjecti(q, GL15.GL_QUERY_RESULT);
        GL15.glDeleteQueries(q);
        ByteBuffer px = BufferUtils.createByteBuffer(Example.W * Example.H * 4);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame.outputDrawFbo);
        GL11.glReadPixels(0, 0, Example.W, Example.H, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        int changed = 0;
        for (int i = 0; i < Example.W * Example.H; i++) {
            if (Math.abs((px.get(i * 4) & 0xFF) - 128) > 2 || Math.abs((px.get(i * 4 + 2) & 0xFF) - 128) > 2) changed++;
        }
        assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
        return new int[] {drawn, changed};
    }

    // ---- J34 fish ----

    @Test
    void fishSchoolsLiveInTheLakeAndAreDrawnBent() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        ticks(p, 3, 20);
        assertEquals(2, Fish.species.size());
        assertEquals(15f, Fish.species.get(0).weight, 1e-6);
        assertEquals(0.2f, Fish.species.get(1).weight, 1e-6);
        assertFalse(Fish.schools.isEmpty());
        for (Fish.School sc : Fish.schools) {
            int n = sc.fish.size();
            assertTrue(sc.sp.type.equals("Base.Bass") ? n >= 1 && n <= 3 : n >= 7 && n <= 15, sc.sp.type + " " + n);
            for (Fish.One f : sc.fish) {
                assertNotNull(Fish.lakeTile(cell, (int) Math.floor(f.x), (int) Math.floor(f.y)));
                float d = (float) Math.hypot(f.x - 30.5f, f.y - 30.5f);
                assertTrue(d > 7f && d < 37f, "at " + d);
                assertTrue(f.z < -0.06f && f.z > -1.2f);
            }
        }
        Frame view = Example.camera(frame, 30.5f, 30.5f, 0f);
        ModelDraws draws = Models.snapshot(view);
        assertEquals(Fish.drawn.length, draws.count);
        ModelPass.prepare(new ModelPass(draws));
        float[] marks = uploadedMarks(draws.count);
        for (int i = 0; i < draws.count; i++) {
            Fish.One f = Fish.drawn[i];
            assertSame(f.obj, draws.owners[i]);
            assertEquals(3f, marks[i * 4]);
            assertEquals(f.bend, marks[i * 4 + 1]);
        }
        assertEquals(9732224f, Fish.packBend(90f, (float) Math.PI, 0.58f));
    }

    /** A live fish of the spawned schools, at least 3 tiles from the lake's shore. */
    static Fish.One liveFish(IsoPlayer p) {
        for (int i = 0; i < 200; i++) {
            for (Fish.School sc : Fish.schools) {
                for (Fish.One f : sc.fish) {
                    if (!f.dead && f.x > 13 && f.x < 46 && f.y > 13 && f.y < 46) return f;
                }
            }
            ticks(p, 1, 20);
        }
        throw new AssertionError("no fish");
    }

    @Test
    void schoolsFleeASwimmerNearby() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        Fish.One f = liveFish(p);
        Fish.School sc = f.school;
        Fish.center(sc);
        p.setX(sc.cx + 0.8f);
        p.setY(sc.cy);
        float before = sc.cx;
        ticks(p, 10, 25);
        assertEquals(1f, sc.fear);
        assertTrue(sc.cx < before - 0.1f, before + " -> " + sc.cx);
    }

    @Test
    void aShotThroughAFishKillsItIntoTheQueue() {
        IsoPlayer p = swimmer(30.5f, 30.5f);
        Fish.One f = liveFish(p);
        float up = (f.z + 1f) * Example.STOREY, fup = f.z * Example.STOREY;
        double len = Math.sqrt(25 + (up - fup) * (up - fup));
        Shot.muzzle = new double[] {f.x - 5, f.y, up};
        Shot.bullet = new double[] {5 / len, 0, (fup - up) / len};
        Shot.wall = 0;
        Shot.owner = p;
        Shot.draw();
        ticks(p, 1, 0);
        assertTrue(f.dead);
        KahluaTable q = (KahluaTable) test.rawget("fishQ");
        KahluaTable e = (KahluaTable) q.rawget(q.len());
        assertEquals(f.school.sp.type, e.rawget("type"));
        assertEquals(f.len, ((Double) e.rawget("len")).floatValue());
        assertEquals(f.x, ((Double) e.rawget("x")).floatValue());
        assertEquals(-90.0, e.rawget("roll"));
        Shot.owner = null;
    }

    /** Fish.scareAt kept its expiry in a float of the millisecond clock (steps of 131 s). */
    @Test
    void aScareCountsAsAThreatOnlyUntilItExpires() {
        IsoPlayer p = Example.player(90.5f, 55.5f, 0f);
        Fish.scares.clear();
        Fish.scareAt(20f, 20f, 60L);
        Fish.scareAt(40f, 40f, 4500L);
        Fish.threats(cell, p);
        assertEquals(2, Fish.threats.size());
        sleep(150);
        Fish.threats(cell, p);
        assertEquals(1, Fish.threats.size());
        assertArrayEquals(new float[] {40f, 40f, 5f}, Fish.threats.get(0));
    }

    @Test
    void aDeadFishItemRisesToTheSurfaceAndRollsOver() {
        IsoGridSquare sq = cell.getGridSquare(20, 44, 0);
        InventoryItem it = new InventoryItem("Base.Bass");
        it.getModData().rawset("ppFish", Boolean.TRUE);
        it.getModData().rawset("ppRoll", -90.0);
        IsoWorldInventoryObject o = new IsoWorldInventoryObject(it, sq, 0.5f, 0.5f, -0.5f);
        sq.getWorldObjects().add(o);
        long now = System.currentTimeMillis() + 1000;
        float z = o.zoff;
        for (int i = 0; i < 60; i++) {
            Fish.floaters(cell, 20.5f, 40.5f, 0.1f, now);
            assertTrue(o.zoff - z <= 0.032f + 1e-5f);
            z = o.zoff;
        }
        float surf = Fish.waterAt(cell, 20.5f, 44.5f, new float[3])[0]
                + Tune.waveAt(20.5f, 44.5f, false, new float[3])[0] - 0.012f;
        assertEquals(surf, o.zoff, 0.005f);
        assertEquals(75f, it.worldYRotation, 12f);
        sq.getWorldObjects().remove(o);
    }

    /** The wet-mark buffer the mod uploaded on unit 62: {kind, bend, x, y} per draw. */
    static float[] uploadedMarks(int n) {
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Wet.UNIT);
        GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        int buffer = GL11.glGetTexLevelParameteri(GL31.GL_TEXTURE_BUFFER, 0, GL31.GL_TEXTURE_BUFFER_DATA_STORE_BINDING);
        GL13.glActiveTexture(unit);
        FloatBuffer out = BufferUtils.createFloatBuffer(n * 4);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        GL15.glGetBufferSubData(GL31.GL_TEXTURE_BUFFER, 0, out);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
        float[] a = new float[n * 4];
        out.get(a);
        return a;
    }
}

/*
 * Tests drive the mod through host methods the game and renderer call: a player or zombie tick via
 * shouldBeFalling, getHeightAboveFloor, spotted, LightingJNI.updatePlayer, ChunkBuilds.rebuild and
 * CrashReport.report. Results are read from stub state, from a Lua table registered as
 * PoolPitTest, and from console text. All tests share one world loaded once in load(), so each
 * test places its squares at its own coordinates. Console output is teed into one growing buffer.
 * A test records out().length() before acting and reads only since(mark) afterwards.
 */
package sylevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import example.Example;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.core.View;
import viewpoint.input.Look;
import viewpoint.platform.CrashReport;
import viewpoint.render.FloorArt;
import viewpoint.render.MousePick;
import viewpoint.world.ChunkBuilds;
import viewpoint.world.Recipe;
import zombie.audio.BaseSoundEmitter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.textures.Texture;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.iso.LightingJNI;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.sprite.IsoSprite;
import zombie.world.moddata.GlobalModData;

/** Area (a): J1-J7 and J14, each through the woven host method, as the game and the renderer call it. */
class PlayerJobsTest {
    /**
     * Receives every byte printed after load() swaps System.out. It is never reset, so tests read
     * slices from a recorded mark.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    /**
     * Holds only the output of Example.load(), taken before any test prints.
     */
    private static String loadLog;
    /**
     * Shared with the mod under the key PoolPitTest; tests read javaBeat from it and replace its
     * cam entry.
     */
    private static KahluaTable test;

    @BeforeAll
    static void load() {
        // Kept so output still reaches the real console while it is also captured.
        PrintStream console = System.out;
        // Both write overloads forward to the console and to OUT, so single bytes and bulk writes
        // are captured alike; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                OUT.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                OUT.write(b, off, len);
            }
        }, true));
        // Must run after the redirect, or the loader's messages would miss the buffer.
        Example.load();
        // Snapshot taken before the table is registered or any test runs, so j1 counts load
        // messages alone.
        loadLog = out();
        // Key/value arguments give a table whose cam entry is an empty table; j3 and j4 rely on it
        // being registered here.
        test = Example.table("cam", Example.table());
        GlobalModData.instance.add("PoolPitTest", test);
    }

    static synchronized String out() {
        return OUT.toString();
    }

    /**
     * Returns text printed after a mark; with a mark of 100 it returns everything from index 100
     * on.
     */
    static String since(int mark) {
        return out().substring(mark);
    }

    /**
     * The -1 limit keeps trailing empty pieces, so "a[P]b[P]" splits into three pieces and counts
     * 2; Pattern.quote makes brackets literal.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Bounds are inclusive, covering (x1 - x0 + 1) * (y1 - y0 + 1) squares on level z.
     */
    static void grounds(int x0, int y0, int x1, int y1, int z) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) Example.ground(x, y, z);
    }

    /**
     * Inclusive bounds; 310..314 by 300..304 makes 25 lake squares, each with the four 1.2 values.
     */
    static void lakes(int x0, int y0, int x1, int y1) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) Example.lake(x, y, 0, 1.2, 1.2, 1.2, 1.2);
    }

    @Test
    void j1ModLoadsThroughTheLoader() {
        // Exactly one load message proves the loader ran the Java half once.
        assertEquals(1, count(loadLog, "[PoolPit] java carregado\n"), loadLog);
    }

    @Test
    void j2WaterSpritesAfterTileLoadingAndSecondWorldRemeshes() {
        IsoSprite pool = Example.sprite("poolpit_water_01_0"), lake = Example.sprite("poolpit_water_01_1");
        Example.ground(200, 200, 0);
        Example.ground(216, 200, 0);
        IsoPlayer p = Example.player(200.5f, 200.5f, 0f);
        // The mark makes the later log check ignore earlier output.
        int mark = out().length();
        IsoWorld.instance.loadedTileDefinitions();
        p.shouldBeFalling();
        Texture blend = Texture.load("blends_natural_02_0");
        for (IsoSprite s : new IsoSprite[] {pool, lake}) {
            // Each sprite gets its own texture object carrying the blend's name, not the cached
            // instance Texture.load returns.
            assertNotSame(blend, s.texture, "own copy");
            assertEquals("blends_natural_02_0", s.texture.getName());
            assertTrue(s.solidfloor);
        }
        assertTrue(since(mark).contains("[PoolPit] sprites da agua prontos (piscina true, lago true)"), since(mark));

        // A second world: every loaded chunk is invalidated once and counted; an unloaded one is not.
        IsoChunk[] chunks = IsoWorld.instance.getCell().getChunkMap(0).getChunks();
        // This square lies in another chunk than the player's, so unloading it separates loaded
        // from unloaded chunks.
        IsoChunk away = IsoWorld.instance.getCell().getChunkForGridSquare(216, 200, 0);
        away.loaded = false;
        // Cleared so only invalidations from the second definition load are counted.
        for (IsoChunk c : chunks) c.invalidatedAll.clear();
        mark = out().length();
        IsoWorld.instance.loadedTileDefinitions();
        p.shouldBeFalling();
        // Two ticks, yet each loaded chunk records exactly one invalidation, so the remesh runs
        // once per world load and not once per tick.
        p.shouldBeFalling();
        // Restored before the assertions so later tests see a loaded chunk.
        away.loaded = true;
        for (IsoChunk c : chunks) assertEquals(c == away ? List.of() : List.of(1L), c.invalidatedAll);
        // The log count excludes the unloaded chunk; nine chunks would read 8 chunks remontados.
        assertTrue(since(mark).contains("agua refeita (" + (chunks.length - 1) + " chunks remontados)"), since(mark));
    }

    @Test
    void j3SwimmerDoesNotFallAndThePlayerTickRuns() {
        Example.ground(300, 300, 0);
        IsoPlayer p = Example.player(300.5f, 300.5f, 0.5f);
        p.setVariable("PoolPitNoFall", true);
        p.shouldBeFalling();
        // Read after one tick, so the two ticks below must add exactly 2.
        double beat = (Double) test.rawget("javaBeat");
        assertFalse(p.shouldBeFalling());
        assertFalse(p.shouldBeFalling());
        assertEquals(beat + 2, (Double) test.rawget("javaBeat"));

        // Dry: falls as before.
        p.setVariable("PoolPitNoFall", false);
        // Without the flag the stock result returns: a player 0.5 above ground falls.
        assertTrue(p.shouldBeFalling());

        // A swimming zombie in deep lake water goes to Swimmers.zombie; it does not beat the player tick.
        lakes(310, 300, 314, 304);
        // Placed at -0.3 inside the 1.2 deep lake and marked as swimming through its mod data.
        IsoZombie z = Example.place(new IsoZombie(), 312.5f, 302.5f, -0.3f);
        z.getModData().rawset("ppSwim", Boolean.TRUE);
        double after = (Double) test.rawget("javaBeat");
        assertFalse(z.shouldBeFalling());
        assertTrue(z.getVariableBoolean("PoolPitZSwim"));
        // The zombie path leaves the counter untouched; only the player tick advances it.
        assertEquals(after, (Double) test.rawget("javaBeat"));

        // Without the Lua half's table the tick stops before the beat.
        GlobalModData.instance.add("PoolPitTest", null);
        p.shouldBeFalling();
        // Restored before the assertion so later tests find the table; the check confirms the tick
        // without it added nothing.
        GlobalModData.instance.add("PoolPitTest", test);
        assertEquals(after, (Double) test.rawget("javaBeat"));
    }

    @Test
    void j4CameraTableForTheLuaHalf() {
        IsoPlayer p = Example.player(0.5f, 0.5f, 0f);
        // forceYaw is pushed into Look.yaw and echoed back as yaw.
        KahluaTable cam = Example.table("forceYaw", 1.25);
        test.rawset("cam", cam);
        View.enabled = true;
        View.thirdPerson = true;
        Look.pitch = -0.5f;
        MousePick.hit = new MousePick.Hit(1, 2, 0, 0.6, 0.8, -0.25);
        p.shouldBeFalling();
        assertEquals(Boolean.TRUE, cam.rawget("active"));
        assertEquals(Boolean.TRUE, cam.rawget("third"));
        // -0.5 radians times 180 / pi gives -28.6479 degrees.
        assertEquals(-28.6479, (Double) cam.rawget("pitch"), 1e-3);
        assertEquals(1.25f, Look.yaw);
        assertEquals(1.25, (Double) cam.rawget("yaw"), 1e-6);
        assertEquals(Boolean.TRUE, cam.rawget("hasDir"));
        assertEquals(0.6, (Double) cam.rawget("dirX"), 1e-9);
        assertEquals(0.8, (Double) cam.rawget("dirY"), 1e-9);
        assertEquals(-0.25, (Double) cam.rawget("dirUp"), 1e-9);

        // Turning the view off and clearing the hit flips active and hasDir on the next tick.
        View.enabled = false;
        MousePick.hit = null;
        p.shouldBeFalling();
        assertEquals(Boolean.FALSE, cam.rawget("active"));
        assertEquals(Boolean.FALSE, cam.rawget("hasDir"));
    }

    @Test
    void j5QuietInWaterForTheLocalPlayerOnly() {
        Example.ground(320, 300, 0);
        IsoPlayer p = Example.player(320.5f, 300.5f, 0f);
        // Stands on the same square and carries the same flags, but is not the local player.
        IsoPlayer other = Example.place(new IsoPlayer(), 320.5f, 300.5f, 0f);
        for (IsoPlayer q : new IsoPlayer[] {p, other}) {
            q.setVariable("PoolPitBlock", true);
            q.setIsAiming(true);
            q.setAttackPressed(true);
            q.setRunning(true);
        }
        p.shouldBeFalling();
        // Cleared after the tick so only sounds from the calls below are counted.
        BaseSoundEmitter.calls.clear();
        assertFalse(p.isAiming());
        assertFalse(p.pressedAttack());
        p.DoAttack(1f);
        p.playerVoiceSound("PainFromFallHigh");
        p.possiblyPlayVoiceSound("PainFromFallHigh");
        p.updateHeavyBreathing();
        p.DoFootstepSound(1f);
        assertEquals(0, p.attacks);
        // Attack, both voice calls, breathing and footsteps all stay silent for the local swimmer.
        assertEquals(List.of(), BaseSoundEmitter.calls);

        // Another player in water, and the local one out of it, act as before.
        assertTrue(other.isAiming());
        other.DoFootstepSound(1f);
        assertEquals(1, BaseSoundEmitter.calls.size());
        p.setVariable("PoolPitBlock", false);
        // A tick after clearing the flag is needed before aiming and attack read true again.
        p.shouldBeFalling();
        assertTrue(p.isAiming());
        assertTrue(p.pressedAttack());
        p.DoAttack(1f);
        assertEquals(1, p.attacks);
    }

    @Test
    void j5HeightAboveFloorHeldForASwimmerThroughTheHook() {
        Example.ground(322, 300, 0);
        IsoPlayer p = Example.player(322.5f, 300.5f, 0.8f);
        assertEquals(0.8f, p.getHeightAboveFloor(), 1e-6);
        p.setVariable("PoolPitNoFall", true);
        // With the flag the reported height is held at 0.005: z 0.8 gives 0.005, while z 0.004
        // gives 0.004.
        assertEquals(0.005f, p.getHeightAboveFloor(), 1e-7);
        p.setZ(0.004f);
        assertEquals(0.004f, p.getHeightAboveFloor(), 1e-7);
        IsoZombie z = Example.place(new IsoZombie(), 322.5f, 300.5f, 0.8f);
        z.setVariable("PoolPitNoFall", true);
        // The same variable on a zombie leaves its height unchanged.
        assertEquals(0.8f, z.getHeightAboveFloor(), 1e-6);
    }

    @Test
    void j6WorldTickWithNoLivePlayer() throws InterruptedException {
        lakes(330, 300, 334, 304);
        IsoPlayer p = Example.player(332.5f, 302.5f, -0.4f);
        p.setVariable("PoolPitNoFall", true);
        p.setVariable("PoolPitBlock", true);
        p.setVariable("PoolPitUnder", 1f);
        p.setIsAiming(true);
        p.shouldBeFalling();
        // While the player lives, the world update keeps its water state, so aiming stays
        // suppressed.
        IsoWorld.instance.update();
        assertFalse(p.isAiming(), "a live player keeps its water state");

        IsoDeadBody body = new IsoDeadBody();
        body.setX(331.5f);
        body.setY(301.5f);
        IsoWorld.instance.getCell().getGridSquare(331, 301, 0).addCorpse(body, false);
        p.setDead(true);
        // The update below follows the death by 120 ms; the reset checks depend on that gap.
        Thread.sleep(120);
        IsoWorld.instance.update();
        assertTrue(p.isAiming(), "water state reset");
        assertEquals(0f, SyleVex.under);
        // The corpse placed in the lake ends at -0.12.
        assertEquals(-0.12f, body.getZ(), 1e-4);
    }

    @Test
    void j7ZombiesSeeASwimmerAtTheSurface() {
        Example.ground(340, 300, 0);
        Example.pool(340, 300, 1);
        Example.ground(342, 300, 1);
        IsoPlayer p = Example.player(340.5f, 300.5f, 0.5f);
        p.setVariable("PoolPitNoFall", true);
        p.shouldBeFalling();
        LightingJNI.playerSets.clear();
        LightingJNI.updatePlayer(0);
        // One recorded set means the stock update was skipped in favour of the mod's value.
        assertEquals(1, LightingJNI.playerSets.size(), "the stock update is skipped");
        assertEquals(33.0f, (Float) LightingJNI.playerSets.get(0)[2], 1e-5);

        IsoZombie z = Example.place(new IsoZombie(), 342.5f, 300.5f, 1f);
        IsoGridSquare own = p.getCurrentSquare();
        z.spotted(p, false);
        // The check runs from the zombie's square while the player's square is swapped, then put
        // back.
        assertSame(z.getCurrentSquare(), z.spottedSquare, "seen from the zombie's square");
        assertSame(own, p.getCurrentSquare(), "restored");

        // Throwing from setTarget checks that the player's square is restored on the failure path
        // too.
        IsoZombie failing = Example.place(new IsoZombie() {
            @Override
            public void setTarget(IsoMovingObject target) {
                throw new IllegalStateException("target");
            }
        }, 342.5f, 300.5f, 1f);
        assertThrows(IllegalStateException.class, () -> failing.spotted(p, false));
        assertSame(own, p.getCurrentSquare(), "restored after a throw");
    }

    @Test
    void visionAndSpottingKeepTheStockPathOutOfTheWaterOrTooDeep() {
        Example.ground(350, 300, 0);
        Example.pool(350, 300, 1);
        Example.ground(352, 300, 0);
        IsoZombie z = Example.place(new IsoZombie(), 352.5f, 300.5f, 0f);
        // Dry, on a whole level: own height, own square.
        IsoPlayer p = Example.player(350.5f, 300.5f, 0f);
        p.shouldBeFalling();
        LightingJNI.playerSets.clear();
        LightingJNI.updatePlayer(0);
        assertEquals(0f, (Float) LightingJNI.playerSets.get(0)[2]);
        z.spotted(p, false);
        assertSame(p.getCurrentSquare(), z.spottedSquare);
        // Swimming more than 0.62 under the water line (0.9): as before.
        p.setZ(0.2f);
        p.setVariable("PoolPitNoFall", true);
        p.shouldBeFalling();
        LightingJNI.playerSets.clear();
        LightingJNI.updatePlayer(0);
        assertEquals(1, LightingJNI.playerSets.size());
        assertEquals(0.2f, (Float) LightingJNI.playerSets.get(0)[2], 1e-6);
        z.spotted(p, false);
        assertSame(p.getCurrentSquare(), z.spottedSquare);
        // Another player's index: as before.
        p.setZ(0.5f);
        p.shouldBeFalling();
        IsoPlayer.players[1] = Example.place(new IsoPlayer(), 350.5f, 300.5f, 0.5f);
        LightingJNI.playerSets.clear();
        LightingJNI.updatePlayer(1);
        // Cleared at once so later tests see no second player.
        IsoPlayer.players[1] = null;
        // Index 1 keeps the stock 0.5 though the local player swims at the same height.
        assertEquals(0.5f, (Float) LightingJNI.playerSets.get(0)[2], 1e-6);
    }

    @Test
    void j14RendererFailuresContainedAndLogged() {
        Example.ground(360, 300, 0);
        Example.player(360.5f, 300.5f, 0f);
        int mark = out().length();
        for (int i = 0; i < 500; i++) {
            // A null chunk makes every rebuild fail; each call returns null instead of throwing.
            assertNull(ChunkBuilds.rebuild(new Recipe(), null, 7, new FloorArt(0L), 0f, i, true, false, true));
        }
        String log = since(mark);
        // 500 failures produce three log lines, at the 1st, 10th and 500th occurrence.
        assertEquals(3, count(log, "[PoolPit] Viewpoint: erro montando o nivel 7 do chunk ? (na hora)"), log);
        assertTrue(log.contains("(1x): java.lang.NullPointerException: chunk"));
        assertTrue(log.contains("(10x)") && log.contains("(500x)"));
        // The state line appears once, with the first report only.
        assertEquals(1, count(log, "[PoolPit] estado na hora do erro: SP, jogador 360.50,300.50,0.000"), log);

        mark = out().length();
        // A crash report logs the view shutdown with its cause, followed by the game state.
        CrashReport.report("frame", new IllegalStateException("boom"));
        log = since(mark);
        assertTrue(log.contains("[PoolPit] Viewpoint desligou a vista (frame): java.lang.IllegalStateException: boom"), log);
        assertTrue(log.contains("[PoolPit] estado na hora: SP, jogador 360.50,300.50,0.000"), log);
    }
}

package sylevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Example;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import viewpoint.core.Frame;
import viewpoint.models.ModelCapture;
import viewpoint.models.Models;
import viewpoint.platform.Gl;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import viewpoint.render.IrisFrame;
import viewpoint.render.IrisUniforms;
import viewpoint.render.ModelDraws;
import viewpoint.render.ModelPass;
import viewpoint.render.Targets;
import viewpoint.render.WorldRenderer;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.model.Model;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.world.moddata.GlobalModData;

/** J23-J25 and IrisWater: what the mod hands the renderer's programs and the pack, through the woven host methods. */
class UploadJobsTest {
    static FrameContext f;
    static IsoPlayer player;
    /** A zombie standing in the lake. */
    static IsoZombie swimmer;

    /** 1.2 deep lake around the player's dry 5 x 5 island (fish spawn on the first tick), autumn, no insects. */
    @BeforeAll
    static void world() {
        Example.load();
        f = Example.window();
        // An 81 x 81 tile area from 60 to 140; the island is tiles 98 to 102 on both axes.
        for (int x = 60; x < 141; x++) {
            for (int y = 60; y < 141; y++) {
                if (Math.abs(x - 100) <= 2 && Math.abs(y - 100) <= 2) Example.ground(x, y, 0);
                else Example.lake(x, y, 0, 1.2, 1.2, 1.2, 1.2);
            }
        }
        // Season 4 stands for autumn; the flora values in the J23 test depend on it.
        GlobalModData.instance.add("PoolPitTest", Example.table("season", 4, "bugs", false));
        // Just enough of the Lua Fishing table for fish to spawn: one lake bass with one size
        // entry.
        LuaManager.env.rawset("Fishing", Example.table("fishes", Example.table(1, Example.table("itemType", "Base.Bass",
                "isLake", true, "minLength", 20, "maxLength", 60, "maxWeight", 15, "lure", Example.table(),
                "fishesSizeData", Example.table(1, Example.table("length", 40, "weight", 2, "size", "medium")))),
                "RiverZones", Example.table(), "NoFishZones", Example.table()));
        player = Example.player(100.5f, 100.5f, 0f);
        swimmer = Example.place(new IsoZombie(), 104.5f, 100.5f, -0.5f);
        Example.camera(f, 100.5f, 100.5f, 0f);
        for (int i = 0; i < 10; i++) player.shouldBeFalling(); // a full pass of the water map publishes it
    }

    /** Player ticks {@code ms} apart (blood steps at 10 Hz; bubbles and drips take time). */
    static void ticks(int n, long ms) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            Thread.sleep(ms);
            player.shouldBeFalling();
        }
    }

    /** A program read from shaders/NAME/; the post pass is known by its file name (post.frag). */
    static GlProgram program(String name, String vertex, String fragment, String fragmentFile) {
        // Registered in Shaders so create reads these sources by path.
        Shaders.put("shaders/" + name + "/x.vert", vertex);
        Shaders.put("shaders/" + name + "/" + fragmentFile, fragment);
        GlProgram p = GlProgram.create(name, "shaders/" + name + "/x.vert", "shaders/" + name + "/" + fragmentFile);
        // An id of 0 means the program failed to compile or link.
        assertNotEquals(0, p.id(), name);
        return p;
    }

    /** The value of an active uniform of the program. */
    static float[] uniform(GlProgram p, String name) {
        // Room for a vec4; callers compare only the leading components.
        float[] v = new float[4];
        // -1 when the uniform is not active, for example when the shader never reads it.
        int at = GL20.glGetUniformLocation(p.id(), name);
        assertTrue(at >= 0, name);
        GL20.glGetUniformfv(p.id(), at, v);
        return v;
    }

    /** The uniform's value in the program starts with {@code expected}. */
    static void assertUniform(GlProgram p, String name, float... expected) {
        float[] v = uniform(p, name);
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], v[i], 1e-4f, name + "[" + i + "]");
    }

    static void at(IsoZombie z, float x, float y, float level) {
        z.setX(x);
        z.setY(y);
        z.setZ(level);
    }

    /** J23: a patched program gets the mod's values when used (Use) and when the renderer draws a screen triangle. */
    @Test
    void patchedProgramsGetTheModsValues() throws Exception {
        // Put back in the lake, since another test moves the swimmer onto the island and test
        // order is not fixed.
        at(swimmer, 104.5f, 100.5f, -0.5f);
        player.setVariable("PoolPitUnder", 1f);
        swimmer.splatBloodFloor();
        IceMarks.add(102.5f, 99.5f, 1f);
        // Five ticks 110 ms apart give the 10 Hz blood step time to run.
        ticks(5, 110);
        Example.camera(f, 612.5f, 1100.5f, 0.5f); // 512-tile base (512, 1024)
        f.scene.sunX = 0.6f;
        f.scene.sunY = 0.8f;
        f.scene.sunG = 0.9f;
        f.scene.sunStrength = 2f;
        GlProgram post = program("post", Example.POST_VERT, Example.POST_FRAG, "post.frag");
        post.use();
        int read = 0; // the settings the program reads (GL drops the unread tail of the array)
        for (; GL20.glGetUniformLocation(post.id(), "uPP[" + read + "]") >= 0; read++) {
            // Every read slot holds its default except 30 and 31, which the mod fills.
            assertUniform(post, "uPP[" + read + "]", read == 30 ? 0.14696938f : read == 31 ? 1f : Tune.DEFAULTS[read]);
        }
        // Makes sure the loop reached both filled slots.
        assertTrue(read > 31);
        assertUniform(post, "uPoolNoise", 60f);
        // The noise sampler is unit 60; the texture bound there must be a 256 x 256 single-channel
        // R8 map.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 60);
        assertEquals(GL30.GL_R8, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        ByteBuffer texels = BufferUtils.createByteBuffer(256 * 256);
        // Tight rows, so the read fills exactly 256 × 256 bytes.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, texels);
        // Back to unit 0 so later GL calls bind where the renderer expects.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        byte[] noise = new byte[256 * 256];
        texels.get(noise);
        assertArrayEquals(Tune.makeNoise(), noise);
        assertArrayEquals(new float[] {0.1178912f, 1.6680876f}, Tune.noiseRange(), 1e-6f);
        // Positions are sent relative to the base: camera 612.5, 1100.5 minus 512, 1024 gives
        // 100.5, 76.5. The ice mark gives 102.5 - 512 = -409.5.
        assertUniform(post, "uPoolBase", 512f, 1024f);
        assertUniform(post, "uPoolWorld", 100.5f, 76.5f);
        assertUniform(post, "uPoolSurfY", 10000f); // no water line
        assertUniform(post, "uPoolSunDir", 0.6f, 0.8f, 0f);
        assertUniform(post, "uPoolSunCol", 2f, 1.8f, 2f);
        assertUniform(post, "uPoolSky", 0.5f, 0.6f, 0.8f);
        // Water, blood, ripple, noise and flora maps sit on fixed units 59, 58, 61, 60 and 56.
        assertUniform(post, "uPoolWater", 59f);
        assertUniform(post, "uPoolMap", WaterMap.pubX - 512f, WaterMap.pubY - 1024f, 160f, 0.5f);
        assertUniform(post, "uPoolBloodTex", 58f);
        assertUniform(post, "uPoolBlood", Blood.pubX * 0.5f - 512f, Blood.pubY * 0.5f - 1024f, 2f, 128f);
        assertUniform(post, "uPoolIceMarkCount", 1f);
        assertUniform(post, "uPoolIceMarks[0]", 102.5f - 512f, 99.5f - 1024f);
        assertUniform(post, "uPoolBreakMap", 0f, 0f, -1f); // no holes
        assertUniform(post, "uPoolRipple", 61f);
        assertUniform(post, "uPoolRipA", (float) (612.5 - Ripples.pubX), (float) (1100.5 - Ripples.pubY), 1f / 16f, 2.5f);
        assertTrue(uniform(post, "uPoolBubbleCount")[0] >= 1f, "bubbles");
        assertUniform(post, "uPoolPitUnder", 1f);
        assertTrue(uniform(post, "uPoolPitTime")[0] > 0f && uniform(post, "uPoolT")[0] > 0f);
        String g = PatchShaderTest.sample("gbuffer.glsl");
        GlProgram gbuffer = program("gbuffer", PatchShaderTest.companion(g, true), g, "x.frag");
        gbuffer.use();
        assertUniform(gbuffer, "uPoolFloraTex", 56f);
        assertUniform(gbuffer, "uPoolFlora", 1f, 0.4881f, 0f, 1f); // autumn

        GlProgram screen = program("screen", Example.POST_VERT, Example.POST_FRAG, "post.frag");
        GL20.glUseProgram(screen.id()); // bound by the renderer itself
        Gl.screenTriangle();
        GL20.glUseProgram(0);
        // The values arrive even though use() was never called: the screen-triangle draw uploads
        // them.
        assertUniform(screen, "uPP[31]", 1f);
        assertUniform(screen, "uPoolMap", WaterMap.pubX - 512f, WaterMap.pubY - 1024f, 160f, 0.5f);
        assertUniform(screen, "uPoolPitUnder", 1f);
        // Camera restored for the other tests.
        Example.camera(f, 100.5f, 100.5f, 0f);
    }

    /** Fills the frame's colour with a gradient, runs the pack's frame, ends the frame (FrameEnd) and counts the pixels it changed. */
    static int changedByFrameEnd(IrisFrame pack) {
        int w = Example.W, h = Example.H;
        ByteBuffer before = BufferUtils.createByteBuffer(w * h * 4), after = BufferUtils.createByteBuffer(w * h * 4);
        // Red is the column and green the row, both wrapping past 255, so most pixels differ from
        // their neighbours.
        for (int i = 0; i < w * h; i++) before.put((byte) (i % w)).put((byte) (i / w)).put((byte) 90).put((byte) 255);
        before.flip();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, WorldRenderer.targets.colour);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, before);
        GL11.glFinish(); // Mesa's backlog is not the pack's frame
        if (pack != null) pack.values();
        WorldRenderer.finish();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, WorldRenderer.targets.colour);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, after);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        int n = 0;
        // Compares all four RGBA bytes of a pixel as one int.
        for (int i = 0; i < w * h * 4; i += 4) if (before.getInt(i) != after.getInt(i)) n++;
        return n;
    }

    /** J24: the pack's uniforms tell it the eye is under water; a pack with exitWater draws the lens drops itself. */
    @Test
    void packGetsUnderwaterValuesAndDrawsItsOwnDrops() throws Exception {
        IrisUniforms uniforms = new IrisUniforms();
        player.setVariable("PoolPitBlock", true);
        player.setVariable("PoolPitUnder", 1f);
        player.shouldBeFalling();
        uniforms.update();
        assertArrayEquals(new float[] {1f}, uniforms.values.get("isEyeInWater"));
        assertArrayEquals(new float[] {1f}, uniforms.values.get("inSwimmingAnimation"));
        player.setVariable("PoolPitUnder", 0f); // surfacing: drops run down the lens for 5 s
        player.shouldBeFalling();
        uniforms.update();
        assertArrayEquals(new float[] {0f}, uniforms.values.get("isEyeInWater"));

        int all = Example.W * Example.H;
        IrisFrame own = new IrisFrame();
        own.values.put("exitWater", new float[] {1f});
        // Under 1% of pixels changed: the mod leaves the drops to the pack.
        assertTrue(changedByFrameEnd(own) < all / 100, "the pack draws the drops");
        Thread.sleep(510); // a pack not seen for 500 ms no longer does
        // Over 2.5% changed: without a recent pack frame the mod draws the drops itself.
        assertTrue(changedByFrameEnd(null) > all / 40, "drops after 500 ms");
        assertTrue(changedByFrameEnd(new IrisFrame()) > all / 40, "drops under a pack without its own");
    }

    /** J24 (IrisWater): the end of a frame records whether the pack drew it; the pack frame's matrices and depth. */
    @Test
    void irisWaterKeepsThePackFrameItsMatricesAndDepth() throws Exception {
        WorldRenderer.irisDrawn = true;
        WorldRenderer.finish();
        assertTrue(IrisWater.irisFrame);
        WorldRenderer.irisDrawn = false;
        WorldRenderer.finish();
        assertFalse(IrisWater.irisFrame);

        FrameContext pack = new FrameContext().camera(new Matrix4f().perspective(1f, 1.5f, 0.1f, 100f).lookAt(0, 4, 6, 0, 0, 0, 0, 1, 0));
        // The matrix handed back must be the plain one, not the jittered one.
        pack.viewProjection.translateLocal(0.001f, 0f, 0f); // the pack's jitter
        Matrix4f vp = new Matrix4f(), inv = new Matrix4f();
        int[] depth = {0};
        assertTrue(IrisWater.irisMatrices(pack, vp, inv, depth));
        assertEquals(pack.plainViewProjection, vp);
        assertEquals(pack.invViewProjection, inv);
        assertEquals(WorldRenderer.targets.depth, depth[0]);
        Targets targets = WorldRenderer.targets;
        // Targets are put back even if an assert fails, since later tests draw into them.
        try {
            WorldRenderer.targets = new Targets(); // no depth texture
            assertFalse(IrisWater.irisMatrices(pack, vp, inv, depth));
            WorldRenderer.targets = null;
            assertFalse(IrisWater.irisMatrices(pack, vp, inv, depth));
        } finally {
            WorldRenderer.targets = targets;
        }
        // A null frame, and a frame without an inverse matrix, are both refused.
        assertFalse(IrisWater.irisMatrices(null, vp, inv, depth));
        pack.invViewProjection = null;
        assertFalse(IrisWater.irisMatrices(pack, vp, inv, depth));

        // field() reaches private static fields by reflection; an unknown name throws rather than
        // returning null.
        assertEquals(GlProgram.lastError(), IrisWater.field(GlProgram.class, "lastError").get(null)); // private static
        assertThrows(NoSuchFieldException.class, () -> IrisWater.field(FrameContext.class, "nothing"));
    }

    /** J25: fish, skin and hair draws are marked and uploaded; wet lines and drips follow a character out of the water. */
    @Test
    void drawsAreMarkedAndUploadedAndWetLinesFollowCharactersOut() throws Exception {
        at(swimmer, 104.5f, 100.5f, -0.5f);
        IsoZombie diver = Example.place(new IsoZombie(), 96.5f, 100.5f, -0.5f);
        diver.setVariable("PoolPitPitch", 30f); // lying in the water: soaked
        // One tick with no wait, so the wet lines include the diver.
        ticks(1, 0);
        Frame frame = Example.camera(f, 100.5f, 100.5f, 0f);
        ModelDraws draws = Models.snapshot(frame); // FishDraw hands the fish in, FishItem brackets each
        int fish = draws.count;
        assertTrue(fish > 0);
        int skin = ModelCapture.capture(draws, frame, swimmer);
        int hair = draws.add(swimmer, new ModelInstance(new Model("Hair_Long")), null, new Matrix4f().translate(3f, 0f, 1f));
        ModelPass.prepare(new ModelPass(draws));
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Wet.UNIT);
        int buffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER_DATA_STORE_BINDING);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // Four floats per draw, for draws 0 to hair.
        FloatBuffer up = BufferUtils.createFloatBuffer(4 * (hair + 1));
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
        GL15.glGetBufferSubData(GL31.GL_TEXTURE_BUFFER, 0, up);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
        for (int i = 0; i <= hair; i++) {
            // Kind 3 marks fish, which come first, 1 the swimmer's skin and 2 the hair. Only fish
            // carry a bend.
            float kind = i < fish ? 3f : i == skin ? 1f : 2f;
            Float bend = i < fish ? Fish.bendOf(((IsoWorldInventoryObject) draws.owners[i]).getItem()) : Float.valueOf(0f);
            // Each draw has ModelDraws.VALUES floats; its values 12 and 13 must be copied into the
            // buffer.
            int k = i * ModelDraws.VALUES;
            assertArrayEquals(new float[] {kind, bend, draws.values[k + 12], draws.values[k + 13]},
                    new float[] {up.get(i * 4), up.get(i * 4 + 1), up.get(i * 4 + 2), up.get(i * 4 + 3)}, "draw " + i);
        }
        String mv = PatchShaderTest.sample("model-vertex.glsl");
        GlProgram model = program("model", mv, PatchShaderTest.companion(mv, false), "x.frag");
        model.sampler("uDraws", 3); // SkinMarksSampler: the marks follow to their own unit
        assertUniform(model, "uPoolDraws", Wet.UNIT);
        model.use();
        assertUniform(model, "uPoolDrawCount", hair + 1);

        float sub = (0.5f - 0.06f) * Wet.STOREY + 0.06f; // 1.1378: water line 0.06 under the lake's level
        assertEquals(sub, row(104.5f)[3], 1e-4f);
        // The diver is soaked: its wet line is at Wet.FULL.
        assertArrayEquals(new float[] {96.5f, 100.5f, -0.5f, Wet.FULL}, Arrays.copyOf(row(96.5f), 4));
        assertEquals(1.1f, row(96.5f)[5]);
        at(swimmer, 101.5f, 101.5f, 0f); // out onto the island
        int drips = 0;
        for (int i = 0; i < 7; i++) { // a drip lives until the next tick's particle step at least
            ticks(1, 110);
            int n = IrisWater.field(Particles.class, "count").getInt(null);
            float[] px = (float[]) IrisWater.field(Particles.class, "x").get(null);
            float[] py = (float[]) IrisWater.field(Particles.class, "y").get(null);
            // Counts drips within 0.35 tiles of where the swimmer stepped out.
            for (int j = 0; j < n; j++) if (Math.hypot(px[j] - 101.5f, py[j] - 101.5f) < 0.35) drips++;
        }
        assertTrue(drips > 0, "drips");
        float[] line = row(101.5f);
        // Out of the water, the swimmer's line keeps the height it had in the lake.
        assertArrayEquals(new float[] {101.5f, 101.5f, 0f, sub}, Arrays.copyOf(line, 4), 1e-4f);
        assertTrue(line[4] > 0.6f);
        assertEquals(0.65f, line[5]);
        String mg = PatchShaderTest.sample("model-gbuffer.glsl");
        GlProgram wet = program("wet", PatchShaderTest.companion(mg, true), mg, "x.frag");
        wet.use();
        // Two wet lines: the swimmer and the diver.
        assertUniform(wet, "uPoolWetCount", 2f);
    }

    /** The published wet line of the character at x. */
    static float[] row(float x) {
        // Six floats per character, found by an exact match on x.
        float[] p = Wet.published;
        for (int i = 0; i < p.length; i += 6) if (p[i] == x) return Arrays.copyOfRange(p, i, i + 6);
        throw new AssertionError("no wet line at x " + x);
    }
}

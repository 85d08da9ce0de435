// Example host, not part of the mod: plays the game's and the renderer's part with the stand-ins.
// It opens a hidden GL window with the renderer's frame targets, builds a small world (a pool, a
// lake, ice, a swimmer, a zombie, a car, a corpse, fish), loads the mod through the loader
// stand-in and runs frames in the game's and the renderer's order, then prints what the mod
// computed, one line per job. The tests build their worlds with the same helpers.
package example;

import java.util.Locale;

import me.zed_0xff.zombie_buddy.Loader;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.core.Frame;
import viewpoint.input.Eye;
import viewpoint.models.CorpseCapture;
import viewpoint.models.ModelCapture;
import viewpoint.models.VehicleCapture;
import viewpoint.models.Models;
import viewpoint.platform.Gl;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import viewpoint.render.ModelDraws;
import viewpoint.render.IrisUniforms;
import viewpoint.render.ModelPass;
import viewpoint.render.Targets;
import viewpoint.render.WorldRenderer;
import viewpoint.world.FloorDecals;

import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.RagdollController;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;
import zombie.world.moddata.GlobalModData;

public final class Example {
    public static final int W = 320, H = 180;
    public static final float STOREY = 2.4494896f;

    /** The renderer's post pass as the renderer would read it (markers of the mod's patch). */
    public static final String POST_VERT = """
            #version 330 core
            out vec2 vUv;
            void main() {
              vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
              vUv = p;
              gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }
            """;

    public static long window;

    private Example() {}

    /** Loads the mod as the game does: every @Patch class woven, then Main.main. */
    public static void load() {
        Loader.load("sylevex");
    }

    /**
     * A hidden GLFW window with an OpenGL 3.3 core context, and the renderer's frame targets:
     * {@code WorldRenderer.targets} and {@code WorldRenderer.frame}.
     */
    public static FrameContext window() {
        if (window == 0) {
            if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit");
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            window = GLFW.glfwCreateWindow(W, H, "sylevex", 0, 0);
            if (window == 0) throw new IllegalStateException("glfwCreateWindow");
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();
            WorldRenderer.targets = Targets.allocate(W, H);
        }
        FrameContext f = new FrameContext();
        f.outputDrawFbo = WorldRenderer.targets.fbo;
        f.viewport = new int[] {0, 0, W, H};
        WorldRenderer.frame = f;
        return f;
    }

    /** Puts the frame's camera at the world position (x, y, level z), looking down at it from behind. */
    public static Frame camera(FrameContext f, float x, float y, float z) {
        Frame view = new Frame();
        view.camX = x;
        view.camY = y;
        view.camZ = z;
        f.eyeX = 0f;
        f.eyeY = 4f;
        f.eyeZ = 6f;
        view.eyeX = f.eyeX;
        view.eyeY = f.eyeY;
        view.eyeZ = f.eyeZ;
        f.camera(new Matrix4f().perspective((float) Math.toRadians(60), (float) W / H, 0.1f, 300f)
                .lookAt(f.eyeX, f.eyeY, f.eyeZ, 0f, 0f, 0f, 0f, 1f, 0f));
        f.scene.originX = -x;
        f.scene.originZ = -y;
        f.scene.originY = z * STOREY;
        return view;
    }

    // ---- the world ----

    /** The sprite of that name, made once and known to the sprite manager. */
    public static IsoSprite sprite(String name) {
        return IsoSpriteManager.instance.namedMap.computeIfAbsent(name, IsoSprite::new);
    }

    /** A square with a solid ground floor ({@code blends_natural_01_5}). */
    public static IsoGridSquare ground(int x, int y, int z) {
        IsoSprite s = sprite("blends_natural_01_5");
        s.solidfloor = true;
        return put(x, y, z, s);
    }

    /** A square of the map's own raw water ({@code blends_natural_02_0}, flag water). */
    public static IsoGridSquare rawWater(int x, int y, int z) {
        IsoSprite s = sprite("blends_natural_02_0");
        s.getProperties().set(IsoFlagType.water);
        return put(x, y, z, s);
    }

    /** A pool water square: the mod's pool sprite on level z, its bed a level lower. */
    public static IsoGridSquare pool(int x, int y, int z) {
        return put(x, y, z, sprite("poolpit_water_01_0"));
    }

    /** A lake object on the square, with its corner depths NW, NE, SE, SW ({@code ppl}). */
    public static IsoObject lake(int x, int y, int z, double nw, double ne, double se, double sw) {
        IsoGridSquare sq = IsoWorld.instance.getCell().getGridSquare(x, y, z);
        if (sq == null) sq = IsoWorld.instance.getCell().createGridSquare(x, y, z);
        IsoObject o = new IsoObject(sprite("poolpit_water_01_1"));
        sq.addObject(o);
        o.getModData().rawset("ppl", table(1, nw, 2, ne, 3, se, 4, sw));
        return o;
    }

    static IsoGridSquare put(int x, int y, int z, IsoSprite s) {
        IsoGridSquare sq = IsoWorld.instance.getCell().createGridSquare(x, y, z);
        sq.addObject(new IsoObject(s));
        return sq;
    }

    /** A Lua table from key, value pairs; numbers become Doubles as in Lua. */
    public static KahluaTable table(Object... kv) {
        KahluaTable t = LuaManager.platform.newTable();
        for (int i = 0; i < kv.length; i += 2) {
            Object k = kv[i] instanceof Number n ? (Object) n.doubleValue() : kv[i];
            Object v = kv[i + 1] instanceof Number n ? (Object) n.doubleValue() : kv[i + 1];
            t.rawset(k, v);
        }
        return t;
    }

    /** The local player at (x, y, z), in the cell and in {@code IsoPlayer.players[0]}. */
    public static IsoPlayer player(float x, float y, float z) {
        IsoPlayer p = new IsoPlayer();
        place(p, x, y, z);
        IsoPlayer.setInstance(p);
        IsoPlayer.players[0] = p;
        return p;
    }

    public static <T extends IsoMovingObject> T place(T o, float x, float y, float z) {
        o.setX(x);
        o.setY(y);
        o.setZ(z);
        IsoWorld.instance.getCell().addObject(o);
        return o;
    }

    /** The example's world; its parts, for the report. */
    public static final class World {
        public IsoPlayer player;
        public IsoZombie zombie;
        public BaseVehicle car;
        public IsoDeadBody corpse;
        public KahluaTable test, worldTable, ice;
    }

    /**
     * Ground from 20 to 79, a raw lake at 40..59 that the Lua half has made a lake on its western
     * half (corners 1.2 deep), a pool at 24..27 (ice on it, thickness 0.3), the swimmer in the lake,
     * a swimming zombie, a car and a fresh corpse in the water, and the fish tables.
     */
    public static World world() {
        IsoCell cell = IsoWorld.instance.getCell();
        for (int x = 20; x < 80; x++) {
            for (int y = 20; y < 80; y++) {
                if (x >= 40 && x < 60 && y >= 40 && y < 60) rawWater(x, y, 0);
                else if (x >= 24 && x < 28 && y >= 24 && y < 28) pool(x, y, 0);
                else ground(x, y, 0);
            }
        }
        for (int x = 40; x < 50; x++) for (int y = 40; y < 60; y++) lake(x, y, 0, 1.2, 1.2, 1.2, 1.2);

        World w = new World();
        w.test = table("cam", table());
        w.worldTable = table("version", 1, "pits", table(1, table("squares",
                table(1, table("x", 25, "y", 25), 2, table("x", 26, "y", 26)))));
        w.ice = table("t", 0.3, "holes", table(), "breaks", table());
        GlobalModData.instance.add("PoolPitTest", w.test);
        GlobalModData.instance.add("PoolPitWorld", w.worldTable);
        GlobalModData.instance.add("PoolPitIce", w.ice);
        LuaManager.env.rawset("Fishing", table(
                "fishes", table(
                        1, table("itemType", "Base.Bass", "isRiver", false, "isLake", true, "isPredator", true,
                                "minLength", 20, "maxLength", 60, "maxWeight", 15,
                                "lure", table("Base.Worm", 10, "Base.Cricket", 5),
                                "fishesSizeData", table(1, table("length", 40, "weight", 2, "size", "medium"))),
                        2, table("itemType", "Base.BaitFish", "isRiver", false, "isLake", true, "isPredator", false,
                                "minLength", 5, "maxLength", 12, "maxWeight", 0.2, "lure", table(),
                                "fishesSizeData", table(1, table("length", 8, "weight", 0.1, "size", "small")))),
                "RiverZones", table(), "NoFishZones", table()));

        w.player = player(45.5f, 50.5f, -0.4f);
        w.player.setVariable("PoolPitNoFall", true);
        w.player.setVariable("PoolPitSwimming", true);
        w.player.setVariable("PoolPitBlock", true);
        w.player.setVariable("PoolPitInWater", true);
        w.player.setVariable("PoolPitUnder", 0f);
        w.player.getBodyDamage().setNumPartsBleeding(1);

        w.zombie = place(new IsoZombie(), 47.5f, 52.5f, -0.06f);
        w.zombie.getModData().rawset("ppSwim", Boolean.TRUE);
        w.car = place(new BaseVehicle(1), 43.5f, 45.5f, 0f);
        w.car.setScript(new VehicleScript("Base.CarNormal"));
        w.corpse = new IsoDeadBody();
        w.corpse.setX(46.2f);
        w.corpse.setY(48.2f);
        w.corpse.setZ(0f);
        cell.getGridSquare(46, 48, 0).addCorpse(w.corpse, false);
        return w;
    }

    // ---- the frames ----

    // (b) what the renderer meshed and read in the last frame
    static final viewpoint.world.Recipe bed = new viewpoint.world.Recipe(), quads = new viewpoint.world.Recipe();
    static final viewpoint.world.ChunkWalk walk = new viewpoint.world.ChunkWalk();
    static final byte[] blocks = new byte[2];
    static float[] shell;

    static GlProgram post;

    /**
     * One frame in the game's and the renderer's order: the characters' methods, the world update,
     * the vehicles, then the renderer's programs, captures and draws, and the end of the frame.
     */
    public static void frame(World w, FrameContext f) {
        IsoCell cell = IsoWorld.instance.getCell();
        for (IsoMovingObject o : cell.getObjectList().toArray(new IsoMovingObject[0])) {
            if (!(o instanceof IsoGameCharacter ch)) continue;
            ch.shouldBeFalling();
            ch.getHeightAboveFloor();
            ch.DoFootstepSound(1f);
        }
        w.player.isAiming();
        w.player.pressedAttack();
        w.player.updateHeavyBreathing();
        IsoWorld.instance.update();
        for (BaseVehicle v : cell.getVehicles()) {
            v.updateVelocityMultiplier();
            v.updateBulletStats();
            v.updatePhysics();
        }

        Frame view = camera(f, w.player.getX(), w.player.getY(), w.player.getZ());
        // (a) load, player, world: renderer side
        zombie.iso.LightingJNI.updatePlayer(w.player.playerIndex);
        if (Double.valueOf(30).equals(w.test.rawget("javaBeat"))) {
            // the swimmer fires once: the renderer draws the shot, 45 degrees down along +y
            viewpoint.gunplay.Shot.owner = w.player;
            viewpoint.gunplay.Shot.muzzle = new double[] {w.player.getX(), w.player.getY(), 1.0};
            viewpoint.gunplay.Shot.bullet = new double[] {0, Math.sqrt(0.5), -Math.sqrt(0.5)};
            viewpoint.gunplay.Shot.draw();
        }

        // (b) lakes and terrain: meshing, far terrain
        int px = (int) w.player.getX(), py = (int) w.player.getY();
        viewpoint.world.ChunkBuilds.rebuild(bed, cell.getChunkForGridSquare(px, py, 0), -1,
                new viewpoint.render.FloorArt(-1L), -STOREY, 0, true, false, true);
        quads.ops.clear();
        viewpoint.world.WorldMesher.emit(quads, 0, sprite("poolpit_water_01_0").texture, 0x804, 1f);
        viewpoint.world.WorldMesher.emit(quads, 1, sprite("poolpit_water_01_1").texture, 0x804, 1f);
        walk.lowest = 0;
        walk.run();
        viewpoint.far.FarTiles.define("blends_natural_02_0", 0x3a6e8c);
        viewpoint.far.FarWorld.cell(0, 0);
        float[] floor = new float[14];
        java.util.Arrays.fill(floor, 1f);
        shell = viewpoint.far.FarTiles.ground(new Object[] {new viewpoint.far.FarTiles.Ground((byte) 4, floor)});
        blocks[0] = viewpoint.camera.CameraCapture.blocks(view, cell.getGridSquare(px, py, 0));
        blocks[1] = viewpoint.camera.CameraCapture.blocks(view, cell.getGridSquare(30, 30, 0));

        // (d) ice and the water surface: renderer side

        // the frame's model pass: fish items first (f), then vehicles, characters and the corpse (e)
        ModelDraws draws = Models.snapshot(view);
        // (e) bodies and vehicles: captures, eye
        {
            if (cell.getZombieList().stream().noneMatch(IsoGameCharacter::isRagdoll)) {
                IsoZombie fallen = place(new IsoZombie(), 44.5f, 53.5f, -0.5f);
                fallen.setRagdollController(new RagdollController(fallen));
            }
            for (BaseVehicle v : cell.getVehicles()) VehicleCapture.capture(draws, view, v);
            for (IsoZombie z : cell.getZombieList()) {
                if (!z.isRagdoll()) continue;
                z.getRagdollController().setPelvisPosition(z.getX(), z.getY(), z.getZ());
                z.getRagdollController().update();
            }
            for (IsoMovingObject o : cell.getObjectList()) if (o instanceof IsoGameCharacter ch) ModelCapture.capture(draws, view, ch);
            FloorDecals.card(w.corpse);
            CorpseCapture.draw(draws, w.corpse, view);
            Eye.put(w.player, view);
        }

        // (f) life: fish draws, items (the model pass above)

        // (c) shaders and uploads
        if (post == null) {
            Shaders.put("shaders/screen.vert", POST_VERT);
            Shaders.put("shaders/post.frag", POST_FRAG);
            post = GlProgram.create("post", "shaders/screen.vert", "shaders/post.frag");
        }
        ModelPass.prepare(new ModelPass(draws)); // the draws marked and uploaded
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, f.outputDrawFbo);
        GL11.glViewport(0, 0, W, H);
        if (post.id() != 0) {
            post.use();
            Gl.screenTriangle();
        }
        WorldRenderer.finish();
        show(f);
    }

    /** Shows the frame in the window. */
    static void show(FrameContext f) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, f.outputDrawFbo);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, W, H, 0, 0, W, H, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    /** The renderer's post pass as it reads it: the mod's patch finds its markers here. */
    public static final String POST_FRAG = """
            #version 330 core
            in vec2 vUv;
            out vec4 fragColor;
            uniform sampler2D uColor;
            uniform sampler2D uAlbedo;
            uniform sampler2D uDepth;
            uniform sampler2D uVolume;
            uniform mat4 uInvViewProjection;
            uniform vec3 uEye;
            uniform vec3 uFogColor;
            uniform float uBloomStrength;
            uniform float uExposure;

            vec3 scenePos(vec2 uv, float depth) {
              vec4 p = uInvViewProjection * vec4(vec3(uv, depth) * 2.0 - 1.0, 1.0);
              return p.xyz / p.w;
            }
            float ign(vec2 p) { return fract(52.9829189 * fract(dot(p, vec2(0.06711056, 0.00583715)))); }
            vec3 shoulder(vec3 c) { return c / (1.0 + c); }

            void main() {
              vec3 color = texture(uColor, vUv).rgb;
              float depth = texture(uDepth, vUv).r;
              vec3 pos = scenePos(vUv, depth);
              vec4 volume = texture(uVolume, vUv);
              color = color * volume.a + volume.rgb;
              if (uBloomStrength > 0.0 && depth < 1.0) color += max(color - 1.0, 0.0) * uBloomStrength;
              color = shoulder(color * uExposure);
              fragColor = vec4(color, 1.0);
            }
            """;

    public static void main(String[] args) throws Exception {
        load();
        FrameContext f = window();
        World w = world();
        IsoWorld.instance.loadedTileDefinitions();
        for (int i = 0; i < 120; i++) {
            frame(w, f);
            Thread.sleep(16);
        }
        report(w);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    static void line(String job, String what, Object... args) {
        System.out.println(String.format(Locale.ROOT, "%-4s %s", job, String.format(Locale.ROOT, what, args)));
    }

    /** One line per job: what the mod's code computed in the frames. */
    static void report(World w) {
        // (a) load, player, world
        long frames = IsoWorld.instance.updates;
        line("J1", "Main ran at load (line above), %d @Patch hooks", java.util.Arrays.stream(sylevex.Patches.class
                .getDeclaredClasses()).filter(c -> c.isAnnotationPresent(me.zed_0xff.zombie_buddy.Patch.class)).count());
        IsoSprite pool = sprite("poolpit_water_01_0"), lake = sprite("poolpit_water_01_1");
        zombie.core.textures.Texture blend = zombie.core.textures.Texture.load("blends_natural_02_0");
        IsoWorld.instance.loadedTileDefinitions();
        w.player.shouldBeFalling();
        int remeshed = 0;
        for (zombie.iso.IsoChunk c : IsoWorld.instance.getCell().getChunkMap(0).getChunks()) {
            if (!c.invalidatedAll.isEmpty()) remeshed++;
        }
        line("J2", "water sprites: own copy of %s %s/%s, solid floor %s/%s; second world: %d chunks remeshed",
                blend.getName(), pool.texture != blend, lake.texture != blend, pool.solidfloor, lake.solidfloor, remeshed);
        line("J3", "javaBeat %s, swimmer falls: %s", w.test.rawget("javaBeat"), w.player.shouldBeFalling());
        line("J4", "cam %s", w.test.rawget("cam"));
        int steps = 0;
        for (Object[] c : zombie.audio.BaseSoundEmitter.calls) {
            if (c[0] == w.player.getEmitter() && "Footstep".equals(c[2])) steps++;
        }
        line("J5", "height above floor %.3f, swimmer footsteps %d in %d frames", w.player.getHeightAboveFloor(), steps, frames);
        boolean wet = sylevex.SyleVex.inWater(w.player);
        IsoPlayer.setInstance(null);
        IsoWorld.instance.update();
        IsoPlayer.setInstance(w.player);
        line("J6", "world tick without a player: swimmer in water %s -> %s", wet, sylevex.SyleVex.inWater(w.player));
        java.util.List<Object[]> sets = zombie.iso.LightingJNI.playerSets;
        line("J7", "swimmer at z %.2f seen by the lighting at z %.1f, stock update skipped (%d sets in %d frames)",
                w.player.getZ(), (Float) sets.get(sets.size() - 1)[2], sets.size(), frames);
        Object failed = viewpoint.world.ChunkBuilds.rebuild(new viewpoint.world.Recipe(), null, 0,
                new viewpoint.render.FloorArt(0L), 0f, 0, true, false, true);
        line("J14", "a chunk build failing on a null chunk swallowed: %s (logged above)", failed == null);
        { // J8-J13: what the renderer and the game got
            org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + 58);
            java.nio.FloatBuffer blood = org.lwjgl.BufferUtils.createFloatBuffer(128 * 128 * 4);
            if (GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D) != 0)
                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, blood);
            org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
            int bloody = 0;
            for (int i = 0; i < 128 * 128; i++) if (blood.get(i * 4) > 0f) bloody++;
            line("J8", "blood of the bleeding swimmer in %d cells of the texture on unit 58", bloody);
            IsoCell cell = IsoWorld.instance.getCell();
            zombie.iso.IsoChunk chunk = cell.getChunkForGridSquare((int) w.zombie.getX(), (int) w.zombie.getY(), 0);
            int splats = chunk.bloodSplats.size();
            w.zombie.splatBloodFloor();
            line("J9", "flat splat under the swimming zombie %s", chunk.bloodSplats.size() > splats ? "kept" : "skipped");
            line("J10", "fire in the lake %s, on the shore %s; snow on the lake bed %s",
                    zombie.iso.objects.IsoFire.CanAddFire(cell.getGridSquare(45, 50, 0), true),
                    zombie.iso.objects.IsoFire.CanAddFire(cell.getGridSquare(30, 30, 0), true),
                    viewpoint.world.FloorDecals.snow(cell.createGridSquare(45, 50, -1)));
            line("J11", "current on the swimmer (%.3f, %.3f): a still lake", w.player.getVariableFloat("PoolPitFlowX", 0f),
                    w.player.getVariableFloat("PoolPitFlowY", 0f));
            int strokes = 0, shots = 0;
            for (Object[] c : zombie.audio.BaseSoundEmitter.calls) {
                if ("PoolPitStroke".equals(c[2])) strokes++;
                if ("PoolPitBulletWater".equals(c[2])) shots++;
            }
            line("J12", "stroke splashes heard %d (the example's swimmer has no skeleton)", strokes);
            line("J13", "shot into the lake: %d splash sound(s)", shots);
        }

        // (b) lakes and terrain
        Object q = w.test.rawget("lakeQ");
        line("J15", "lakeQ %d recipes", q instanceof KahluaTable t ? t.len() : 0);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + 59);
        line("J16", "water map %dx%d, format 0x%x on unit 59",
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT),
                GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        line("J17", "water quads: pool 0x%x at %.8f, lake 0x%x at %.8f", quads.ops.get(0).flags,
                quads.ops.get(0).height, quads.ops.get(1).flags, quads.ops.get(1).height);
        line("J18", "bed under the player: %d floor ops, %d sloped", bed.ops.size(),
                bed.ops.stream().filter(o -> o.raw.length > 84).count());
        line("J19", "far pit colour %d, walk from level %d, water shell floor[10] %.1f",
                viewpoint.far.FarWorld.cell(0, 0).top[25 * 256 + 25], walk.lowest, shell[10]);
        line("J20", "camera blocks: lake %d, ground %d", blocks[0], blocks[1]);

        // (c) shaders and uploads
        line("J21", "post program %d", post == null ? 0 : post.id());
        line("J22", "post linked with the full patch (noise texture): %s", post != null && post.has("uPoolNoise"));
        float[] map = new float[4];
        if (post != null && post.id() != 0) GL20.glGetUniformfv(post.id(), GL20.glGetUniformLocation(post.id(), "uPoolMap"), map);
        line("J23", "post uPoolMap (%.0f, %.0f, %.0f, %.2f)", map[0], map[1], map[2], map[3]);
        IrisUniforms iris = new IrisUniforms();
        iris.update();
        line("J24", "pack isEyeInWater %s", java.util.Arrays.toString(iris.values.get("isEyeInWater")));
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + 62);
        int marks = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER_DATA_STORE_BINDING);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        StringBuilder kinds = new StringBuilder(marks == 0 ? "none" : "");
        if (marks != 0) {
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, marks);
            float[] up = new float[GL15.glGetBufferParameteri(GL31.GL_TEXTURE_BUFFER, GL15.GL_BUFFER_SIZE) / 4];
            GL15.glGetBufferSubData(GL31.GL_TEXTURE_BUFFER, 0, up);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
            for (int i = 0; i < up.length; i += 4) kinds.append((int) up[i]);
        }
        line("J25", "draw marks uploaded %s (3 fish, 1 skin, 2 hair)", kinds);

        // (d) ice and the water surface
        IsoGridSquare iced = IsoWorld.instance.getCell().getGridSquare(25, 25, 0);
        line("J26", "pool (25,25) under ice %s: path bits 0x%x, native 0x%x; %d squares sent to the pathfinder",
                w.ice.rawget("t"), zombie.pathfind.SquareUpdateTask.getBits(iced),
                zombie.pathfind.nativeCode.SquareUpdateTask.getBits(iced), zombie.pathfind.PolygonalMap2.instance.changes);
        float[] u = new float[4];
        int[] n = new int[2];
        if (post != null && post.id() != 0) {
            post.use();
            org.lwjgl.opengl.GL20.glGetUniformfv(post.id(), org.lwjgl.opengl.GL20.glGetUniformLocation(post.id(), "uPoolBreakMap"), u);
            n[0] = org.lwjgl.opengl.GL20.glGetUniformi(post.id(), org.lwjgl.opengl.GL20.glGetUniformLocation(post.id(), "uPoolDropCount"));
            n[1] = org.lwjgl.opengl.GL20.glGetUniformi(post.id(), org.lwjgl.opengl.GL20.glGetUniformLocation(post.id(), "uPoolBubbleCount"));
        }
        Object bq = w.test.rawget("iceBreakQ");
        line("J27", "iceBreakQ %d, break map width %.0f (-1 = no breaks), swimmer's holes %.0f",
                bq instanceof KahluaTable t ? t.len() : 0, u[2], w.player.getVariableFloat("PoolPitIceHoleN", 0f));
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + 61);
        int ripples = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        org.lwjgl.opengl.GL13.glActiveTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0);
        long splashes = zombie.audio.BaseSoundEmitter.calls.stream()
                .filter(c -> "playSound".equals(c[1]) && String.valueOf(c[2]).startsWith("PoolPitSplash")).count();
        line("J28", "ripple texture %d on unit 61, %d drops, %d bubbles, %d splash sounds", ripples, n[0], n[1], splashes);

        // (e) bodies and vehicles
        {
            Frame view = camera(WorldRenderer.frame, w.player.getX(), w.player.getY(), w.player.getZ());
            ModelDraws draws = new ModelDraws();
            int car = VehicleCapture.capture(draws, view, w.car);
            line("J29", "car %s, hull %.3f, model lowered %.3f", w.car.getModData().rawget("ppCar"),
                    w.car.getModData().rawget("ppY"),
                    (w.car.getZ() - view.camZ) * STOREY - draws.values[car * ModelDraws.VALUES + 13]);
            line("J30", "corpse at %.3f, card at %.4f", w.corpse.getZ(), FloorDecals.card(w.corpse)[16]);
            line("J31", "zombie at %.3f, pitch %.0f, swimming %s", w.zombie.getZ(),
                    w.zombie.getVariableFloat("PoolPitPitch", 0f), w.zombie.getVariableBoolean("PoolPitZSwim"));
            IsoZombie fallen = IsoWorld.instance.getCell().getZombieList().stream().filter(IsoGameCharacter::isRagdoll)
                    .findFirst().orElseThrow();
            int ragdoll = ModelCapture.capture(draws, view, fallen);
            line("J32", "ragdoll lifted to %.3f, model lowered %.3f", fallen.getZ(),
                    (fallen.getZ() - view.camZ) * STOREY - draws.values[ragdoll * ModelDraws.VALUES + 13]);
            int swimmer = ModelCapture.capture(draws, view, w.player);
            Eye.put(w.player, view);
            line("J33", "swimmer model lowered %.3f, eye %.3f above the feet", -draws.values[swimmer * ModelDraws.VALUES + 13],
                    view.eyeY);
        }
        // (f) life and overlays
        java.util.function.BiFunction<String, String, Object> peek = (cls, name) -> {
            try {
                java.lang.reflect.Field f = Class.forName("sylevex." + cls).getDeclaredField(name);
                f.setAccessible(true);
                return f.get(null);
            } catch (ReflectiveOperationException e) {
                return e;
            }
        };
        line("J34", "%d fish drawn, fishQ %s", viewpoint.models.Models.snapshot(camera(WorldRenderer.frame,
                w.player.getX(), w.player.getY(), w.player.getZ())).count, w.test.rawget("fishQ"));
        line("J35", "plants presence %s autumn %s flowers %s", peek.apply("Flora", "presence"),
                peek.apply("Flora", "autumn"), peek.apply("Flora", "flowers"));
        line("J36", "insects %d", ((float[]) peek.apply("Insects", "published")).length / 10);
        line("J37", "splash particles %d", ((float[]) peek.apply("Particles", "published")).length / 9);
        line("J38", "ice shards %d", ((float[]) peek.apply("IceShards", "published")).length / 12);
        line("J39", "lens wet %.2f", sylevex.SyleVex.lensWet());
    }
}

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
import org.lwjgl.opengl.GL30;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.core.Frame;
import viewpoint.platform.Gl;
import viewpoint.platform.GlProgram;
import viewpoint.platform.Shaders;
import viewpoint.render.FrameContext;
import viewpoint.render.Targets;
import viewpoint.render.WorldRenderer;

import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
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

        w.zombie = place(new IsoZombie(), 47.5f, 52.5f, 0f);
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

        // (b) lakes and terrain: meshing, far terrain

        // (d) ice and the water surface: renderer side

        // (e) bodies and vehicles: captures, eye

        // (f) life: fish draws, items
        viewpoint.models.Models.snapshot(view);

        // (c) shaders and uploads
        if (post == null) {
            Shaders.put("shaders/screen.vert", POST_VERT);
            Shaders.put("shaders/post.frag", POST_FRAG);
            post = GlProgram.create("post", "shaders/screen.vert", "shaders/post.frag");
        }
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
        for (int i = 0; i < 60; i++) {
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
        line("J3", "javaBeat %s, swimmer falls: %s", w.test.rawget("javaBeat"), w.player.shouldBeFalling());
        line("J4", "cam %s", w.test.rawget("cam"));
        line("J5", "height above floor %.3f", w.player.getHeightAboveFloor());

        // (b) lakes and terrain
        Object q = w.test.rawget("lakeQ");
        line("J15", "lakeQ %d recipes", q instanceof KahluaTable t ? t.len() : 0);

        // (c) shaders and uploads
        line("J21", "post program %d", post == null ? 0 : post.id());

        // (d) ice and the water surface

        // (e) bodies and vehicles
        line("J29", "car %s at %.3f", w.car.getModData().rawget("ppCar"), w.car.getZ());
        line("J30", "corpse at %.3f", w.corpse.getZ());
        // (f) life and overlays
        java.util.function.BiFunction<String, String, Object> peek = (c, n) -> {
            try {
                java.lang.reflect.Field f = Class.forName("sylevex." + c).getDeclaredField(n);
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

package sylevex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import viewpoint.platform.GlProgram;
import viewpoint.platform.ShaderPacks;
import zombie.characters.IsoPlayer;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.network.GameClient;
import zombie.util.list.PZArrayList;

/**
 * Hooks called from Viewpoint's code: pool and lake water in the 3D view,
 * the camera, the shader link fallback and diagnostics.
 */
public class SyleVex
{
    static final Set<String> seen = ConcurrentHashMap.newKeySet();
    static long lastSync;
    static double lastVersion = Double.NaN;
    static long javaBeat;

    // =========================================================================
    // Blood on the water, camera through the water
    // =========================================================================

    static Field bloodBySquare;

    static volatile boolean bloodFilterBroken;


    /**
     * Drops the floor blood that Viewpoint gathered for this chunk level
     * wherever the square is water. Turns itself off after the first failure.
     */
    public static void filterBlood(Object chunk, int chunkZ)
    {
        // Once a failure sets this flag, the filter stays off for the rest of the run; nothing
        // ever resets it.
        if (bloodFilterBroken || !(chunk instanceof IsoChunk casted)) return;

        try
        {
            if (bloodBySquare == null)
            {
                // The field is cached only after setAccessible succeeds, so a failed lookup is
                // retried on no later call, because the catch turns the filter off instead.
                Field field = Class.forName("viewpoint.world.FloorGather").getDeclaredField("bloodBySquare");
                field.setAccessible(true);
                bloodBySquare = field;
            }

            List<?> squares = (List<?>) bloodBySquare.get(null);

            // Only the first 64 entries are read, one per square of the 8x8 chunk; a shorter list
            // is read only up to its size.
            for (int index = 0; index < 64 && index < squares.size(); index++)
            {
                List<?> stains = (List<?>) squares.get(index);
                if (stains.isEmpty()) continue;

                // The index is row-major: x is index % 8 and y is index / 8, taken at the square
                // centre. For example, chunk wx=3, wy=3 and index 10 give 26.5, 25.5.
                float sx = casted.wx * 8 + (index % 8) + 0.5f;
                float sy = casted.wy * 8 + (index / 8) + 0.5f;

                if (waterSquare(sx, sy, chunkZ))
                {
                    // This clears Viewpoint's own list in place, so the stains are gone for every
                    // later reader of it.
                    stains.clear(); // water erases the blood
                }
            }
        }
        catch (Throwable oops)
        {
            bloodFilterBroken = true;
            log("filtro de sangue 2D desligado: " + oops);
        }
    }


    static volatile IsoSprite waterSpriteRef;

    /** Whether the square holds the mod's pool water sprite or a lake object. */
    static boolean isPoolWater(IsoGridSquare sq)
    {
        IsoSprite water = waterSpriteRef;
        if (water == null)
        {
            // The lookup is cached only when found; a missing sprite is looked up again on every
            // call.
            water = (IsoSprite) IsoSpriteManager.instance.namedMap.get("poolpit_water_01_0");
            if (water == null) return false;
            waterSpriteRef = water;
        }

        PZArrayList<IsoObject> objects = sq.getObjects();
        for (int i = 0; i < objects.size(); i++)
        {
            IsoObject obj = objects.get(i);
            if (obj == null) continue;
            if (obj.getSprite() == water || Lakes.isLakeObject(obj)) return true;
        }
        return false;
    }

    /**
     * Lets Viewpoint's camera pass through water squares: clears the
     * blocking bit (4) of the result when the square is water.
     */
    public static byte cameraBlocks(Object square, byte result)
    {
        try
        {
            // Only bit 4 is changed; all other bits of the result are returned as they came in.
            if ((result & 4) == 0) return result; // already clear
            if (!(square instanceof IsoGridSquare sq)) return result;
            if (!isPoolWater(sq)) return result;

            once("camera atravessa a agua (CameraCapture.blocks)");
            return (byte) (result & ~4);
        }
        catch (Throwable oops)
        {
            return result; // never breaks the camera
        }
    }

    // =========================================================================
    // Failure handling
    // =========================================================================

    // error message -> count (logged the first time, the 10th and every 500th).
    private static final java.util.Map<String, Integer> buildFails =
            new java.util.concurrent.ConcurrentHashMap<>();


    public static Throwable chunkBuildFailed(IsoChunk chunk, int chunkZ, boolean synchronous, Throwable t)
    {
        // Null and VM errors are returned unchanged; every other throwable is counted and answered
        // with null.
        if (t == null || t instanceof VirtualMachineError)
        {
            return t; // VM errors are passed on
        }
        try
        {
            // The key is the class name plus the message, so the same error with a different
            // message counts apart. merge is atomic on the concurrent map, so concurrent builds do
            // not lose counts.
            int times = buildFails.merge(t.getClass().getName() + ": " + t.getMessage(), 1, Integer::sum);
            // The message is logged at counts 1, 10, 500, 1000 and every further 500.
            if (times == 1 || times == 10 || times % 500 == 0)
            {
                log("Viewpoint: erro montando o nivel " + chunkZ + " do chunk "
                        + (chunk == null ? "?" : chunk.wx + "," + chunk.wy)
                        + (synchronous ? " (na hora)" : "")
                        + "; a vista 3D continua, o nivel fica com a malha antiga (" + times + "x): " + t);
                if (times == 1)
                {
                    t.printStackTrace(System.out); // only the first, with the stack
                    logPlayerState("estado na hora do erro");
                }
            }
        }
        catch (Throwable ignored)
        {
            // logging must never fail the caller
        }
        return null; // swallowed: the level keeps its old mesh
    }

    public static void viewpointCrashed(String reason, Throwable t)
    {
        try
        {
            log("Viewpoint desligou a vista (" + reason + "): " + t);
            logPlayerState("estado na hora");
        }
        catch (Throwable ignored)
        {
            // logging must never fail the caller
        }
    }

    /**
     * Logs the player's position and water state, the chunk and squares
     * under them and the water column, for diagnosing failures.
     */
    static void logPlayerState(String label)
    {
        try
        {
            IsoPlayer player = IsoPlayer.getInstance();
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (player == null || cell == null)
            {
                log(label + ": sem jogador/mapa");
                return;
            }

            float px = player.getX(), py = player.getY(), pz = player.getZ();
            // floor, not a cast, so negative coordinates fall in the right square; -0.5 gives -1,
            // not 0.
            int sq = (int) Math.floor(px), sr = (int) Math.floor(py);

            StringBuilder out = new StringBuilder(label)
                    .append(": ").append(GameClient.client ? "MP" : "SP")
                    .append(String.format(java.util.Locale.ROOT, ", jogador %.2f,%.2f,%.3f", px, py, pz))
                    .append(" naAgua=").append(player.getVariableBoolean("PoolPitInWater"))
                    .append(" nadando=").append(player.getVariableBoolean("PoolPitSwimming"))
                    .append(" mergulho=").append(player.getVariableBoolean("PoolPitDiving"))
                    .append(" sob=").append(player.getVariableFloat("PoolPitUnder", 0f));

            IsoGridSquare at = player.getCurrentSquare();
            out.append(", quadrado ").append(at == null ? "nenhum" : at.getX() + "," + at.getY() + "," + at.getZ());

            // The chunk is looked up at level 0, whatever the player's z.
            IsoChunk onChunk = cell.getChunkForGridSquare(sq, sr, 0);
            if (onChunk != null)
            {
                out.append(", chunk ").append(onChunk.wx).append(',').append(onChunk.wy)
                        .append(" niveis ").append(onChunk.getMinLevel())
                        .append("..").append(onChunk.getMaxLevel());
            }

            out.append(", quadrados aqui:");
            // Three levels are checked, z0, z-1 and z-2, at the player's column.
            for (int lvl = 0; lvl >= -2; lvl--)
            {
                out.append(" z").append(lvl).append(cell.getGridSquare(sq, sr, lvl) != null ? "=sim" : "=nao");
            }

            float[] water = Lakes.column(cell, px, py, pz, new float[3]);
            if (water != null)
            {
                out.append(String.format(java.util.Locale.ROOT, ", agua %.2f fundo %.2f",
                        water[0] - water[2], water[0] - water[1]));
            }

            out.append(", java ").append(javaBeat).append(spritesStale() ? ", sprites velhos" : "");
            log(out.toString());
        }
        catch (Throwable again)
        {
            log(label + ": estado indisponivel (" + again + ")");
        }
    }

    // =========================================================================
    // World loading
    // =========================================================================

    static volatile Texture poolTexture;
    static volatile Texture lakeTexture;

    static IsoSprite fixedPool;
    static IsoSprite fixedLake;
    static boolean spritesTried;


    /** Whether Viewpoint's 3D view is on. */
    public static boolean viewActive()
    {
        try
        {
            if (viewEnabled == null)
            {
                viewEnabled = Class.forName("viewpoint.core.View").getField("enabled");
            }
            return viewEnabled.getBoolean(null);
        }
        catch (Throwable oops)
        {
            return false;
        }
    }


    // -------------------------------------------------------------------------


    static Field viewEnabled;

    /** Pitch angle of Viewpoint's camera, in degrees. */
    public static double cameraPitch()
    {
        try
        {
            if (lookPitch == null)
            {
                lookPitch = Class.forName("viewpoint.input.Look").getField("pitch");
            }
            return Math.toDegrees(lookPitch.getFloat(null));
        }
        catch (Throwable ignored)
        {
            return 0.0;
        }
    }

    static Field lookPitch;


    // -------------------------------------------------------------------------


    // How far the pool and lake water surfaces are lowered in the 3D mesh.
    static volatile float waterDrop = 0.24494897f, lakeDrop = 0.14696938f;


    /** Fixes the pool and lake water sprites and keeps their textures. */
    public static boolean fixSprites()
    {
        // This is set before the lookups, so spritesStale stops reporting "never tried" even when
        // the sprites are missing.
        spritesTried = true;

        fixedPool = (IsoSprite) IsoSpriteManager.instance.namedMap.get("poolpit_water_01_0");
        fixedLake = (IsoSprite) IsoSpriteManager.instance.namedMap.get("poolpit_water_01_1");

        poolTexture = fixWater("poolpit_water_01_0");
        lakeTexture = fixWater("poolpit_water_01_1");

        log("sprites da agua prontos"
                + " (piscina " + (poolTexture != null) + ", lago " + (lakeTexture != null) + ")");
        return true;
    }


    /** Whether the water sprites were never fixed or have been replaced since. */
    static boolean spritesStale()
    {
        IsoSpriteManager manager = IsoSpriteManager.instance;
        if (manager == null) return false;
        // Compared by identity, so a reload that puts new sprite objects under the same names
        // counts as stale.
        return !spritesTried
                || manager.namedMap.get("poolpit_water_01_1") != fixedLake
                || manager.namedMap.get("poolpit_water_01_0") != fixedPool;
    }


    // =========================================================================
    // Tile definitions and new worlds
    // =========================================================================

    /** Tile definitions were (re)loaded: drop the cached sprites and textures. */
    public static void tileDefsLoaded()
    {
        try
        {
            Lakes.lakeSprite = null; // resolve again with the new tiles
            waterSpriteRef = null;
            poolTexture = null;
            lakeTexture = null;
            // Only marks the world; newWorld clears the mark.
            worldDirty = true;
        }
        catch (Throwable oops)
        {
            log("carregamento dos tiles: " + oops);
        }
    }


    static volatile boolean worldDirty;
    static int worlds; // worlds loaded in this run of the game

    /**
     * A world was loaded. From the second world on, the mod's cached state is
     * reset and the already loaded chunks are rebuilt.
     */
    static void newWorld()
    {
        worldDirty = false;
        // The first world of a run resets nothing; only later worlds drop the cached state.
        boolean restart = worlds > 0;

        if (restart)
        {
            Lakes.resetWorld();
            waterSpriteRef = null;
            lastVersion = Double.NaN;
            lastSync = 0L;
            seen.clear();
            forgetUniforms();
        }

        // Sprites are fixed before the remesh below, so the rebuilt chunks see the new textures;
        // worlds is counted only after fixSprites has returned.
        fixSprites();
        worlds++;

        if (restart)
        {
            log("mundo carregado de novo nesta execucao do jogo: agua refeita"
                    + " (" + remeshLoaded() + " chunks remontados)");
        }
    }


    /** Invalidates the loaded chunks so that they are rebuilt; returns how many. */
    static int remeshLoaded()
    {
        int count = 0;
        try
        {
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            IsoChunkMap map = cell == null ? null : cell.getChunkMap(0);
            IsoChunk[] chunks = map == null ? null : map.getChunks();
            if (chunks == null) return 0;

            for (IsoChunk chunk : chunks)
            {
                if (chunk == null || !chunk.loaded) continue;

                // Each chunk has its own catch, so one failing chunk neither stops the rest nor is
                // counted.
                try
                {
                    chunk.invalidateRenderChunkLevels(1L);
                    count++;
                }
                catch (Throwable oops)
                {
                    // skip this chunk
                }
            }
        }
        catch (Throwable oops)
        {
            log("remontar chunks falhou: " + oops);
        }
        return count;
    }


    // -------------------------------------------------------------------------

    /**
     * Gives the water sprite the blend texture, as its own Texture copy,
     * and makes it a solid floor. Returns that copy, or null.
     */
    static Texture fixWater(String name)
    {
        try
        {
            IsoSprite sprite = (IsoSprite) IsoSpriteManager.instance.namedMap.get(name);
            if (sprite == null)
            {
                log("sprite " + name + " nao encontrado (tiledef nao carregou?)");
                return null;
            }

            sprite.LoadSingleTexture("blends_natural_02_0");

            Texture texture = null;
            if (sprite.texture != null)
            {
                // afterEmit matches water quads by comparing against this copy, so other sprites
                // that use the same blend texture are never taken for water.
                texture = new Texture(sprite.texture); // own copy, recognised by identity later
                sprite.texture = texture;
            }

            sprite.solidfloor = true;

            return texture;
        }
        catch (Throwable oops)
        {
            log("fixWater " + name + " falhou: " + oops);
            return null;
        }
    }


    // =========================================================================
    // Water in Viewpoint's world mesh
    // =========================================================================

    static Field batchOps;
    static Field opFlags;
    static Field opHeight;

    /**
     * After the mesher emitted a quad with the pool or lake texture: changes
     * the last op's flags and lowers its height by the water drop.
     */
    public static void afterEmit(Object batch, Object texture)
    {
        if (texture == null || batch == null) return;

        // Identity comparison: a null cached texture matches nothing here, because the texture was
        // already checked for null.
        boolean lake = texture == lakeTexture;
        if (!lake && texture != poolTexture) return;

        try
        {
            if (batchOps == null)
            {
                Field field = batch.getClass().getDeclaredField("ops");
                field.setAccessible(true);
                batchOps = field;
            }

            List<?> ops = (List<?>) batchOps.get(batch);
            // With no ops there is no quad to adjust.
            if (ops.isEmpty()) return;

            Object op = ops.get(ops.size() - 1);
            // The fields are taken from the class of the first op seen and reused for every later
            // op.
            if (opFlags == null)
            {
                Field flagsField = op.getClass().getDeclaredField("flags");
                Field heightField = op.getClass().getDeclaredField("height");
                flagsField.setAccessible(true);
                heightField.setAccessible(true);
                opFlags = flagsField;
                opHeight = heightField;
            }

            int flags = opFlags.getInt(op);
            // The op is changed only when both the 0x800 and the 4 bits are set; otherwise it is
            // left as emitted.
            if ((flags & 0x800) == 0 || (flags & 4) == 0) return;

            // & binds tighter than |: bit 4 is cleared, and for pool water 0x800000 is added. For
            // example, flags 0x804 become 0x800800 for a pool and 0x800 for a lake.
            opFlags.setInt(op, flags & ~4 | (lake ? 0 : 0x800000));
            // For example, a pool quad at height 1.0 becomes 0.75505103, and a lake quad becomes
            // 0.85303062.
            opHeight.setFloat(op, opHeight.getFloat(op) - (lake ? lakeDrop : waterDrop));
            once(lake ? "agua dos lagos (WorldMesher.emit)" : "agua da piscina (WorldMesher.emit)");
        }
        catch (Throwable oops)
        {
            log("afterEmit falhou: " + oops);
            // With both textures null, no quad matches until fixSprites sets them again, which
            // keeps one failure from being logged on every emit.
            poolTexture = null;
            lakeTexture = null;
        }
    }

    static int sphereSlot()
    {
        try
        {
            Field field = Class.forName("viewpoint.render.ModelDraws").getDeclaredField("SPHERE");
            field.setAccessible(true);
            // The field is divided by 4; the value is 6 when it cannot be read.
            return field.getInt(null) / 4;
        }
        catch (Throwable oops)
        {
            return 6;
        }
    }


    // =========================================================================
    // Shader source helpers
    // =========================================================================

    /** Inserts text after the line holding the marker; null if the marker is absent. */
    static String afterLine(String source, String marker, String insert)
    {
        // Only the first occurrence of the marker counts. The insert lands before that line's
        // newline, so it needs its own leading newline to start a line: "a\nM x\nb" with "\nY"
        // becomes "a\nM x\nY\nb".
        int at = source.indexOf(marker);
        if (at < 0) return null;

        int end = source.indexOf('\n', at);
        if (end < 0) end = source.length();

        return source.substring(0, end) + insert + source.substring(end);
    }

    static Boolean hasRelief;

    /** GLSL for the water relief, using Viewpoint's FarRelief when present. */
    static String reliefMacros()
    {
        // Checked once per run and never reset.
        if (hasRelief == null)
        {
            try
            {
                Class.forName("viewpoint.render.FarRelief");
                hasRelief = Boolean.TRUE;
            }
            catch (Throwable oops)
            {
                hasRelief = Boolean.FALSE;
            }
        }

        return (hasRelief
                ? "\n#define PP_RELIEF(p) relief(reliefWorld(p))\n#define PP_RELIEF_WATER(p) reliefWater(reliefWorld(p))\n"
                : "\n#define PP_RELIEF(p) 0.0\n#define PP_RELIEF_WATER(p) 0.0\n")
                + "float ppWaterRelief(vec3 p, bool pool) {\n  float g = PP_RELIEF(p);\n  if (pool) return g;\n  // sempre no nivel do corpo d'agua (nunca acima do chao): voltar para o chao em barranco alto\n  // fazia a agua subir o morro em dentes de triangulo (margem do rio Ohio)\n  return min(g, PP_RELIEF_WATER(p) + 0.15);\n}\n";
    }

    /** Whether the path is the name itself or ends with it as a file name. */
    static boolean named(String path, String name)
    {
        return path.equals(name) || path.endsWith("/" + name) || path.endsWith("\\" + name);
    }


    // =========================================================================
    // Link fallback: lower the patch level when the driver rejects a program
    // =========================================================================

    // Descriptions of the patch levels; the index is the level.
    static final String[] LEVELS = {"sem o patch do mod", "so o mapa da agua", "ruido calculado, sem sangue",
            "completo"};
    static final Map<String, Integer> linkLevels = new ConcurrentHashMap<>();
    static final Set<String> linkTouched = ConcurrentHashMap.newKeySet();

    /** Patch level for a link key; the full patch (3) unless lowered. */
    static int levelOf(String key)
    {
        Integer level = key == null ? null : linkLevels.get(key);
        // Keys that were never lowered, and a null key, get the full patch.
        return level == null ? 3 : level;
    }

    static String levelDefines(int level)
    {
        StringBuilder out = new StringBuilder("\n#define PP_LEVEL ").append(level).append('\n');
        // Levels 2 and below turn off blood and noise and pass the noise range in as constants;
        // levels 1 and below also set PP_NO_BREAK. Level 3 defines only PP_LEVEL.
        if (level <= 2)
        {
            float[] range = Tune.noiseRange();
            out.append("#define PP_NO_BLOOD 1\n#define PP_NO_NOISE 1\n")
                    .append(String.format(Locale.ROOT, "#define PP_NOISE_LO %.7f\n#define PP_NOISE_HI %.7f\n",
                            range[0], range[1]));
        }
        if (level <= 1)
        {
            out.append("#define PP_NO_BREAK 1\n");
        }
        return out.toString();
    }

    /**
     * The pack part is the object's identity hash, so a new pack object gives new keys and starts
     * again at the full patch.
     */
    static volatile String linkKey; // program name + '#' + pack identity of the link in progress
    static boolean linkPatched; // the link in progress got the mod's patch
    static boolean relinking;

    static Field progName;
    static Method progLink;
    static Method progAdopt;

    /** Looks up GlProgram's name field and its link and adopt methods once. */
    static void progReflection() throws ReflectiveOperationException
    {
        // progAdopt is assigned last, so a lookup that failed part way is done again from the
        // start on the next call.
        if (progAdopt != null) return;

        Class<?> c = GlProgram.class;
        Field name = c.getDeclaredField("name");
        name.setAccessible(true);
        Method link = c.getDeclaredMethod("link", ShaderPacks.Active.class);
        link.setAccessible(true);

        Method adopt = null;
        // If several one-argument adopt methods exist, the last one listed is used.
        for (Method candidate : c.getDeclaredMethods())
        {
            if (candidate.getName().equals("adopt") && candidate.getParameterCount() == 1)
            {
                adopt = candidate;
            }
        }
        if (adopt == null) throw new NoSuchMethodException("GlProgram.adopt");
        adopt.setAccessible(true);

        progName = name;
        progLink = link;
        progAdopt = adopt;
    }

    static String linkKeyOf(Object glProgram, Object pack) throws ReflectiveOperationException
    {
        progReflection();
        return progName.get(glProgram) + "#" + System.identityHashCode(pack);
    }


    /** GlProgram.link entrance: remember the key of this link. */
    public static void linkEnter(Object glProgram, Object pack)
    {
        linkPatched = false;

        try
        {
            linkKey = linkKeyOf(glProgram, pack);
        }
        catch (Throwable oops)
        {
            linkKey = null; // without a key: no plan B for this link
            once("plano B do link desligado: " + oops);
        }
    }

    /** GlProgram.link exit: remember the key if the link was patched. */
    public static void linkExit()
    {
        String key = linkKey;
        // Only patched links are recorded; createExit and touchedKey ignore every other key.
        if (key != null && linkPatched) linkTouched.add(key);
        linkKey = null;

        // The link may change uniform locations: drop the cached ones.
        forgetUniforms();
    }

    static final Map<Integer, int[]> uniformLocs = new ConcurrentHashMap<>();

    /** Drops every cached uniform location. */
    static void forgetUniforms()
    {
        uniformLocs.clear();
        Tune.forgetLocs();
        Wet.forgetLocs();
        Bubbles.forgetLocs();
        Ripples.forgetLocs();
    }

    static String firstLine(String text)
    {
        if (text == null) return "";

        String trimmed = text.strip();
        int end = trimmed.indexOf('\n');
        return end < 0 ? trimmed : trimmed.substring(0, end);
    }


    /**
     * After a program was created: if it failed to link and the mod patched
     * it, link it again at lower patch levels until one works.
     */
    public static void createExit(Object glProgram)
    {
        try
        {
            // An id of 0 is taken to mean the link failed; any other program is left alone.
            if (!(glProgram instanceof GlProgram program) || program.id() != 0) return;

            ShaderPacks.Active pack = GlProgram.pack();
            String key = linkKeyOf(program, pack);
            if (!linkTouched.contains(key)) return;

            // The loop starts one level below the current one. From 3 it tries 2, 1 and 0; if all
            // of them fail, the key stays at 0.
            for (int level = levelOf(key) - 1; level >= 0; level--)
            {
                log(progName.get(program)
                        + ": a placa de video recusou o programa com o mod ("
                        + firstLine(GlProgram.lastError()) + "); tentando de novo: " + LEVELS[level]);

                // The level is stored before the link because the relink reads it through levelOf.
                linkLevels.put(key, level);

                Object relinked = progLink.invoke(program, pack);
                // A null result means this level failed too, so the next lower level is tried.
                if (relinked != null)
                {
                    progAdopt.invoke(program, relinked);
                    log(progName.get(program) + ": ligado (" + LEVELS[level] + ")");
                    return;
                }
            }
        }
        catch (Throwable fooled)
        {
            log("plano B do link falhou: " + fooled);
        }
    }


    /**
     * After a bulk relink failed: while the error names a program the mod
     * patched, lower its patch level and relink again, at most 16 times.
     */
    public static String relinkExit(Object pack, String outcome)
    {
        // The flag stops nested calls that arrive while relinkAll runs from starting their own
        // loop.
        if (outcome == null || relinking || !(pack instanceof ShaderPacks.Active active)) return outcome;

        relinking = true;
        int round = 0;
        try
        {
            // Each round lowers a single key by one level, so any one key can take at most three
            // rounds; 16 caps the total.
            while (round < 16 && outcome != null)
            {
                String key = touchedKey(outcome, pack);
                int level = key == null ? -1 : levelOf(key) - 1;
                // When the key is already at 0, levelOf gives 0 and level becomes -1, so the
                // outcome is returned unchanged.
                if (level < 0) return outcome; // not ours, or already at the bottom

                // Cutting at the last '#' keeps any '#' that is part of the program name.
                log(key.substring(0, key.lastIndexOf('#')) + ": a placa de video recusou o programa"
                       + " com o mod (" + firstLine(outcome) + "); tentando de novo: " + LEVELS[level]);

                linkLevels.put(key, level);
                outcome = GlProgram.relinkAll(active);
                round++;
            }
            return outcome;
        }
        catch (Throwable oops)
        {
            log("plano B do link falhou: " + oops);
            return outcome;
        }
        finally
        {
            relinking = false;
        }
    }


    /** Key of the touched program that the error message is naming. */
    static String touchedKey(String message, Object pack)
    {
        String tail = "#" + System.identityHashCode(pack);
        for (String key : linkTouched)
        {
            // Only keys of this pack object are considered.
            if (!key.endsWith(tail)) continue;
            String name = key.substring(0, key.length() - tail.length());
            // The first key whose name prefixes the message wins; set order decides between names
            // that are prefixes of each other.
            if (message.startsWith(name + ": ") || message.startsWith(name + " program")
                    || message.startsWith(name + " shader"))
            {
                return key;
            }
        }
        return null;
    }
}

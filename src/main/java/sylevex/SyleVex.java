/*
 * Glues a water mod into the game and into the viewpoint 3D renderer through one static class that
 * external hooks call into. tick runs from noFall for any character but acts only for the local
 * player: it caches that player's water state, syncs with the Lua mod-data tables and runs
 * water(), which calls each per-frame subsystem inside its own guard. The other public methods are
 * hooks for the game and renderer (vision, falling, blood, fire, ragdolls, model placement, the
 * eye, mesh emission, far terrain); most of them ask Lakes.column for the water column at a point.
 * Shader text is rewritten at known marker lines using the GLSL string constants below. When the
 * driver rejects a patched program, the link calls linkEnter, patchShader, linkExit, then
 * createExit or relinkExit, which retry at lower patch levels. All state is static and shared;
 * reflection handles are resolved on first use and cached, and several hooks switch themselves off
 * after their first failure.
 */
package sylevex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.core.Frame;
import viewpoint.platform.GlProgram;
import viewpoint.platform.ShaderPacks;
import viewpoint.render.MousePick;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.RagdollController;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.textures.Texture;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.LightingJNI;
import zombie.iso.Vector2;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;
import zombie.network.GameClient;
import zombie.scripting.objects.CharacterTrait;
import zombie.util.list.PZArrayList;
import zombie.world.moddata.GlobalModData;

/**
 * Shared state and constants for pool, lake and water rendering: cached sprites and
 * textures, reflection handles into game internals, water colour and depth settings,
 * ragdoll and floating-body bookkeeping, and the GLSL snippets injected into the shaders.
 * <p>
 * Holds GLSL source pieces as Java strings for building shaders. In ppIceCorner, 3 modded water
 * tiles with 1 frozen give 1/3, while tiles below -0.9 are skipped. A plant is hidden whole when
 * its top reaches 0.03 below the iced waterline.
 * <p>
 * String constants that carry GLSL shader source and related fragments for water, ice, and
 * submerged surfaces.
 * <p>
 * Per-player water effects plus the hooks called from outside (vision, blood on hit, world tick,
 * camera table). All state is static, so every player passed to water shares it, including the
 * frame timers and the last flow sent.
 * <p>
 * Ganchos que ajustan el dibujo de Viewpoint (terreno lejano, modelos y camara) al agua de Pool Pit.
 * <p>
 * Hooks called from Viewpoint's code: pool and lake water in the 3D view,
 * the camera, the shader link fallback and diagnostics.
 */
public class SyleVex {

    /**
     * Keys already announced by once(); a key is logged only on its first add. newWorld clears the
     * set from the second world on, so each feature is announced again for the new world.
     */
    static final Set<String> seen = ConcurrentHashMap.newKeySet();
    // mod data keys
    static final String MODDATA = "PoolPitTest";
    /**
     * Key of the world mod-data table; tick passes it to Lakes.tick and reads its "version" entry
     * and, through rebuildFar, its "pits" list.
     */
    static final String WORLD = "PoolPitWorld";
    /**
     * Wall-clock milliseconds of the last version check; tick compares versions at most once per
     * 1000 ms. newWorld sets it to 0 so that the check runs on the next tick.
     */
    static long lastSync;
    /**
     * NaN until the first version has been read. Because NaN differs from every value, the first
     * check always counts as a change; tick uses that NaN to tell the first sync from later ones.
     */
    static double lastVersion = Double.NaN;
    /**
     * Counter incremented once per tick that finds the mod-data table, written there as "javaBeat"
     * and printed by logPlayerState.
     */
    static long javaBeat;

    /**
     * Eye height above the feet, in z units. updateVision and spottedEnter treat a player as near
     * the surface when z plus this value reaches the surface height.
     */
    static final float EYE_UP = 0.62f;

    /** index of the current vision target (-1 if none) and its z. */
    static volatile int visionIndex = -1;
    /**
     * Surface height to see from, or NaN when the player sampled last is not just under a surface.
     * Written together with visionIndex by updateVision and read by visionAtSurface.
     */
    static volatile float visionZ = Float.NaN;

    /**
     * Scratch buffer that spottedEnter passes to Lakes.column, so the vision hook does not
     * allocate on each call.
     */
    private static final float[] spotCol = new float[3];
    /** throttle for diagnostic log lines, keyed by cause. */
    private static final Map<String, Long> guardLog = new ConcurrentHashMap<>();

    /**
     * nanoTime of the previous water() call. 0 means there was none, which gives the strokes pass
     * a dt of 0 on the first call.
     */
    private static long lastWater;

    /** hand bones checked against the water. */
    private static final String[] HANDS = { "Bip01_R_Hand", "Bip01_L_Hand" };
    /**
     * Last height of each hand in drawn-place units, with index 0 the right hand and index 1 the
     * left, as in HANDS. NaN when not swimming, so the first sample after a reset cannot count as
     * a downward crossing.
     */
    private static final float[] handPrev = { Float.NaN, Float.NaN };
    /**
     * Milliseconds of the last splash of each hand; strokes requires more than 300 ms between two
     * splashes of the same hand.
     */
    private static final long[] handLast = new long[2];
    /**
     * Scratch vector for the transformed hand position in strokes.
     */
    private static final Vector3f handTmp = new Vector3f();

    /** blood dropping onto the water. */
    private static final float[] bloodCol = new float[3];
    /**
     * nanoTime of the previous bleeding call. 0 means there was none, which gives dt 0 on the
     * first call.
     */
    private static long lastBleed;

    /** surface water current speed. */
    static final float CURRENT = 0.13f;
    /** cap on the current speed. */
    static final float CURRENT_MAX = 0.22f;
    /**
     * Last PoolPitShot value seen by checkShot. NaN until the first read, so the first value only
     * seeds it and never counts as a shot.
     */
    static float lastShot = Float.NaN;
    /**
     * Scratch column buffer shared by the backward march in checkShot and the forward march in
     * rayShot.
     */
    private static final float[] shotCol = new float[3];

    /** reflection handle for the mouse hit field. */
    static Field mouseHit;

    /** whether the local player is in water, and how deep under the surface. */
    static volatile boolean localInWater;
    /**
     * Submersion amount: the larger of the player variable PoolPitUnder and, while in a vehicle,
     * Cars.playerUnder. Values above 0.5 count as under water for wasUnder, exitAt and irisWater.
     */
    static volatile float under;
    /** whether the surface was over the eye last sample. */
    static boolean wasUnder;
    /** last player and position sampled. */
    static IsoPlayer lastPlayer;
    /**
     * Position from the last readPlayer call. worldTick uses it to keep corpses ticking once the
     * local player is dead or gone.
     */
    static float lastX, lastY;

    /** the far water table, keyed by world key then cell key. */
    static final int CELL = 256;
    /**
     * Handle to the far tile's public int[] "top" field. applyFar resolves it from the class of
     * the first tile it receives.
     */
    static Field farTop;
    /**
     * heightInWater replaces any larger height with this value for players that have PoolPitNoFall
     * set.
     */
    static final float WATER_HEIGHT = 0.005f;
    /**
     * Added to pivot when afterPlaced lifts the model before tilting it; 0 leaves the tilt centred
     * on pivot.
     */
    static volatile float lift = 0.00f;
    /**
     * Resolved once in afterPlaced. The Matrix4f read through it is changed in place, so the
     * renderer draws the capture with the correction.
     */
    static Field placeField; // model placement field, read by reflection
    /**
     * Scratch column buffer for waterReliefFix.
     */
    private static final float[] fixCol = new float[3];
    /**
     * Change that afterPlaced applied to the local player's placement (after times the inverse of
     * before). fixEye moves the eye by it; null means no correction and makes fixEye reset its
     * smoothing.
     */
    static volatile Matrix4f eyeFix;
    /**
     * Scratch vector for fixEye, which also locks on it while it updates eyeOff.
     */
    private static final Vector3f eyeTmp = new Vector3f();
    /**
     * Scratch column buffers for fixEye, ragdollFloat and ragdollStart, one each.
     */
    private static final float[] eyeCol = new float[3];
    private static final float[] ragCol = new float[3];
    private static final float[] liftCol = new float[3];
    /**
     * Seconds over which ragdollPitch fades the pitch recorded at the start of a ragdoll down to
     * zero.
     */
    static final double RAG_PITCH_FADE = 0.3;
    /**
     * Seconds a ragdoll must stay upright while floating before ragdollFloat counts it as stuck
     * and the drawing tilts it.
     */
    static final double UPRIGHT_STUCK = 1.2;
    /**
     * Tilt in degrees at full stuck blend; ragdollTilt scales it by the 0..1 blend, so a blend of
     * 0.5 gives -40.
     */
    static final float STUCK_TILT = -80f;

    /** reflection handle into the blood-by-square table. */
    static Field bloodBySquare;
    /**
     * Set after the first failure in filterBlood; filterBlood then returns at once for the rest of
     * the run.
     */
    static volatile boolean bloodFilterBroken;
    /**
     * Bit of the camera-capture result that cameraBlocks clears for water squares, letting the
     * camera pass through.
     */
    static final int CAMERA_FLOOR = 4;
    /**
     * Pool water sprite cached by isPoolWater. tileDefsLoaded and newWorld null it so it is looked
     * up again.
     */
    static volatile IsoSprite waterSpriteRef;

    /**
     * Reflection handles into the renderer's look and view state, resolved on first use by
     * cameraPitch, writeCamera and viewActive.
     */
    static Field lookPitch, lookYaw, viewEnabled, thirdActive;
    /** sprite and texture names for the pool water tile. */
    public static final String WATER_SPRITE = "poolpit_water_01_0";
    /**
     * Texture name fixWater loads into both water sprites. waterColours reads the far colours of
     * its variants 0 to 15 by the same prefix.
     */
    public static final String WATER_TEXTURE = "blends_natural_02_0";

    /** height of one storey. */
    static final float STOREY = 2.4494896f;
    /**
     * Copy made by fixWater for the pool sprite. afterEmit recognises pool quads by comparing
     * textures with it by identity; nulled on reload or after an afterEmit failure.
     */
    static volatile Texture poolTexture;
    /** texture the lake tile is painted with. */
    static volatile Texture lakeTexture;
    /**
     * Sprites found by fixSprites. spritesStale compares the sprite map's current entries with
     * them by identity to detect a reload.
     */
    static IsoSprite fixedPool, fixedLake;
    /**
     * False until fixSprites has run once; spritesStale reports true while it is false.
     */
    static boolean spritesTried;
    /**
     * Set by tileDefsLoaded; the next tick calls newWorld, which clears it.
     */
    static volatile boolean worldDirty;
    /** reflection handles, resolved once. */
    static Field batchOps, opFlags, opHeight;
    /**
     * Bit afterEmit removes from water quads, so that water is no longer meshed as a solid floor.
     */
    static final int FLAG_SOLID_FLOOR = 0x0004;
    /**
     * afterEmit changes an op only when both this bit and FLAG_SOLID_FLOOR are set on it.
     */
    static final int FLAG_WATER = 0x0800;
    /** the water tile's alpha. */
    static volatile float waterAlpha = 0.45f;

    /**
     * Declaration that the last case of patch rewrites with waterAlpha when no other marker
     * matched; only the 0.7 text is replaced.
     */
    static final String ALPHA_DECL = "const float MINECRAFT_WATER_ALPHA = 0.7;";

    /** flag bit marking pool tiles. */
    static final int FLAG_POOL = 0x800000;

    // GLSL snippets: lines matched in the shaders and code injected next to them
    static final String GBUFFER_WATER = "bool water = (vFlags & FLAG_WATER) != 0;";
    /**
     * g-buffer marker. patch edits the g-buffer shader only when this marker, RESOLVE_PREFIX,
     * GBUFFER_SKY and GBUFFER_ALBEDO are all present.
     */
    static final String GBUFFER_NORMAL = "gNormal = vec4(water ? vec3(0.0, 1.0, 0.0) : s.normal, s.light.a);";

    /**
     * g-buffer marker after which the water, ice and flora colour and the material code are
     * written.
     */
    static final String GBUFFER_ALBEDO = "gAlbedo = vec4(lodView(s.albedo, lowFloor ? LOD_FLOOR_LOW : LOD_NEAR), material);";
    /**
     * Resolve line of the g-buffer; patch matches it through RESOLVE_PREFIX and inserts the
     * poolBed call after it.
     */
    static final String GBUFFER_RESOLVE = "Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);";
    /**
     * g-buffer marker after which a sky value set by poolBed (ppSky >= 0) replaces the computed
     * one.
     */
    static final String GBUFFER_SKY = "float sky = sampleSky(vLocal, s.foliage ? vec3(0.0) : s.normal);";
    /**
     * Declarations placed before the g-buffer main. poolClearAt gives how much near water is
     * see-through from distance and downward view: at distance 10 looking straight down it is 1*1
     * = 1; at 60 or more it is 0, and at a downward share of 0.06 or less it is 0. poolBed lights
     * the bed with at least the sky level, bends its normal from bed heights half a tile apart,
     * flattens that normal in shallow water and mixes in slime by noise.
     */
    static final String GBUFFER_DECL = "float ppHash(vec2 p) {\n  vec3 q = fract(vec3(p.xyx) * 0.1031);\n  q += dot(q, q.yzx + 33.33);\n  return fract((q.x + q.y) * q.z);\n}\nfloat ppNoise(vec2 p) {\n  vec2 i = floor(p), f = fract(p);\n  f = f * f * (3.0 - 2.0 * f);\n  return mix(mix(ppHash(i), ppHash(i + vec2(1.0, 0.0)), f.x),\n             mix(ppHash(i + vec2(0.0, 1.0)), ppHash(i + vec2(1.0, 1.0)), f.x), f.y);\n}\n// agua transparente so de perto e olhando para baixo; longe ou rasante ela fica opaca\nfloat poolClearAt() {\n  vec3 d = vPos - uEye;\n  float dist = length(d);\n  float down = abs(d.y) / max(dist, 0.001);\n  return (1.0 - smoothstep(14.0, 55.0, dist)) * smoothstep(0.06, 0.4, down);\n}\nvoid poolWater(bool pool, out vec3 n, out float shade, out float foam, out vec2 g) {\n  float h;\n  poolSlope(vPos, pool ? 2.0 : -1.0, g, h);\n  float dist = length(vPos - uEye);\n  // espuma onde as ondas de acoes sao fortes (gente entrando, nadando, tiros, carros)\n  foam = smoothstep(0.08, 0.3, abs(h)) * (0.55 + 0.45 * ppNoise(vPos.xz * 7.0 + uPoolT * 0.7));\n  // espuma na margem dos lagos e rios\n  if (!pool) foam = max(foam, poolShoreFoam(vPos, poolWaterAt(vPos).y));\n  n = normalize(vec3(g.x, 1.0, g.y));\n  shade = clamp(dot(g, vec2(-0.82, 0.57)) * 0.5 + h * 0.5, -0.3, 0.45) * (1.0 - smoothstep(30.0, 90.0, dist));\n}\n// o que se ve atraves do gelo: o fundo (areia/azulejo) atenuado pela agua embaixo dele\nvec3 ppIceUnder(vec3 pos, bool pool) {\n  vec2 wm = poolWaterAt(pos);\n  float kind = wm.y < 0.5 ? 1.0 : wm.y;\n  float bed = poolBedY(pos.xz);\n  float d = pool || bed < -9000.0 ? 2.4494896 : max(wm.x - bed, 0.0);\n  vec2 w = uPoolWorld - pos.xz;\n  vec3 floorCol = pool ? vec3(0.55, 0.66, 0.70) : vec3(0.40, 0.36, 0.28) * (0.8 + 0.4 * ppNz(w * 0.21 + 0.5));\n  vec3 T = exp(-ppExtK(kind) * d * 1.3);\n  return floorCol * T + ppBodyK(kind) * (1.0 - T);\n}        vec3 poolWaterColour(vec3 tex, bool pool) {\n  if (pool) return mix(tex, vec3(0.32, 0.72, 0.80) * (0.6 + 0.6 * dot(tex, vec3(0.333))), PP_POOL_TINT);\n  return ppBody();\n}\nfloat ppSky = -1.0;\nfloat ppBedDepth = 0.0;\nvoid poolBed(inout Surface s) {\n  // luz do jogo amostrada de forma continua (o original pula na borda de cada tile) e\n  // nunca abaixo da luz do ceu: o fundo e ao ar livre (o jogo escurecia tiles do z-1/z-2).\n  // O piso e a luz do ceu inteira: com 0.9 o max trocava de lado numa curva dentro do tile\n  // (a luz dos cantos e interpolada; os quadrados do z-1 debaixo da margem sao escuros) e\n  // apareciam \"cones\" mais claros na areia da beira\n  vec2 lp = clamp(vLocal.xz, -0.99, 8.99) + 1.0;\n#ifdef PP_GRID_LIGHT\n  // Viewpoint 0.1.6+: a mesma amostragem da luz que o resto do chao usa (gridLight)\n  s.light = vec4(max(gridLight(vLightOrigin, lp).rgb, uSkyLevel), 1.0);\n#else\n  vec2 lt = vLightOrigin + clamp(lp * 2.0, vec2(0.5), vec2(19.5));\n  vec4 light = texture(uLight, lt / uLightAtlasSize);\n  float darker = texture(uLight, (lt + vec2(0.0, LIGHT_GRID.y * 0.5)) / uLightAtlasSize).r;\n  s.light = vec4(max(max(light.rgb, uSkyLevel - darker), uSkyLevel), 1.0);\n#endif\n  ppSky = 1.0;\n  vec2 wp = uPoolWorld - vPos.xz;\n  // fundura (andares de agua por cima): parte suave pela altura, parte inteira pelo valor\n  // do vertice (o fundo pode estar 1 ou 2 andares abaixo)\n  float f = fract(-vLocal.y / SQRT6);\n  float depth = max(round(vRect.x - f) + f - 0.06, 0.0);\n  ppBedDepth = depth * SQRT6;\n  // normal pelo campo de alturas do fundo (cantos do mapa da agua, diferencas de meio tile): a\n  // malha do fundo e feita de triangulos com inclinacoes diferentes e o vivid sombreia pela\n  // inclinacao (triangulos claros e escuros no fundo, mais a noite); assim ela e suave\n  {\n    float hx1 = poolBedY(vPos.xz + vec2(0.5, 0.0)), hx0 = poolBedY(vPos.xz - vec2(0.5, 0.0));\n    float hz1 = poolBedY(vPos.xz + vec2(0.0, 0.5)), hz0 = poolBedY(vPos.xz - vec2(0.0, 0.5));\n    if (min(min(hx1, hx0), min(hz1, hz0)) > -9000.0) s.normal = normalize(vec3(hx0 - hx1, 1.0, hz0 - hz1));\n  }\n  // beira rasa (areia exposta na margem): normal reta como a do chao da terra do lado. A rampa\n  // do fundo subindo ate a margem escurecia a luz ambiente (o vivid sombreia pela inclinacao) e a\n  // mesma areia pintada na terra saia mais clara: os \"cones\" na beira\n  s.normal = normalize(mix(vec3(0.0, 1.0, 0.0), s.normal, smoothstep(0.08, 0.6, depth)));\n  float slime = smoothstep(0.5, 0.78, ppNoise(wp * 0.33 + 17.0)) * (0.55 + 0.45 * ppNoise(wp * 2.3));\n  s.albedo = mix(s.albedo, vec3(0.16, 0.20, 0.09) * (0.8 + 0.4 * ppNoise(wp * 5.0)),\n                 clamp(slime * PP_SLIME * 1.2, 0.0, 1.0) * smoothstep(0.02, 0.15, depth));\n}\n";
    /**
     * Model vertex marker; the fish bend is inserted after it and acts only on records whose mark
     * x exceeds 2.5.
     */
    static final String MODEL_WORLD = "vec4 world = vec4(reliefStood((model * p).xyz, stand.xyz, upright, placed), 1.0);";
    /**
     * Unpacks the rounded bend code: low byte is the heading, next byte the phase, both as
     * n*2π/256, and code/65536 over 255 the amplitude. For example, 255*65536 + 64 gives heading
     * π/2, phase 0 and amplitude 1. The envelope is 0.08 at the head (u = +1) and 1.0 at the tail
     * (u = -1), so the tail swings most.
     */
    static final String FISH_BEND = "vec3 ppFishBend(vec3 pos, vec4 sph, float bendCode) {\n  float q = floor(bendCode + 0.5); // \"packed\" e palavra reservada do GLSL (o driver NVIDIA recusa)\n  float ang = mod(q, 256.0) * (6.2831853 / 256.0);\n  float phase = mod(floor(q / 256.0), 256.0) * (6.2831853 / 256.0);\n  float amp = floor(q / 65536.0) / 255.0;\n  vec3 fwd = vec3(cos(ang), 0.0, sin(ang)), lat = vec3(-fwd.z, 0.0, fwd.x);\n  float r = max(sph.w, 0.02);\n  float u = clamp(dot(pos - sph.xyz, fwd) / r, -1.0, 1.0); // +1 cabeca .. -1 rabo\n  float tail = 0.5 - 0.5 * u;\n  float env = 0.08 + 0.92 * tail * tail;\n  return pos + lat * (sin(phase - u * 3.2) * env * amp * r * 0.3);\n}\n";
    /**
     * Forward-pass marker; poolForwardUnder is inserted just before it, so color and alpha are
     * changed before fog and output.
     */
    static final String FORWARD_OUT = "translucent(mix(color, uFogColor, fogAt(vDistance, uFogRange)), alpha, fromEye);";
    /**
     * Forward shading of translucent fringes under mod water. It returns unchanged where there is
     * no mod water or the point is above the line, dims under ice by its coverage, and then either
     * blends toward the darkened colour (camera under water) or mixes in the water body along the
     * view path. Near clear ice it scales alpha by how clear the ice is where the view ray crosses
     * the line.
     */
    static final String FORWARD_DECL = "\n// Franja translucida das plantas (o Viewpoint a desenha depois do passe de luz, por cima de\n// tudo): debaixo d'agua a mesma conta das plantas do g-buffer no passe de luz (luz do ceu que\n// entra na agua, folha escurecida, sombra do gelo, agua por cima); com a luz propria e a cor da\n// agua mais clara elas saiam como fantasmas claros por cima do gelo. Debaixo do gelo\n// transparente de perto so aparece pelo que o gelo deixa ver.\nvoid poolForwardUnder(inout vec3 color, inout float alpha, vec3 pos, vec3 alb, vec3 n) {\n  vec2 wm = poolWaterAt(pos);\n  if (wm.y < 0.5) return;\n  float wd = wm.x - pos.y;\n  if (wd <= 0.0) return;\n  vec3 dry = color;\n  vec3 sky = uSkyLevel; // a mesma luz do fundo (poolBed) e do passe de luz\n  vec3 skyC = shade(alb, vec4(sky, 1.0), n, sunlit(pos, n, uEye, true));\n  float leaf = mix(1.0, PP_PLANT_LIGHT, smoothstep(0.0, 0.25, wd));\n  vec3 c = clamp(color, skyC * 0.8, skyC * 1.1) * leaf;\n  c = max(c, alb * leaf * uFogColor * 0.75);\n  vec3 ext = ppExtK(wm.y);\n  float roof = 1.0;\n  float cov = poolIceShade(pos, wd);\n  if (cov > 0.0) {\n    float opq = clamp(1.0 - PP_ICE_CLEAR * (1.0 - clamp(uPP[34] * 0.35, 0.0, 0.8)), 0.0, 1.0);\n    roof = mix(1.0, mix(0.85, 0.3, opq) * (PP_UNDER > 0.5 ? 0.6 : 1.0), cov);\n  }\n  float sunUp = max(uSunDir.y, 0.15);\n  float direct = uSunStrength > 0.0 ? 0.55 * roof : 0.0;\n  c *= mix(exp(-ext * wd), exp(-ext * wd / sunUp * 1.1), direct) * mix(1.0, PP_BED_LIGHT, smoothstep(0.0, 0.6, wd)) * roof;\n  if (uEye.y <= wm.x) { // camera debaixo d'agua: o pos desenha a agua\n    color = mix(dry, c, smoothstep(0.0, 0.25, wd));\n    return;\n  }\n  vec3 v = pos - uEye;\n  v /= max(length(v), 1.0e-4);\n  float path = wd / max(abs(v.y), 0.1);\n  vec3 T = exp(-ext * path * PP_BED_ABS);\n  float litUp = uSunStrength > 0.0 ? smoothstep(0.0, 0.3, uSunDir.y) : 0.0;\n  vec3 body = shade(ppBodyK(wm.y), vec4(max(sky, uFogColor * 0.75), 1.0), vec3(0.0, 1.0, 0.0), litUp);\n  color = mix(dry, c * T + body * (1.0 - T), smoothstep(0.0, 0.25, wd));\n  if (v.y < -1.0e-4) {\n    vec3 q = uEye + v * ((wm.x - uEye.y) / v.y);\n    float rim;\n    float ice = poolIce(q, rim);\n    if (ice > 0.0 && poolIceInMap(q) && length(q.xz - uEye.xz) < PP_ICE_NEAR) {\n      // como o passe de luz faz com o que esta atras do gelo: aparece so pelo claro do gelo\n      alpha *= clamp(ppIceClear(q, ice, rim), 0.0, 1.0);\n      color *= vec3(0.9, 0.95, 1.0);\n    }\n  }\n}\n";
    /**
     * Mesh vertex marker after which the iced-plant drop, bed shift and water relief lift are
     * inserted.
     */
    static final String MESH_VERTEX = "MeshVertex v = meshVertex(uEye);";
    /**
     * Shadow-pass position line; used when the shader has no SHADOW_LIFTED statement to extend.
     */
    static final String SHADOW_POSITION = "gl_Position = uViewProjection * vec4(pos + offset, 1.0);";
    /**
     * Start of the shadow pass's lifted statement; patch matches through its terminating ';' and
     * appends the bed shift.
     */
    static final String SHADOW_LIFTED = "vec3 lifted = ";
    /**
     * Prefix of the resolve call in the g-buffer shader; the poolBed call for vertices carrying
     * bit 4194304 goes after its line.
     */
    static final String RESOLVE_PREFIX = "Surface s = resolve(";

    /**
     * Null until reliefMacros first probes for the FarRelief class; afterwards caches whether it
     * exists.
     */
    static Boolean hasRelief;
    static final String WATER_RELIEF = "float ppWaterRelief(vec3 p, bool pool) {\n  float g = PP_RELIEF(p);\n  if (pool) return g;\n  // sempre no nivel do corpo d'agua (nunca acima do chao): voltar para o chao em barranco alto\n  // fazia a agua subir o morro em dentes de triangulo (margem do rio Ohio)\n  return min(g, PP_RELIEF_WATER(p) + 0.15);\n}\n";

    /**
     * Vertex functions shared by the mesh and shadow passes. formatted puts 4194304 in place of
     * %d, so ppBedShift leaves alone bed-flagged vertices as well as water, models and cards; any
     * other % in the text would have to be doubled. ppBedFollow moves a bed object from the ground
     * relief to the bed relief, with the slope part clamped to ±0.6, and returns 0 where there is
     * no lake water, on pools, or where the object is far from the bed.
     */
    static final String BED_FOLLOW = """
        vec3 ppPlantFoot() {
          int slot = gl_VertexID / PLANT_VERTICES;
          int t = slot * PLANT_TEXELS;
          vec2 f0 = texelFetch(uPlantSlots, t).xy, f1 = texelFetch(uPlantSlots, t + 1).xy;
          return vec3(f0.x, f0.y, f1.x);
        }
        // relevo do chao do Viewpoint no ponto (cena). O mapa da agua vem levantado (linha pelo relevo
        // da agua, fundo pelo relevo do fundo): as comparacoes com a linha sao na altura desenhada
        float ppLift(vec3 p) { return PP_RELIEF(p) * 2.4494896; }
        // tile do mapa que e terra, piscina ou fora do mapa: 1 (o fundo encostado nele segue o chao)
        float ppShoreTile(ivec2 t) {
          if (any(lessThan(t, ivec2(0))) || any(greaterThanEqual(t, ivec2(int(uPoolMap.z))))) return 1.0;
          float kind = texelFetch(uPoolWater, t, 0).g;
          return kind < 0.5 || (kind > 1.5 && kind < 2.5) ? 1.0 : 0.0;
        }
        // relevo do FUNDO do lago (andares): por dentro do lago o mesmo da agua (agua e fundo juntos no
        // nivel do corpo d'agua); nos cantos da margem o do chao: o barranco alto do Viewpoint vira a
        // rampa do ultimo tile, sem buraco entre o fundo e a margem (Relief.bedRaw faz a mesma conta)
        float ppBedRelief(vec3 p) {
          float g = PP_RELIEF(p);
          if (uPoolMap.z <= 0.0) return g;
          vec2 f = uPoolWorld - p.xz - uPoolMap.xy;
          vec2 i = floor(f), s = f - i;
          ivec2 c = ivec2(i);
          // 3 x 3 tiles em volta; cada canto do tile encosta em 4 deles
          float k0 = ppShoreTile(c + ivec2(-1, -1)), k1 = ppShoreTile(c + ivec2(0, -1)), k2 = ppShoreTile(c + ivec2(1, -1));
          float k3 = ppShoreTile(c + ivec2(-1, 0)), k4 = ppShoreTile(c), k5 = ppShoreTile(c + ivec2(1, 0));
          float k6 = ppShoreTile(c + ivec2(-1, 1)), k7 = ppShoreTile(c + ivec2(0, 1)), k8 = ppShoreTile(c + ivec2(1, 1));
          float a = max(max(k0, k1), max(k3, k4)), b = max(max(k1, k2), max(k4, k5));
          float d = max(max(k3, k4), max(k6, k7)), e = max(max(k4, k5), max(k7, k8));
          float shore = mix(mix(a, b, s.x), mix(d, e, s.x), s.y);
          return mix(min(g, PP_RELIEF_WATER(p) + 0.15), g, shore);
        }
        float ppBedLift(vec3 p) { return ppBedRelief(p) * 2.4494896; }
        float ppBedFollow(vec3 pos, vec3 foot, bool plant) {
          vec2 wm = poolWaterAt(foot);
          if (wm.y < 0.5 || wm.y > 1.5 && wm.y < 2.5) return 0.0; // sem agua ou piscina (fundo plano)
          float bf = poolBedY(foot.xz);
          if (bf < -9000.0) return 0.0;
          float lf = ppBedLift(foot); // relevo do fundo no pe (o objeto e pequeno: vale para ele todo)
          float footY = foot.y + lf, posY = pos.y + lf; // onde ficam com o fundo desenhado
          if (plant ? abs(footY - bf) > 0.3 : (posY < bf - 0.3 || posY > wm.x)) return 0.0;
          float bv = poolBedY(pos.xz);
          if (bv < -9000.0) return 0.0;
          // inclinacao do fundo a partir do pe (como antes) e o objeto todo do relevo do chao (o Viewpoint o
          // levanta por ele) para o relevo do fundo
          return clamp((bv - bf) - (ppLift(pos) - ppLift(foot)), -0.6, 0.6) + lf - ppLift(foot);
        }
        // vertice da agua (canto de tile): fracao dos tiles de agua em volta que estao congelados. Longe a
        // agua sobe ate a altura do chao (emenda com o terreno distante); o gelo so bem mais longe, para a
        // borda nao "encolher" perto do jogador (a margem aparece por cima da linha d'agua)
        float ppIceCorner(vec3 pos) {
          if (uPoolMap.z <= 0.0) return uPoolIce > 0.0 ? 1.0 : 0.0;
          ivec2 c = ivec2(floor(uPoolWorld - pos.xz - uPoolMap.xy + 0.5));
          float water = 0.0, ice = 0.0;
          for (int k = 0; k < 4; k++) {
            float v = ppIceTile(c - ivec2(1 - (k & 1), 1 - (k >> 1)));
            if (v < -0.9) continue; // sem agua do mod (agua aberta e negativa, -0.02..-0.6)
            water += 1.0;
            if (v > 0.0) ice += 1.0;
          }
          return water > 0.0 ? ice / water : 0.0;
        }        // inverno: planta enraizada debaixo d'agua que passaria do gelo some inteira (nao atravessa o gelo)
        bool ppIcedPlant(vec3 meshOffset) {
          if (uPlants == 0) return false;
          vec3 foot = ppPlantFoot() + meshOffset;
          vec2 wm = poolWaterAt(foot);
          float footY = foot.y + ppBedLift(foot); // desenhado no fundo, como a linha do mapa
          if (wm.y < 0.5 || footY > wm.x + 0.05 || poolIceAt(foot) <= 0.0) return false;
          float top = footY + texelFetch(uPlantSlots, (gl_VertexID / PLANT_VERTICES) * PLANT_TEXELS + 5).y;
          return top > wm.x - 0.03;
        }
        // lifted: pos ja passou pelo relevo (mesh.vert); na sombra ainda nao
        float ppBedShift(vec3 pos, vec3 meshOffset, int flags, bool lifted) {
          if (uModels != 0 || uCards != 0 || (flags & (FLAG_WATER | %d)) != 0) return 0.0;
          if (lifted) pos.y -= ppLift(pos);
          if (uPlants != 0) return ppBedFollow(pos, ppPlantFoot() + meshOffset, true);
          vec2 c = uPoolWorld - (floor(uPoolWorld - pos.xz) + 0.5);
          return ppBedFollow(pos, vec3(c.x, pos.y, c.y), false);
        }
        """.formatted(4194304);

    /** Uniformes da luz do sol. */
    static final String LIGHT_SUN = """
        uniform vec3 uSunDir;
        uniform vec3 uSunColor;
        uniform float uSunStrength;
        """;

    /**
     * Line in LIGHT_MAIN after which patch inserts Wet.LIGHT, once ppP is known.
     */
    static final String LIGHT_WET_AT = """
        vec3 ppP = scenePos(vUv, ppD);
        """;

    /**
     * Albedo alpha that marks ice in the g-buffer; written into the GLSL as text and compared in
     * the light pass within 0.01.
     */
    static final String ICE_MATERIAL = "0.55";

    /**
     * Appended after the light shader, whose own main is renamed poolpit_light. Empty-depth pixels
     * first try near clear ice; then poolpit_light runs, and the pixel is handled as far ice
     * (ICE_MATERIAL), water reflection (alpha 0.625..0.875), floating flora, or submerged shading,
     * and finally has clear ice drawn over it. poolIceHit first solves the plane crossing and
     * refines it twice, then marches 24 equal steps up to the clear-ice range.
     */
    static final String LIGHT_MAIN =
        "\n" +
        "float poolCaustics(vec3 pos, float wd, float strength) {\n" +
        "  if (strength <= 0.0 || uSunStrength <= 0.0) return 1.0;\n" +
        "  vec3 s = normalize(uSunDir);\n" +
        "  // ponto da superficie por onde a luz do sol entrou ate este ponto\n" +
        "  vec2 p = uPoolWorld - (pos.xz + s.xz / max(s.y, 0.2) * wd);\n" +
        "  float c = clamp(ppCaustic(p), 0.0, 4.0);\n" +
        "  float fade = 1.0 - smoothstep(20.0, 55.0, distance(pos, uEye));\n" +
        "  return mix(1.0, c, clamp(strength * smoothstep(0.0, 0.6, wd) * fade, 0.0, 3.0));\n" +
        "}\n" +
        "vec3 poolSubmerged(vec3 col, vec3 alb, vec3 pos, vec3 n, float wd, float kind) {\n" +
        "  float blood = poolBloodAt(pos) * 0.2; // so um tom; a nuvem de sangue e desenhada em volume no pos\n" +
        "  vec3 ext = ppExtK(kind) + ppBloodExt(blood);\n" +
        "  // o jogo ilumina quem esta abaixo do z0 com a luz de um andar subterraneo (quase preta;\n" +
        "  // o jogador mergulhando ficava todo preto): no minimo a luz do ceu que entra pela agua\n" +
        "  col = max(col, alb * uFogColor * 0.75);\n" +
        "  float sunUp = max(uSunDir.y, 0.15);\n" +
        "  vec3 sunT = exp(-ext * wd / sunUp * 1.1);\n" +
        "  vec3 skyT = exp(-ext * wd);\n" +
        "  // debaixo do gelo: penumbra pela opacidade media do gelo e da neve, embacada pela agua (o desenho\n" +
        "  // recortado do gelo, das quebras e das placas soltas nao vai nitido para o fundo nem para o corpo)\n" +
        "  float roof = 1.0;\n" +
        "  float ppCov = poolIceShade(pos, wd);\n" +
        "  if (ppCov > 0.0) {\n" +
        "    float ppOpq = clamp(1.0 - PP_ICE_CLEAR * (1.0 - clamp(uPP[34] * 0.35, 0.0, 0.8)), 0.0, 1.0);\n" +
        "    roof = mix(1.0, mix(0.85, 0.3, ppOpq) * (PP_UNDER > 0.5 ? 0.6 : 1.0), ppCov);\n" +
        "  }\n" +
        "  float caus = ppCov >= 0.999 ? 1.0 : mix(poolCaustics(pos, wd, PP_CAUSTICS * min(ppWaveMul(kind), 1.5)), 1.0, ppCov);\n" +
        "  // parte da luz que e sol direto (o resto e ceu, que chega por todo lado)\n" +
        "  float direct = uSunStrength > 0.0 ? 0.55 * clamp(dot(n, uSunDir) * 2.0 + 0.3, 0.0, 1.0) * roof : 0.0;\n" +
        "  // ajuste \"Luz do fundo\" vale pela fundura: na agua rasinha da beira o fundo fica como a areia seca\n" +
        "  // do lado (com o ganho cheio logo abaixo da linha saiam manchas claras recortadas na beira)\n" +
        "  col *= mix(skyT, sunT * caus, direct) * mix(1.0, PP_BED_LIGHT, smoothstep(0.0, 0.6, wd)) * roof;\n" +
        "  if (PP_UNDER < 0.5) {\n" +
        "    vec3 v = normalize(pos - uEye);\n" +
        "    float path = wd / max(abs(v.y), 0.1);\n" +
        "    vec3 T = exp(-ext * path * PP_BED_ABS);\n" +
        "    float litUp = uSunStrength > 0.0 ? smoothstep(0.0, 0.3, uSunDir.y) : 0.0;\n" +
        "    vec3 water = mix(ppBodyK(kind), vec3(0.22, 0.012, 0.012), clamp(blood, 0.0, 1.0));\n" +
        "    // a cor da agua pela luz do ceu (a mesma em tudo: antes cada coisa usava a propria luz e as\n" +
        "    // folhas, com o ceu inteiro, ficavam fantasmas claros)\n" +
        "    vec3 body = shade(water, vec4(max(PP_SKY_LIGHT, uFogColor * 0.75), 1.0), vec3(0.0, 1.0, 0.0), litUp);\n" +
        "    col = col * T + body * (1.0 - T);\n" +
        "  }\n" +
        "  return col;\n" +
        "}\n" +
        "// O que se ve atraves do gelo onde o fundo nao e desenhado (longe): a agua funda com a luz do\n" +
        "// ceu, como o poolSubmerged faz perto (na media o gelo de perto mostra isso pelas partes claras)\n" +
        "vec3 poolIceUnderFar() {\n" +
        "  float litUp = uSunStrength > 0.0 ? smoothstep(0.0, 0.3, uSunDir.y) : 0.0;\n" +
        "  return shade(ppBodyK(1.0), vec4(max(PP_SKY_LIGHT, uFogColor * 0.75), 1.0), vec3(0.0, 1.0, 0.0), litUp) * vec3(0.9, 0.95, 1.0);\n" +
        "}\n" +
        "// Reflexo do gelo: ceu pelo Fresnel e um brilho de sol largo e fraco (o brilho apertado da agua\n" +
        "// nas normais com ruido cintilava e o gelo de longe parecia agua); longe a superficie vira plana\n" +
        "vec3 poolIceReflect(vec3 c, vec3 pos, vec3 n, float most) {\n" +
        "  vec3 v = uEye - pos;\n" +
        "  float dist = length(v);\n" +
        "  v /= max(dist, 1.0e-4);\n" +
        "  vec3 nr = normalize(mix(n, vec3(0.0, 1.0, 0.0), 0.5 + 0.5 * smoothstep(8.0, 40.0, dist)));\n" +
        "  float ndv = max(dot(nr, v), 0.0);\n" +
        "  if (ndv <= 0.0) return c;\n" +
        "  float fres = 0.02 + 0.98 * pow(1.0 - ndv, 5.0);\n" +
        "  vec3 r = reflect(-v, nr);\n" +
        "  vec3 col = mix(c, poolSkyReflection(r), min(fres, most));\n" +
        "  float sd = max(dot(r, uSunDir), 0.0);\n" +
        "  return col + uSunColor * (pow(sd, 24.0) * 0.16) * uSunStrength * PP_SUN;\n" +
        "}\n" +
        "// normal do gelo para a luz: o detalhe some com a distancia (sem serrilhado/cintilar)\n" +
        "vec3 poolIceLitNormal(vec3 n, vec3 pos) {\n" +
        "  return normalize(mix(n, vec3(0.0, 1.0, 0.0), smoothstep(12.0, 50.0, length(pos - uEye))));\n" +
        "}\n" +
        "// Onde o raio da camera ate p (sky: so a direcao, nada desenhado ali) cruza a superficie de\n" +
        "// agua do mod. Caso comum: p debaixo d'agua, pela linha dele (+2 acertos). Senao anda pelo raio\n" +
        "// no mapa da agua ate o fim do gelo transparente: com a camera baixa o raio passa pelo gelo\n" +
        "// perto e o que esta atras fica longe (fora do mapa, debaixo da margem) ou e o vazio.\n" +
        "bool poolIceHit(vec3 p, bool sky, out vec3 q) {\n" +
        "  q = p;\n" +
        "  if (uPoolMap.z <= 0.0 || uPoolIceAny <= 0.0) return false;\n" +
        "  vec3 d = p - uEye;\n" +
        "  float dist = length(d);\n" +
        "  d /= max(dist, 1.0e-4);\n" +
        "  if (d.y > -1.0e-4) return false;\n" +
        "  vec2 we = poolWaterAt(uEye);\n" +
        "  if (we.y > 0.5 && uEye.y <= we.x) return false; // camera debaixo d'agua: o pos desenha o gelo\n" +
        "  if (sky) dist = 1.0e6;\n" +
        "  float tEnd = min(dist, (PP_ICE_NEAR + 1.0) / max(length(d.xz), 1.0e-4));\n" +
        "  if (!sky) {\n" +
        "    vec2 wp = poolWaterAt(p);\n" +
        "    if (wp.y > 0.5 && p.y < wp.x) {\n" +
        "      float t = (wp.x - uEye.y) / d.y;\n" +
        "      for (int i = 0; i < 2; i++) {\n" +
        "        vec2 w2 = poolWaterAt(uEye + d * t);\n" +
        "        if (w2.y < 0.5) break;\n" +
        "        t = (w2.x - uEye.y) / d.y;\n" +
        "      }\n" +
        "      if (t > 0.0 && t < tEnd && poolWaterAt(uEye + d * t).y > 0.5) { q = uEye + d * t; return true; }\n" +
        "    }\n" +
        "  }\n" +
        "  float prev = 0.0;\n" +
        "  for (int i = 1; i <= 24; i++) {\n" +
        "    float t = tEnd * float(i) / 24.0;\n" +
        "    vec3 s = uEye + d * t;\n" +
        "    vec2 w = poolWaterAt(s);\n" +
        "    if (w.y > 0.5 && s.y <= w.x) {\n" +
        "      float tc = clamp((w.x - uEye.y) / d.y, prev, t);\n" +
        "      for (int k = 0; k < 2; k++) {\n" +
        "        vec2 w2 = poolWaterAt(uEye + d * tc);\n" +
        "        if (w2.y < 0.5) break;\n" +
        "        tc = clamp((w2.x - uEye.y) / d.y, prev, t);\n" +
        "      }\n" +
        "      q = uEye + d * tc;\n" +
        "      return true;\n" +
        "    }\n" +
        "    prev = t;\n" +
        "  }\n" +
        "  return false;\n" +
        "}\n" +
        "// Gelo visto de cima (perto o g-buffer o tirou e ficou o que esta embaixo). Se o raio cruza o\n" +
        "// gelo transparente em q, desenha o gelo com a luz do proprio Viewpoint na superficie (sombra\n" +
        "// do sol em q, luz do ceu, shade) por cima do que esta atras, na opacidade do gelo (neve,\n" +
        "// borda e trincas opacas). sub = o ponto atras ja passou pelo poolSubmerged.\n" +
        "bool poolIceComposite(inout vec3 col, vec3 p, bool sky, bool sub) {\n" +
        "  vec3 q;\n" +
        "  if (!poolIceHit(p, sky, q)) return false;\n" +
        "  if (!poolIceInMap(q) || length(q.xz - uEye.xz) >= PP_ICE_NEAR) return false; // ali o g-buffer manteve o gelo\n" +
        "  // a placa de gelo tem espessura (PP_ICE_RISE acima da agua): o raio passa pela altura do topo em\n" +
        "  // qt e pela agua em q. Dentro da placa em qt = o topo; fora em cima mas dentro na agua = a\n" +
        "  // lateral da placa (a borda em 3D: mais escura, azulada e quase opaca); fora nos dois = agua\n" +
        "  vec3 dv = normalize(q - uEye);\n" +
        "  vec3 qt = q - dv * (PP_ICE_RISE / max(-dv.y, 0.08));\n" +
        "  float rim;\n" +
        "  float ice = poolIce(qt, rim);\n" +
        "  bool side = false;\n" +
        "  if (ice <= 0.0) {\n" +
        "    ice = poolIce(q, rim);\n" +
        "    if (ice <= 0.0) return false;\n" +
        "    side = true;\n" +
        "  }\n" +
        "  vec3 sp = side ? q : qt;\n" +
        "  float kind = poolWaterAt(sp).y;\n" +
        "  // topo: a placa solta boia um pouco torta (ppIceTiltG do ultimo poolIce, o de qt)\n" +
        "  vec3 n = side ? normalize(vec3(-dv.x, 0.0, -dv.z))\n" +
        "                : poolIceLitNormal(normalize(ppIceNormal(sp, rim) + vec3(ppIceTiltG.x, 0.0, ppIceTiltG.y)), sp);\n" +
        "  vec3 alb = ppIceColour(sp, ice, rim, kind > 1.5 && kind < 2.5);\n" +
        "  if (side) alb = mix(alb * 0.75, vec3(0.42, 0.56, 0.62) * PP_ICE_BRIGHT, 0.4);\n" +
        "  // luz de superficie ao ar livre, estavel (a luz do pixel e a do que esta embaixo: planta, pedra...)\n" +
        "  vec4 tileLight = vec4(PP_SKY_LIGHT, 1.0);\n" +
        "  vec3 lit = shade(alb, tileLight, n, PP_SUNLIT(sp, n));\n" +
        "  if (!side) lit = poolIceReflect(lit, sp, n, PP_ICE_REFLECT * 0.5);\n" +
        "  // chegando no limite do gelo transparente o fundo de verdade da lugar ao mesmo fundo\n" +
        "  // imitado do gelo opaco de longe (sem costura entre os dois)\n" +
        "  float far = smoothstep(PP_ICE_NEAR * 0.55, PP_ICE_NEAR * 0.95, length(q.xz - uEye.xz));\n" +
        "  float a = side ? 0.9 : clamp(1.0 - ppIceClear(sp, ice, rim) * mix(1.0, PP_ICE_FAR_SEE, far), 0.0, 1.0);\n" +
        "  vec3 under = col * vec3(0.9, 0.95, 1.0);\n" +
        "  // o que esta atras nao passou pelo poolSubmerged (vazio, fora do mapa, debaixo da margem):\n" +
        "  // a agua entre o gelo e ele (caminho longo = so a cor da agua)\n" +
        "  if (!sub) {\n" +
        "    vec3 T = sky ? vec3(0.0) : exp(-ppExtK(max(kind, 1.0)) * distance(q, p) * PP_BED_ABS);\n" +
        "    under = mix(poolIceUnderFar(), under, T);\n" +
        "  }\n" +
        "  col = mix(mix(under, poolIceUnderFar(), far), lit, a);\n" +
        "  return true;\n" +
        "}\n" +
        "void main() {\n" +
        "  // vazio (nada desenhado ali; o passe do Viewpoint o descarta): se o raio passa pelo gelo\n" +
        "  // transparente de perto, o gelo com a agua por baixo (o fundo de chunks longe nem sempre existe)\n" +
        "  if (uDebugView == 0 && texture(uDepth, vUv).r >= 1.0) {\n" +
        "    vec3 ppV = vec3(0.0);\n" +
        "    if (poolIceComposite(ppV, scenePos(vUv, 0.5), true, false)) {\n" +
        "      fragColor = vec4(ppV, 1.0);\n" +
        "      return;\n" +
        "    }\n" +
        "  }\n" +
        "  poolpit_light();\n" +
        "  if (uDebugView != 0) return;\n" +
        "  float ppD = texture(uDepth, vUv).r;\n" +
        "  if (ppD >= 1.0) return;\n" +
        "  vec4 ppA = texture(uAlbedo, vUv);\n" +
        "  vec4 ppN = texture(uNormal, vUv);\n" +
        "  vec3 ppP = scenePos(vUv, ppD);\n" +
        "  // gelo opaco (longe): o mesmo sombreamento do gelo de perto e, nas partes claras, o fundo\n" +
        "  // imitado (ajuste \"Gelo longe: mesmo tom do de perto\")\n" +
        "  if (abs(ppA.a - ICE_MATERIAL) < 0.01) {\n" +
        "    vec3 ppIn = poolIceLitNormal(normalize(ppN.xyz), ppP);\n" +
        "    vec3 ppLit = poolIceReflect(shade(ppA.rgb, vec4(PP_SKY_LIGHT, 1.0), ppIn, PP_SUNLIT(ppP, ppIn)), ppP, ppIn, PP_ICE_REFLECT * 0.5);\n" +
        "    float ppRimF;\n" +
        "    float ppIceF = PP_ICE_FAR_SEE > 0.0 ? poolIce(ppP, ppRimF) : 0.0;\n" +
        "    // bem longe o ruido da neve serrilharia: vale a transparencia media (a mesma neve do ppIceFar)\n" +
        "    float ppFarK = smoothstep(45.0, 110.0, length(ppP - uEye));\n" +
        "    float ppSee = ppIceF > 0.0 ? mix(ppFarK < 1.0 ? ppIceClear(ppP, ppIceF, ppRimF) : 0.0, PP_ICE_CLEAR * (1.0 - clamp(uPP[34] * 0.35, 0.0, 0.8)), ppFarK) * PP_ICE_FAR_SEE : 0.0;\n" +
        "    fragColor.rgb = mix(ppLit, poolIceUnderFar(), ppSee);\n" +
        "    return;\n" +
        "  }\n" +
        "  if (ppA.a > 0.625 && ppA.a < 0.875) {\n" +
        "    fragColor.rgb = poolReflect(fragColor.rgb, ppP, normalize(ppN.xyz), ppN.a, PP_REFLECT);\n" +
        "    return;\n" +
        "  }\n" +
        "  // planta boiando (Flora): na linha d'agua, nao e \"submersa\"; a cera da folha brilha um pouco no sol\n" +
        "  if (abs(ppA.a - FLORA_MATERIAL) < 0.01) {\n" +
        "    vec3 ppNf = normalize(ppN.xyz);\n" +
        "    vec3 ppV = normalize(uEye - ppP);\n" +
        "    vec3 ppR = reflect(-ppV, ppNf);\n" +
        "    // cera da folha: reflete o ceu (Fresnel, forte olhando rasante) e o sol num brilho fino + largo\n" +
        "    float ppFr = (0.03 + 0.97 * pow(1.0 - max(dot(ppNf, ppV), 0.0), 5.0)) * 0.55;\n" +
        "    fragColor.rgb = mix(fragColor.rgb, poolSkyReflection(ppR), min(ppFr, 0.3) * clamp(ppN.a, 0.0, 1.0));\n" +
        "    float ppSd = max(dot(ppR, uSunDir), 0.0);\n" +
        "    float ppGl = (pow(ppSd, 90.0) * 0.45 + pow(ppSd, 16.0) * 0.05) * uSunStrength * PP_SUNLIT(ppP, ppNf);\n" +
        "    fragColor.rgb += uSunColor * ppGl;\n" +
        "    return;\n" +
        "  }\n" +
        "  vec2 wm = poolWaterAt(ppP);\n" +
        "  float wd = wm.y > 0.5 ? wm.x - ppP.y : 0.0;\n" +
        "  bool ppSub = wd > 0.0;\n" +
        "  if (ppSub) {\n" +
        "    vec3 ppNs = normalize(ppN.xyz + vec3(0.0, 1.0e-4, 0.0));\n" +
        "    vec3 ppDry = fragColor.rgb;\n" +
        "    // debaixo d'agua tudo pega a luz do ceu que entra na agua, a mesma do fundo: modelos (cadeira,\n" +
        "    // zumbi, o jogador) e plantas trazem a propria luz (a do quadrado deles: quase preta abaixo do\n" +
        "    // z0, ou o ceu inteiro das folhas) e ficavam acesos no escuro ou chapados; nem mais escuro\n" +
        "    // (a luz minima chapada) nem mais claro que ela\n" +
        "    vec3 ppSkyC = shade(ppA.rgb, vec4(PP_SKY_LIGHT, 1.0), ppNs, PP_SUNLIT(ppP, ppNs));\n" +
        "    vec3 ppC = clamp(fragColor.rgb, ppSkyC * 0.8, ppSkyC * 1.1);\n" +
        "    // vegetacao submersa (cartoes de planta, material de folhagem) nao pega a sombra do fundo: escurece\n" +
        "    // (a cor E o albedo: o poolSubmerged usa o albedo como luz minima, e com o albedo cheio a\n" +
        "    // planta voltava a ficar clara)\n" +
        "    float ppLeaf = ppA.a > 0.875 ? mix(1.0, PP_PLANT_LIGHT, smoothstep(0.0, 0.25, wd)) : 1.0;\n" +
        "    ppC = poolSubmerged(ppC * ppLeaf, ppA.rgb * ppLeaf, ppP, ppNs, wd, wm.y);\n" +
        "    // agua rasinha na beira entra aos poucos: o limite seco/molhado no fundo da margem fazia\n" +
        "    // \"cones\" de areia mais clara recortados nos cantos do tile\n" +
        "    fragColor.rgb = mix(ppDry, ppC, smoothstep(0.0, 0.25, wd));\n" +
        "  }\n" +
        "  // gelo transparente na frente (so pontos que podem estar abaixo de alguma linha d'agua)\n" +
        "  vec3 ppC = fragColor.rgb;\n" +
        "  if ((ppSub || ppP.y < poolLineTop()) && poolIceComposite(ppC, ppP, false, ppSub)) fragColor.rgb = ppC;\n" +
        "}\n";

    /**
     * Colour applyFar writes into far tiles for water; poolFarWater recognises it again in the far
     * shader with a tolerance of 0.6 per channel.
     */
    static final int WATER_MARK = 212313;
    /**
     * Far terrain albedo marker; patch turns it into a choice between the far water or ice colour
     * and the original.
     */
    static final String FAR_ALBEDO = "vec3 albedo = uInterior > 0.5 ? vec3(0.07, 0.065, 0.06)";
    /**
     * Far terrain shading marker, rerouted through ppFarShade so open far water also reflects.
     */
    static final String FAR_SHADE = "vec3 color = shade(albedo,";
    /**
     * Reads the far top texture at the tile clamped to 0..255, which matches a CELL of 256 tiles
     * per side.
     */
    static final String FAR_DECL = "bool poolFarWater(vec2 local) {\n" +
        "  vec3 t = texelFetch(uTop, ivec2(clamp(floor(local), vec2(0.0), vec2(255.0))), 0).rgb * 255.0;\n" +
        "  return all(lessThan(abs(t - vec3(3.0, 61.0, 89.0)), vec3(0.6)));\n" +
        "}\n";
    /**
     * Shell resolve marker; the shell water block is inserted after it, so ppW and ppIced exist
     * before the normal and albedo are mixed.
     */
    static final String SHELL_RESOLVE = "Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);";
    /**
     * ppW is 1 for a baked-floor texel whose colour is black, falls to 0 once its brightest
     * channel reaches 0.05, and is 0 for any texel without that flag.
     */
    static final String SHELL_WATER =
        "\n" +
        "  float ppW = (vFlags & FLAG_BAKED_FLOOR) != 0 ? 1.0 - smoothstep(0.0, 0.05, max(c.r, max(c.g, c.b))) : 0.0;";
    /**
     * Shell marker for shaders that write gLight; its presence selects the shell branch without
     * reflection.
     */
    static final String SHELL_GLIGHT = "gLight = vec4(uWireframe == 2 ? vec3(1.0) : s.light.rgb, s.light.a);";
    /**
     * Shell marker for shaders that shade their own colour; those also get the reflection mix
     * after it.
     */
    static final String SHELL_COLOR = "vec3 color = wetGround(shade(s.albedo, s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, uWet);";
    /**
     * Wave normal for shell water, from the world position relative to uPoolBase, with the slope
     * scaled by half of PP_LAKE_WAVES.
     */
    static final String SHELL_DECL =
        "vec3 ppShellNormal() {\n" +
        "  vec2 p = vCellWorld + vLocal.xz - uPoolBase;\n" +
        "  vec2 g = ppWaveSlope(p, length(vPos - uEye)) * PP_LAKE_WAVES * 0.5;\n" +
        "  return normalize(vec3(g.x, 1.0, g.y));\n" +
        "}\n";
    /**
     * Declaration in the post shader after which POST_UNIFORMS goes, so ppUv exists before any
     * later use of it.
     */
    static final String POST_DECL = "in vec2 vUv;";
    /**
     * First read of the scene colour in post.frag, which patch replaces with poolSSR(ppUv).
     */
    static final String POST_COLOR = "texture(uColor, ppUv).rgb";
    /**
     * Post marker tried first; the water calls go after it. POST_BLOOM and POST_TONE are the
     * fallbacks, in that order.
     */
    static final String POST_VOLUME = "color = color * volume.a + volume.rgb;";
    static final String POST_BLOOM = "if (uBloomStrength > 0.0";
    static final String POST_TONE = "color = shoulder(";

    /**
     * All output goes to standard output with a fixed prefix.
     */
    public static void log(String msg) { System.out.println("[PoolPit] " + msg); }

    /**
     * Logs a feature the first time its text is seen; later calls with the same text do nothing
     * until seen is cleared.
     */
    public static void once(String what) { if (seen.add(what)) log("ativo: " + what); }

    /**
     * Accepts any object; only the local player's own instance passes the two checks. The order
     * matters: player state and vision are read first, a world reset runs before the mod-data
     * check so sprites get fixed even without a table, and the version sync is throttled. Any
     * throwable is logged, not thrown.
     */
    public static void tick(Object animationPlayer) {
        if (!(animationPlayer instanceof IsoPlayer p)) return;
        if (animationPlayer != IsoPlayer.getInstance()) return;
        try {
            readPlayer(p);
            updateVision(p);
            Tune.init();
            KahluaTable t = GlobalModData.instance == null ? null : GlobalModData.instance.get(MODDATA);
            // Runs on a reload of tile definitions or when the sprite map no longer holds the
            // fixed sprites.
            if (worldDirty || spritesStale()) newWorld();
            if (t == null) return;
            t.rawset("javaBeat", Double.valueOf(++javaBeat));
            writeCamera(t);
            KahluaTable w = GlobalModData.instance.get(WORLD);
            // w may be null here; only the version sync below needs it.
            Lakes.tick(t, w);
            water(p);
            long now = System.currentTimeMillis();
            // The water work above runs on every tick; only the version comparison is limited to
            // once per 1000 ms.
            if (now - lastSync < 1000) return;
            lastSync = now;
            if (w == null) return;
            Object v = w.rawget("version");
            // A missing or non-numeric version reads as 0.
            double ver = v instanceof Double d ? d : 0d;
            if (ver != lastVersion) {
                boolean first = Double.isNaN(lastVersion);
                lastVersion = ver;
                rebuildFar(w);
                // On the very first sync, refreshes only if some pit squares were found; a world
                // with no pits then skips the far clear. Every later change refreshes, so removed
                // pits disappear too.
                if (!first || !far.isEmpty()) farRefresh();
            }
        } catch (Throwable e) { log("tick falhou: " + e); }
    }

    /**
     * Scratch buffers for updateVision and visionAtSurface, reused between calls.
     */
    private static final float[] visionCol = new float[3];
    private static final Vector2 visionLook = new Vector2();

    /**
     * Guarda a altura da superficie da agua quando o jogador (com PoolPitNoFall) esta logo
     * abaixo dela; NaN caso contrario.
     */
    static void updateVision(IsoPlayer p) {
        // Stays NaN unless the player is out of a vehicle, has PoolPitNoFall and sits just below a
        // surface.
        float pz = Float.NaN;
        IsoCell cell = IsoWorld.instance.getCell();
        if (cell != null && p.getVehicle() == null && p.getVariableBoolean("PoolPitNoFall")) {
            float[] col = Lakes.column(cell, p.getX(), p.getY(), p.getZ(), visionCol);
            // Example: col[0] = 1 and col[2] = 0.1 give a surface of 0.9. A z of 0.5 passes (0.5 <
            // 0.999 and 1.12 >= 0.9) and stores 1; a z of 0.2 fails (0.82 < 0.9).
            if (col != null && p.getZ() < col[0] - 0.001f && p.getZ() + EYE_UP >= col[0] - col[2]) pz = col[0];
        }
        // Written on every call, so a NaN height clears the surface vision of this player.
        visionIndex = p.playerIndex;
        visionZ = pz;
    }

    /** Passa ao LightingJNI a visao do jogador na altura da superficie da agua, se houver. */
    public static boolean visionAtSurface(int index) {
        // Read once so the NaN check and the use below see the same value.
        float pz = visionZ;
        // Only the player updateVision sampled last, and only while a surface height is stored.
        if (index != visionIndex || Float.isNaN(pz)) return false;
        try {
            IsoPlayer p = IsoPlayer.players[index];
            if (p == null || p.getVehicle() != null) return false;
            Vector2 look = p.getLookVector(visionLook);
            float cone = LightingJNI.calculateVisionCone(p);
            // The player's own look, vision cone and traits are passed; only the height is
            // replaced, as the stored surface height plus 32.
            LightingJNI.playerSet(p.getX(), p.getY(), pz + 32f, look.x, look.y, false,
                p.reanimatedCorpse != null, p.isGhostMode(), p.hasTrait(CharacterTrait.SHORT_SIGHTED),
                p.getEffectiveFatigue(), p.getDetectionRange(), cone);
            once("visao do jogador na superficie da agua (zumbis da margem o veem)");
            return true;
        } catch (Throwable e) {
            // Any failure returns false, the same answer as when no surface vision is stored.
            return false;
        }
    }

    static final String POST_SSR = "vec3 poolSSR(vec2 uv) {\n  vec3 base = texture(uColor, uv).rgb;\n  vec4 alb = texture(uAlbedo, uv);\n  if (alb.a < 0.625 || alb.a > 0.875 || uPoolPitUnder > 0.5) return base;\n  float d = texture(uDepth, uv).r;\n  if (d >= 1.0) return base;\n  vec3 pos = scenePos(uv, d);\n  if (poolIceAt(pos) > 0.0) return base; // gelo: sem o espelho da agua\n  vec3 v = normalize(pos - uEye);\n  if (v.y > -0.005) return base;\n  vec2 g;\n  float hh;\n  poolSlope(pos, -1.0, g, hh);\n  vec3 n = normalize(vec3(g.x * PP_WARP, 1.0, g.y * PP_WARP));\n  vec3 r = reflect(v, n);\n  r.y = max(r.y, 0.02);\n  r = normalize(r);\n  mat4 vp = inverse(uInvViewProjection);\n  float t = 0.3;\n  vec2 hitUv = vec2(-1.0);\n  for (int i = 0; i < 26; i++) {\n    vec3 p = pos + r * t;\n    vec4 cp = vp * vec4(p, 1.0);\n    if (cp.w <= 0.0) break;\n    vec2 suv = cp.xy / cp.w * 0.5 + 0.5;\n    if (suv.x < 0.0 || suv.y < 0.0 || suv.x > 1.0 || suv.y > 1.0) break;\n    float sd = texture(uDepth, suv).r;\n    if (sd < 1.0) {\n      float scene = distance(scenePos(suv, sd), uEye), ray = distance(p, uEye);\n      if (scene < ray - 0.05 && ray - scene < t * 0.3 + 0.6) { hitUv = suv; break; }\n    }\n    t = t * 1.2 + 0.08;\n  }\n  if (hitUv.x < 0.0) return base;\n  vec3 refl = texture(uColor, hitUv).rgb;\n  float fres = 0.02 + 0.98 * pow(1.0 - clamp(dot(-v, n), 0.0, 1.0), 5.0);\n  float edge = smoothstep(0.0, 0.1, min(min(hitUv.x, hitUv.y), min(1.0 - hitUv.x, 1.0 - hitUv.y)));\n  float far = 1.0 - smoothstep(60.0, 140.0, distance(pos, uEye));\n  return mix(base, refl, clamp(fres, 0.0, PP_REFLECT) * edge * far);\n}\n";
    static final String POST_UNIFORMS = "\nvec2 ppUv;\nuniform float uPoolPitUnder;\nuniform float uPoolPitTime;\nuniform float uPoolSurfY;\nuniform vec4 uPoolBubbles[64];\nuniform int uPoolBubbleCount;\n";
    static final String POST_UNDER = "vec3 poolUnderwater(vec3 color, float depth, vec3 pos) {\n  float pp = clamp(uPoolPitUnder, 0.0, 1.0);\n  if (pp <= 0.001) return color;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 dir = far - uEye;\n  float rayLen = length(dir);\n  dir /= max(rayLen, 1.0e-4);\n  if (depth >= 1.0 || rayLen > 48.0) rayLen = 48.0;\n  float kind = poolWaterAt(uEye).y; // tipo da agua onde a camera esta (piscina = limpa)\n  if (kind < 0.5) kind = 1.0;\n  float blood = clamp(poolBloodAt(uEye), 0.0, 3.0) * 0.2; // fundo leve; as nuvens sao o volume (poolBloodVolume)\n  vec3 ext = ppExtK(kind) + ppBloodExt(blood);\n  float scat = ppScatK(kind) + 0.02 * blood;\n  const int STEPS = 12;\n  float stepLen = rayLen / float(STEPS);\n  float dither = ign(gl_FragCoord.xy);\n  vec3 stepT = exp(-ext * stepLen);\n  vec3 sunDir = normalize(uPoolSunDir);\n  float sunUp = max(sunDir.y, 0.15);\n  float surf = uPoolSurfY > 9000.0 ? uEye.y + 1.0 : uPoolSurfY;\n  // debaixo do gelo: pouca luz passa (o gelo leitoso espalha e a neve por cima tapa)\n  float roof = mix(1.0, 0.3, poolIceShade(uEye, 0.6));\n  float mu = dot(dir, sunDir);\n  float phase = 0.0795775 * 0.64 / pow(1.36 - 1.2 * mu, 1.5) * 3.0 + 0.08; // mais luz olhando para o sol\n  // luz do ceu que entra na agua: a mesma que ilumina o jogador e o fundo (so a cor da nevoa, que\n  // de noite e quase preta, deixava tudo preto em volta de um jogador aceso)\n  vec3 skyIn = max(uPoolSky, uFogColor);\n  vec3 S = vec3(0.0), T = vec3(1.0);\n  for (int i = 0; i < STEPS; i++) {\n    vec3 p = uEye + dir * stepLen * (float(i) + dither);\n    float below = max(surf - p.y, 0.0);\n    vec3 amb = skyIn * exp(-ext * below) * roof;\n    vec2 cp = uPoolWorld - (p.xz + sunDir.xz * below / sunUp);\n    float shaft = mix(1.0, clamp(ppCaustic(cp) * 0.6, 0.0, 3.0), PP_SHAFTS * roof);\n    vec3 sun = uPoolSunCol * phase * exp(-ext * below / sunUp * 1.1) * shaft * roof * roof;\n    vec3 light = (amb + sun) * scat;\n    S += (light - light * stepT) / ext * T;\n    T *= stepT;\n  }\n  S = mix(S, vec3(dot(S, vec3(0.333))) * vec3(1.8, 0.12, 0.1), clamp(blood, 0.0, 1.0));\n  return mix(color, color * T + S * PP_BRIGHT, pp);\n}\n// Gelo transparente: o g-buffer guarda o que esta embaixo (fundo, pedras, peixes, ja com a cor da\n// agua); aqui o raio da camera acha onde cruza a linha d'agua e, se ali e gelo, desenha o gelo\n// por cima: neve, borda quebrada e trincas opacas; gelo limpo deixa ver (so um reflexo do ceu).\nfloat ppLineAt(vec3 p) { vec2 wm = poolWaterAt(p); return wm.y < 0.5 ? -1.0e4 : wm.x; }\nvec3 poolIceOverlay(vec3 color, float depth, vec3 pos) {\n  if (uPoolIceAny <= 0.0 || uPoolMap.z <= 0.0) return color;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 d = far - uEye;\n  float dist = length(d);\n  d /= max(dist, 1.0e-4);\n  if (depth >= 1.0) dist = 400.0;\n  if (abs(d.y) < 1.0e-4) return color;\n  float L = ppLineAt(depth < 1.0 ? pos : uEye);\n  if (L < -9000.0) L = ppLineAt(uEye);\n  if (L < -9000.0) return color;\n  if (uEye.y > L) return color; // visto de cima: desenhado no passe de luz (luz do Viewpoint)\n  float t = (L - uEye.y) / d.y;\n  for (int i = 0; i < 2; i++) {\n    float L2 = ppLineAt(uEye + d * t);\n    if (L2 < -9000.0) break;\n    t = (L2 - uEye.y) / d.y;\n  }\n  if (t <= 0.0 || t >= dist - 0.005) return color;\n  vec3 q = uEye + d * t;\n  if (!poolIceInMap(q)) return color;\n  float rim;\n  float ice = poolIce(q, rim);\n  if (ice <= 0.0) return color;\n  float kind = poolWaterAt(q).y;\n  bool pool = kind > 1.5 && kind < 2.5;\n  vec3 n = ppIceNormal(q, rim);\n  vec3 sd = normalize(uPoolSunDir);\n  bool below = uEye.y < q.y;\n  vec3 light = (max(uPoolSky, uFogColor) * 0.9 + uPoolSunCol * max(dot(n, sd), 0.0) * 0.55) * (below ? 0.4 : 1.0);\n\n  vec3 col = ppIceColour(q, ice, rim, pool) * light;\n  float a = clamp(1.0 - ppIceClear(q, ice, rim) * (1.0 - smoothstep(PP_ICE_NEAR * 0.55, PP_ICE_NEAR * 0.95, length(q.xz - uEye.xz))), 0.0, 1.0);\n  vec3 under = color * vec3(0.9, 0.95, 1.0);\n  if (!below) {\n    float fres = 0.02 + 0.98 * pow(1.0 - clamp(dot(n, -d), 0.0, 1.0), 5.0);\n    under = mix(under, uFogColor * vec3(0.8, 0.9, 1.0), min(fres, 1.0) * PP_ICE_REFLECT);\n    col += uPoolSunCol * pow(max(dot(reflect(d, n), sd), 0.0), 120.0) * 0.6 * PP_ICE_REFLECT;\n  }\n  return mix(under, col, a);\n}\nvec3 poolBubbles(vec3 color, float depth, vec3 pos) {\n  if (uPoolBubbleCount <= 0) return color;\n  vec3 dir = normalize(scenePos(ppUv, 1.0) - uEye);\n  float sceneDist = depth < 1.0 ? distance(pos, uEye) : 1.0e6;\n  vec3 base = texture(uColor, ppUv).rgb;\n  vec3 ratio = clamp(color / max(base, vec3(1.0e-3)), vec3(0.0), vec3(4.0)); // o que a agua fez neste pixel\n  vec3 sunDir = normalize(uPoolSunDir);\n  vec3 lightCol = uPoolSunCol * 0.5 + max(uPoolSky, uFogColor) * 0.7;\n  for (int i = 0; i < uPoolBubbleCount; i++) {\n    vec4 b = uPoolBubbles[i];\n    bool drop = b.w < 0.0; // respingo (gota no ar)\n    float rad = abs(b.w);\n    float squash = drop ? 1.0 : mix(1.0, 0.72, smoothstep(0.008, 0.03, rad));\n    vec3 sc = vec3(1.0, 1.0 / squash, 1.0);\n    vec3 ro = (uEye - b.xyz) * sc, rd = dir * sc;\n    float qa = dot(rd, rd), qb = dot(ro, rd), qc = dot(ro, ro) - rad * rad;\n    float disc = qb * qb - qa * qc;\n    if (disc <= 0.0) continue;\n    float th = (-qb - sqrt(disc)) / qa;\n    if (th <= 0.0 || th > sceneDist) continue;\n    vec3 nrm = normalize((ro + rd * th) * sc);\n    float ndv = clamp(dot(nrm, -dir), 0.0, 1.0);\n    float rim = pow(1.0 - ndv, 2.5);\n    vec2 off = vec2(nrm.x, -nrm.y) * 0.006 * (1.0 - ndv);\n    vec3 behind = texture(uColor, clamp(ppUv + off, vec2(0.001), vec2(0.999))).rgb * ratio;\n    float spec = pow(max(dot(reflect(dir, nrm), sunDir), 0.0), 80.0);\n    if (drop) {\n      vec3 dcol = mix(behind * 1.15, lightCol * 1.8, clamp(rim * 1.2, 0.0, 1.0)) + uPoolSunCol * spec * 2.0;\n      color = mix(color, dcol, 0.8 * clamp(1.0 - th / 40.0, 0.0, 1.0));\n      continue;\n    }\n    vec3 bub =mix(behind * 1.06, lightCol * ratio * 1.6, clamp(rim * PP_BUB_RIM, 0.0, 1.0)) + uPoolSunCol * spec * 1.5;\n    float alpha = PP_BUB_ALPHA * clamp(1.0 - th / 14.0, 0.0, 1.0);\n    color = mix(color, bub, alpha);\n  }\n  return color;\n}\n";
    static final String POST_BLOOD = "const float PP_BLOOD_K = 6.0;\nvec3 poolBloodVolume(vec3 color, float depth, vec3 pos) {\n  if (uPoolBlood.w <= 0.0) return color;\n  bool under = uPoolPitUnder > 0.5;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 dir = far - uEye;\n  float dist = length(dir);\n  dir /= max(dist, 1.0e-4);\n  if (depth >= 1.0) dist = 60.0;\n  float t0 = 0.0, t1 = min(dist, 40.0);\n  if (!under) {\n    vec2 wm = poolWaterAt(pos);\n    if (depth >= 1.0 || wm.y < 0.5 || dir.y > -0.01) return color;\n    float tIn = (wm.x - uEye.y) / dir.y;\n    if (tIn > dist + 0.05) return color;\n    t0 = max(tIn, 0.0);\n    // pixel da propria superficie: o volume continua por baixo dela ate o fundo\n    t1 = pos.y > wm.x - 0.05 ? t0 + 12.0 : dist;\n  }\n  if (t1 <= t0) return color;\n  // trechos que cobrem t0..t1 (as bordas andam por pixel: as celulas da grade nao viram blocos);\n  // em cada trecho a camada de sangue e integrada (poolBloodSegment), sem fatias\n  const int STEPS = 16;\n  float dl = (t1 - t0) / float(STEPS);\n  float dither = ign(gl_FragCoord.xy + 17.0);\n  vec3 T = vec3(1.0), S = vec3(0.0);\n  vec3 lit = max(uPoolSky, uFogColor) * 0.6 + uPoolSunCol * 0.18;\n  vec3 wext = ppExtK(1.0);\n  for (int i = 0; i <= STEPS; i++) {\n    float ta = max(t0 + dl * (float(i) - 1.0 + dither), t0), tb = min(t0 + dl * (float(i) + dither), t1);\n    if (tb <= ta) continue;\n    float t = (ta + tb) * 0.5;\n    vec3 p = uEye + dir * t;\n    vec2 wm = poolWaterAt(p);\n    if (wm.y < 0.5 || p.y > wm.x) continue;\n    float bed = poolBedY(p.xz);\n    if (bed > -9000.0 && p.y < bed) continue;\n    float d = poolBloodSegment(uEye + dir * ta, uEye + dir * tb, uPoolT);\n    if (d <= 1.0e-5) continue;\n    float od = d * PP_BLOOD_K / 2.4494896;\n    vec3 a = vec3(1.0) - exp(-od * vec3(0.7, 1.6, 1.6));\n    vec3 light = lit * exp(-wext * max(wm.x - p.y, 0.0) * 0.8);\n    if (under) light *= exp(-wext * t * 0.5);\n    S += T * a * vec3(0.32, 0.02, 0.018) * light;\n    T *= vec3(1.0) - a;\n  }\n  return color * T + S;\n}\n";
    static final String POST_MAIN = """

void main() {
  ppUv = vUv;
  float pp = clamp(uPoolPitUnder, 0.0, 1.0);
  if (pp > 0.001) {
    vec2 wave = vec2(sin(vUv.y * 23.0 + uPoolPitTime * 1.7), cos(vUv.x * 19.0 + uPoolPitTime * 1.3));
    ppUv = clamp(vUv + wave * 0.0035 * pp * PP_WOBBLE, vec2(0.001), vec2(0.999));
  }
  poolpit_main();
}
""";

    static final Map<String, Integer> linkLevels = new ConcurrentHashMap<>();
    static final Set<String> linkTouched = ConcurrentHashMap.newKeySet();
    static boolean relinking;
    static Field progName;
    static Method progLink;
    static Method progAdopt;
    static Field tileFlags;
    static Field tileFloor;
    static volatile boolean groundBroken;
    static final Map<Integer, int[]> uniformLocs = new ConcurrentHashMap<>();
    static final long START = System.nanoTime();
    static Field irisValues;
    static volatile boolean irisBroken;
    static Field walkLowest;
    static volatile boolean walkBroken;

    private static final float[] col = new float[3];

    /** The player temporarily moved onto the zombie's square for the vision
     *  check, and the square it really stands on. */
    private static IsoMovingObject spotWho;
    private static IsoGridSquare spotSquare;

    /**
     * Vision hook: while a player floats at the water surface (off a whole
     * floor level) and the zombie is on another square, the player is parked
     * on the zombie's square until spottedExit, so the zombie can see it.
     */
    public static void spottedEnter(Object zombie, Object player) {
        // Cleared first, so a spottedExit after any early return has nothing to restore.
        spotWho = null;
        try {
            if (!(zombie instanceof IsoZombie) || !(player instanceof IsoPlayer)) {
                return;
            }
            IsoPlayer p = (IsoPlayer) player;
            // A whole-number z without PoolPitNoFall leaves the game's own vision check alone.
            if (p.getZ() == (float) Math.floor(p.getZ())
                    && !p.getVariableBoolean("PoolPitNoFall")) {
                return; // on a whole floor level: vanilla vision applies
            }
            IsoGridSquare below = ((IsoZombie) zombie).getCurrentSquare();
            IsoGridSquare above = p.getCurrentSquare();
            // Nothing to do when a square is missing or both stand on the same square.
            if (below == null || above == null || below == above) {
                return;
            }
            IsoCell cell = IsoWorld.instance.getCell();
            float[] res = cell == null ? null
                    : Lakes.column(cell, p.getX(), p.getY(), p.getZ(), spotCol);
            // The player must be no more than 0.62 below the surface. With a surface at 0.9, a z
            // of 0.3 passes (0.92 >= 0.9) and a z of 0.2 fails (0.82 < 0.9).
            if (res == null || p.getZ() + EYE_UP < res[0] - res[2]) {
                return; // no water here, or too deep under the surface
            }
            // The real square is kept so spottedExit can put the player back; spottedExit must
            // follow or the player stays parked.
            spotWho = p;
            spotSquare = above;
            p.setCurrent(below);
            once("zumbis veem quem esta na agua ou no gelo");
        } catch (Throwable t) {
            // A failure part-way leaves nothing recorded, so spottedExit will not move the player.
            spotWho = null;
        }
    }

    /**
     * Undoes spottedEnter. Returns at once when nothing was parked, so a second call is harmless.
     */
    public static void spottedExit() {
        IsoMovingObject who = spotWho;
        if (who == null) {
            return;
        }
        // Cleared before restoring, so a repeated call cannot restore twice.
        spotWho = null;
        who.setCurrent(spotSquare);
        spotSquare = null;
    }

    /** Per-player water tick: ripples, ice, cars, blood, flow, shots, strokes and more. */
    static void water(IsoPlayer player) {
        // All passes need a cell; without one the whole water tick is skipped.
        IsoCell cell = IsoWorld.instance.getCell();
        if (cell == null) {
            return;
        }

        // The guard names are also the log keys, so a failing pass is reported apart from the
        // others and the remaining passes still run.
        guard("queda", () -> {
            Ripples.track(player, player.getZ());
            if (player.getVehicle() != null) {
                Ripples.track(player.getVehicle(), player.getVehicle().getZ());
            }
        });
        guard("sons", Ripples::cutSounds);

        guard("gelo", () -> Ice.tick(player));

        guard("peso no gelo", () -> IceBreaks.player(cell, player));

        guard("carros", () -> Cars.tick(cell, player));

        guard("mapa da agua",
                () -> WaterMap.tick(cell, player.getX(), player.getY(), player.getZ()));

        guard("andar na agua", () -> Wading.player(cell, player));
        guard("sangue", () -> Blood.tick(player.getX(), player.getY()));
        guard("corpos", () -> Corpses.tick(cell, player.getX(), player.getY()));
        guard("peixes", () -> Fish.tick(cell, player));
        guard("sangrando", () -> bleeding(cell, player));

        // Stays (0, 0) unless the current block computes a flow; an array so the lambda can write
        // to it.
        float[] flow = new float[2];
        // water line for this player: the car's while it is under water in a
        // vehicle, NaN otherwise; replaced by the lake column below when present
        float[] cabInfo = new float[] {
                player.getVehicle() != null && Cars.playerUnder > 0f
                        ? Cars.playerWaterLine : Float.NaN
        };
        // Only players held up by the water (PoolPitNoFall) get a water line, ripples, current and
        // the car push.
        guard("correnteza", () -> {
            if (!player.getVariableBoolean("PoolPitNoFall")) {
                return;
            }
            float[] res = Lakes.column(cell, player.getX(), player.getY(),
                    player.getZ(), col);
            if (res != null) {
                // The lake surface plus the water relief at the player's position replaces the
                // car's water line.
                cabInfo[0] = res[0] - res[2]
                        + Relief.waterAt(player.getX(), player.getY());
            }
            // Movement ripples only when there is real depth and the player is below the surface.
            if (res != null && touchesWater(res, player.getZ())) {
                Ripples.mover(player, player.getX(), player.getY(),
                        player.getZ(), res[0] - res[2], 1f);
            }

            // current: lake flow scaled by water depth, capped at 0.22
            if (res != null) {
                // slope works out to res[1] - res[2], the height of the surface above the bed; for
                // res = {2, 0.6, 0.1} the surface is 1.9, the bed 1.4 and slope 0.5.
                float depth = res[1];
                float slope = (res[0] - res[2]) - (res[0] - depth);
                float[] slopeVec = Lakes.flowAt(cell, player.getX(),
                        player.getY(), (int) res[0]);
                if (slopeVec != null && slope > 0.02f) {
                    // Speed scales with slope up to 0.35 and then stays at CURRENT. slope 0.5
                    // gives 0.13; slope 0.1 gives 0.13 * 0.286, about 0.037.
                    float step = CURRENT * Math.min(1f, slope / 0.35f);
                    flow[0] = slopeVec[0] * step;
                    flow[1] = slopeVec[1] * step;
                    float drift = (float) Math.hypot(flow[0], flow[1]);
                    // Caps the length, keeping the direction. A slopeVec of (2, 0) at step 0.13
                    // gives 0.26, scaled by 0.22/0.26 to (0.22, 0).
                    if (drift > CURRENT_MAX) {
                        flow[0] *= CURRENT_MAX / drift;
                        flow[1] *= CURRENT_MAX / drift;
                    }
                }
            }

            // Inside this guard, so it runs only for players with PoolPitNoFall.
            Cars.pushOut(player, 0.7f);
        });
        // NaN when the player is neither under water in a car nor over a lake column.
        float cabWaterLine = cabInfo[0];
        // written every tick; NaN = no water line
        Tune.surfaceZ = cabWaterLine;
        guard("correnteza do jogador",
                () -> {
                    // setFlow skips changes under 0.003; the ripple field gets the same flow
                    // scaled by 2.5.
                    setFlow(player, flow[0], flow[1]);
                    Ripples.flow(flow[0] * 2.5f, flow[1] * 2.5f);
                });

        guard("tiros", () -> checkShot(cell, player));

        guard("ondinhas",
                () -> Ripples.tick(player.getX(), player.getY()));

        long nowW = System.nanoTime();
        // Frame time clamped to 0.1 s, so a pause does not give a large step; 0 on the first call.
        float dt = lastWater == 0L ? 0f
                : Math.min(0.1f, (nowW - lastWater) * 1e-9f);
        lastWater = nowW;

        guard("bracadas",
                () -> strokes(player, cabWaterLine, dt));

        guard("bolhas e respingos",
                () -> Bubbles.tick(cell, player));

        guard("pedacos de gelo", () -> IceShards.tick(cell));

        guard("plantas boiando", Flora::tick);

        guard("bichos",
                () -> Insects.tick(cell, player));

        guard("molhado",
                () -> Wet.tick(cell, player, dt));

        // localInWater comes from readPlayer, which sampled this same local player earlier in the
        // tick.
        if (localInWater) {
            guard("limpar",
                    () -> Swimmers.clean(player));
        }
    }

    /** Surface breaststroke splashes when a hand crosses the water line downwards. */
    static void strokes(IsoPlayer player, float waterZ, float dt) {
        // Placement of the local player's model as drawn, saved by afterPlaced; null until a
        // correction has been applied.
        Matrix4f place = SyleVex.drawnPlace;
        double[] cam;
        // Without the camera position the hands cannot be placed; this return keeps the hand
        // history as it was.
        try {
            cam = Ripples.camera();
        } catch (Exception e) {
            return;
        }
        // Splashes only while swimming at the surface, not diving, drowning or swimming on the
        // back.
        boolean swimming = !Float.isNaN(waterZ)
                && player.getVariableBoolean("PoolPitSwimming")
                && !player.getVariableBoolean("PoolPitDiving")
                && !player.getVariableBoolean("PoolPitDrowning")
                && !player.getVariableBoolean("PoolPitBackSwim");
        AnimationPlayer ap = player.getAnimationPlayer();
        // Resets both hands so the next swim does not compare against stale heights.
        if (!swimming || place == null || cam == null || ap == null) {
            SyleVex.handPrev[0] = Float.NaN;
            SyleVex.handPrev[1] = Float.NaN;
            return;
        }
        // water line in the drawn place's vertical units
        float surf = (float) ((waterZ - cam[2]) * STOREY);
        // One timestamp for both hands, checked against each hand's last splash.
        long now = System.currentTimeMillis();
        for (int h = 0; h < 2; h++) {
            // -1 when the skeleton has no bone of that name; the hand is then skipped.
            int idx = ap.getSkinningBoneIndex(HANDS[h], -1);
            if (idx < 0) {
                continue;
            }
            org.lwjgl.util.vector.Matrix4f m = ap.getModelTransformAt(idx);
            if (m == null) {
                continue;
            }
            // The bone's translation (the matrix's last column) is taken through the drawn
            // placement into the same vertical units as surf.
            place.transformPosition(handTmp.set(m.m03, m.m13, m.m23));
            float hy = handTmp.y;
            // A downward crossing: the previous height above surf + 0.03, the new one at or below
            // surf, and more than 300 ms since this hand last splashed. With surf 0.5, going from
            // 0.56 to 0.49 splashes; from 0.52 it does not.
            if (!Float.isNaN(SyleVex.handPrev[h]) && SyleVex.handPrev[h] > surf + 0.03f
                    && hy <= surf && now - handLast[h] > 300L) {
                handLast[h] = now;
                // World x and y come from the camera position minus the drawn position, as in
                // fixEye.
                float sx = (float) (cam[0] - handTmp.x);
                float sz = (float) (cam[1] - handTmp.z);
                Particles.handSplash(sx, sz, waterZ);
                Ripples.impulse(sx, sz, 0.15f);
                Ripples.sound(player, sx, sz, waterZ, "PoolPitStroke");
            }
            // Stored on every sample, splash or not, so the next frame compares against this one.
            SyleVex.handPrev[h] = hy;
        }
    }

    /** Blood stamp in the water from a hit on a character in or near it. */
    public static void bloodSplat(Object target, float power) {
        // Only characters count; failures are dropped silently so the hit itself goes on.
        try {
            if (!(target instanceof IsoGameCharacter)) {
                return;
            }
            IsoGameCharacter z = (IsoGameCharacter) target;
            IsoCell cell = IsoWorld.instance.getCell();
            if (cell == null) {
                return;
            }
            float[] res = Lakes.column(cell, z.getX(), z.getY(), z.getZ(),
                    bloodCol);
            // Skips points with no column or more than 0.3 above the surface: with a surface of
            // 0.9, a z of 1.3 is skipped and a z of 1.1 adds blood.
            if (res == null || z.getZ() > res[0] - res[2] + 0.3f) {
                return; // no water, or well above it
            }
            // never above the water surface
            Blood.add(z.getX(), z.getY(),
                    Math.min(z.getZ() + 0.35f,
                            res[0] - res[2] - 0.03f),
                    power);
            once("sangue na agua");
        } catch (Throwable t) {
        }
    }

    /**
     * Blood in the water from a bleeding player, scaled by the number of
     * bleeding parts and the frame time (clamped to 0.25s).
     */
    static void bleeding(IsoCell cell, IsoPlayer player) {
        // dt is clamped to 0.25 s and measured on every call, including ones that return early, so
        // a long gap does not turn into one large dose.
        long now = System.nanoTime();
        float dt = lastBleed == 0L ? 0f : Math.min(0.25f, (now - lastBleed) * 1e-9f);
        lastBleed = now;
        if (!player.getVariableBoolean("PoolPitNoFall")
                || player.getBodyDamage() == null) {
            return;
        }
        // Number of body parts bleeding; none means no blood.
        int bleeding = player.getBodyDamage().getNumPartsBleeding();
        if (bleeding <= 0) {
            return;
        }
        float[] res = Lakes.column(cell, player.getX(), player.getY(),
                player.getZ(), bloodCol);
        if (res != null && touchesWater(res, player.getZ())) {
            // Amount grows with bleeding parts and time: 2 parts over 0.016 s give 2 * 0.05 *
            // 0.016 = 0.0016, placed no higher than 0.03 under the surface.
            Blood.add(player.getX(), player.getY(),
                    Math.min(player.getZ() + 0.3f,
                            res[0] - res[2] - 0.03f),
                    bleeding * 0.05f * dt);
        }
    }

    /** True when there is real water depth and z is below the surface. */
    static boolean touchesWater(float[] res, float z) {
        // Surface minus bed must exceed 0.04 and z must be more than 0.02 under the surface. With
        // a surface of 0.9 and a bed of 0.5, a z of 0.85 is true and 0.89 false.
        float surface = res[0] - res[2];
        return surface - (res[0] - res[1]) > 0.04f && z < surface - 0.02f;
    }

    /** Last flow written to the player variables. */
    static float sentFlowX, sentFlowY;

    /** Writes the flow to the player variables only when it changed noticeably. */
    static void setFlow(IsoPlayer player, float x, float y) {
        // Both components must move by less than 0.003 to skip; the last sent values are shared by
        // every player passed in.
        if (Math.abs(x - sentFlowX) < 0.003f && Math.abs(y - sentFlowY) < 0.003f) {
            return;
        }
        sentFlowX = x;
        sentFlowY = y;
        player.setVariable("PoolPitFlowX", x);
        player.setVariable("PoolPitFlowY", y);
    }

    // shooting
    // time of the last shot ray handled by rayShot
    static long shotRayUsed;

    /**
     * Splashes shots on the water: a fresh shot ray is used directly; otherwise
     * a change of the PoolPitShot variable marches back along the aim ray.
     */
    static void checkShot(IsoCell cell, IsoPlayer player) {
        // Handles each fresh shot ray once by recording its time.
        if (ShotRay.fresh(shotRayUsed)) {
            shotRayUsed = ShotRay.at;
            rayShot(cell, player);
        }
        float shot = player.getVariableFloat("PoolPitShot", 0f);
        // The first value, or an unchanged one, only updates lastShot.
        if (Float.isNaN(lastShot) || shot == lastShot) {
            lastShot = shot;
            return;
        }
        lastShot = shot;
        // A ray handled in the last 1500 ms already made the splash for this shot.
        if (shotRayUsed != 0L && System.currentTimeMillis() - shotRayUsed < 1500L) {
            return; // already handled by the shot ray
        }
        try {
            // The aim hit is preferred; the mouse hit is the fallback.
            MousePick.Hit hit = MousePick.aimHit;
            if (hit == null) {
                hit = MousePick.hit;
            }
            if (hit == null) {
                return;
            }
            boolean wasUnderWater = false;
            // Walks from the hit back toward the shooter in 0.12 steps up to 60 units, converting
            // the vertical component with STOREY. It gives up if there is no column within the
            // first 1.5 units; once under water, the first point above the surface marks where the
            // shot went in.
            for (float d = 0f; d < 60f; d += 0.12f) {
                float x = (float) (hit.x() - hit.dirX() * d);
                float y = (float) (hit.y() - hit.dirY() * d);
                float z = (float) (hit.z() - hit.dirUp() * d / STOREY);
                float[] res = Lakes.column(cell, x, y, z, shotCol);
                if (res == null) {
                    if (!wasUnderWater && d > 1.5f) {
                        return;
                    }
                } else {
                    float surface = res[0] - res[2];
                    if (!(z <= surface + 0.02f)) {
                        // crossed the surface coming out of the water
                        if (wasUnderWater) {
                            if (Ice.at(cell, x, y, res) > 0f) {
                                iceShot(player, x, y, surface, (int) res[0]);
                                return;
                            }
                            shotSplash(player, x, y, surface);
                            once("tiro na agua faz onda");
                        }
                        return;
                    }
                    wasUnderWater = true;
                }
            }
        } catch (Throwable t) {
        }
    }

    /** Splash of a shot on open water, sized by the held weapon. */
    static void shotSplash(IsoPlayer player, float x, float y, float surface) {
        // Defaults for an empty hand. For a weapon, power = 0.45 + 0.45 * max damage clamped to
        // 0.5..2.4 (max damage 2 gives 1.35), and the pellet count is clamped to 1..8.
        float power = 1.2f;
        int pellets = 1;
        try {
            if (player.getPrimaryHandItem() instanceof HandWeapon weapon) {
                power = Math.max(0.5f, Math.min(2.4f, 0.45f + weapon.getMaxDamage() * 0.45f));
                pellets = Math.max(1, Math.min(8, weapon.getProjectileCount()));
            }
        } catch (Throwable t) {
        }
        Ripples.sound(null, x, y, surface, "PoolPitBulletWater");
        if (pellets <= 1) {
            Ripples.splash(x, y, 0.6f + power * 0.35f);
            Particles.splash(x, y, surface, power, 0.03f);
            return;
        }
        // Several pellets scatter within ±0.25 of the hit, each with a smaller splash than a
        // single shot.
        Random random = new Random();
        for (int p = 0; p < pellets; p++) {
            float px = x + (random.nextFloat() - 0.5f) * 0.5f;
            float py = y + (random.nextFloat() - 0.5f) * 0.5f;
            Ripples.splash(px, py, 0.35f + power * 0.15f);
            Particles.splash(px, py, surface, power * 0.4f, 0.02f);
        }
    }

    /** Marches the shot ray and splashes at the first point under the surface. */
    static void rayShot(IsoCell cell, IsoPlayer player) {
        // Starts as above, so a ray whose first sample is already under the surface splashes
        // there. It marches from 0.3 in 0.08 steps to the ray length plus 0.05, and splashes at
        // the first point within 0.01 of the surface or below that follows a point above.
        boolean above = true;
        double len = ShotRay.len;
        for (double d = 0.3; d <= len + 0.05; d += 0.08) {
            float x = (float) (ShotRay.ox + ShotRay.dx * d);
            float y = (float) (ShotRay.oy + ShotRay.dy * d);
            float z = ShotRay.zAt(d);
            float[] res = Lakes.column(cell, x, y, z, shotCol);
            if (res == null) {
                above = true;
            } else {
                float surface = res[0] - res[2];
                if (z > surface + 0.01f) {
                    above = true;
                } else if (above) {
                    if (Ice.at(cell, x, y, res) > 0f) {
                        iceShot(player, x, y, surface, (int) res[0]);
                    } else {
                        shotSplash(player, x, y, surface);
                        once("tiro na agua faz onda");
                    }
                    return;
                }
            }
        }
    }

    /** Shot on ice: sound, ice particles, marks and cracks around each pellet. */
    static void iceShot(IsoPlayer player, float x, float y, float surface, int level) {
        // Same weapon-based power and pellet count as shotSplash.
        float power = 1.2f;
        int pellets = 1;
        try {
            if (player.getPrimaryHandItem() instanceof HandWeapon weapon) {
                power = Math.max(0.5f, Math.min(2.4f, 0.45f + weapon.getMaxDamage() * 0.45f));
                pellets = Math.max(1, Math.min(8, weapon.getProjectileCount()));
            }
        } catch (Throwable t) {
        }
        Ripples.sound(null, x, y, surface, "IcePickHit");
        Random random = new Random();
        IsoCell cell = IsoWorld.instance.getCell();
        // Collects the cells that the circle and point breaks touch, so breakCells handles them
        // together once after all pellets.
        HashMap map = new HashMap<>();
        for (int p = 0; p < pellets; p++) {
            float px = pellets > 1 ? x + (random.nextFloat() - 0.5f) * 0.5f : x;
            float py = pellets > 1 ? y + (random.nextFloat() - 0.5f) * 0.5f : y;
            Particles.iceBurst(px, py, surface, pellets > 1 ? power * 0.45f : power);
            IceMarks.add(px, py, pellets > 1 ? power * 0.4f : power);
            if (cell != null) {
                // Only squares that carry ice are cracked.
                float ice = IceBreaks.cellIce(px, py,
                        Ice.of(cell.getGridSquare((int) Math.floor(px), (int) Math.floor(py), level)));
                if (ice > 0f) {
                    // thinner ice cracks wider
                    IceBreaks.circle(cell, px, py,
                            (pellets > 1 ? 0.06f : 0.05f + 0.05f * power) * (1.6f - 0.6f * Math.min(1f, ice)),
                            level, map);
                    IceBreaks.point(cell, px, py, level, map);
                }
            }
        }
        if (cell != null) {
            IceBreaks.breakCells(cell, map, level, x, y, 0.5f, true);
        }
        once("tiro no gelo (lascas)");
    }

    /**
     * Wall-clock milliseconds when the local player last came up from under water; 0 means no
     * pending lens effect.
     */
    static volatile long exitAt;
    /** The place transform the hands are drawn with. */
    static volatile org.joml.Matrix4f drawnPlace;

    /**
     * Caches the local player's water state: in water, submersion depth
     * (including a submerged car) and the time it last came up.
     */
    static void readPlayer(IsoPlayer player) {
        // A different body, or a dead one, resets the shared state, so no eye correction or lens
        // effect carries over.
        if (player != lastPlayer || player.isDead()) {
            // new body or death: reset the shared state
            lastPlayer = player;
            wasUnder = false;
            exitAt = 0L;
            eyeFix = null;
            if (player.isDead()) {
                under = 0f;
                localInWater = false;
                return;
            }
        }
        // Read fresh on every call from the player variables and, in a vehicle, from the car.
        localInWater = player.getVariableBoolean("PoolPitBlock");
        under = Math.max(player.getVariableFloat("PoolPitUnder", 0f),
                player.getVehicle() == null ? 0f : Cars.playerUnder);
        boolean now = under > 0.5f;
        // Moving from under (above 0.5) to not under starts the lens fade of lensWet.
        if (wasUnder && !now) {
            exitAt = System.currentTimeMillis();
        }
        wasUnder = now;
        lastX = player.getX();
        lastY = player.getY();
    }

    /**
     * World tick without a live local player: clears the player water state
     * and keeps the corpses around the last known position ticking.
     */
    public static void worldTick() {
        // Does nothing while a live local player exists; then tick handles the state.
        try {
            IsoPlayer local = IsoPlayer.getInstance();
            if (local != null && !local.isDead()) {
                return;
            }
            under = 0f;
            localInWater = false;
            wasUnder = false;
            exitAt = 0L;
            eyeFix = null;
            IsoCell cell = IsoWorld.instance.getCell();
            // lastPlayer is non-null only once some player was sampled, so lastX and lastY hold a
            // real position.
            if (cell != null && lastPlayer != null) {
                Corpses.tick(cell, lastX, lastY);
            }
        } catch (Throwable t) {
        }
    }

    /** Wet lens amount: 1 right after surfacing, fading to 0 over 5 seconds. */
    public static float lensWet() {
        // Linear fade over 5000 ms: 2.5 s after surfacing returns 0.5, and 5 s or later returns 0.
        long exit = exitAt;
        if (exit == 0L) {
            return 0f;
        }
        float t = (System.currentTimeMillis() - exit) / 5000f;
        return t >= 1f ? 0f : 1f - t;
    }

    /** One failing pass must not silence the rest of the tick. */
    static void guard(String name, Runnable pass) {
        // Throwable also catches Errors, so one broken pass cannot stop the passes after it.
        try {
            pass.run();
        } catch (Throwable t) {
            // log each pass's error at most once per 30s
            long now = System.currentTimeMillis();
            // Per-name time of the last logged error; the first error and any after 30 s are
            // logged.
            Long last = guardLog.get(name);
            if (last == null || now - last > 30000L) {
                guardLog.put(name, now);
                log("erro em " + name + ": " + t);
            }
        }
    }

    /**
     * Fills the Lua "cam" table: view active, pitch, third person, yaw and
     * the mouse ray direction when there is one.
     */
    static void writeCamera(se.krka.kahlua.vm.KahluaTable hud) {
        // The Lua side must provide a "cam" table; without it nothing is written.
        Object camObj = hud.rawget("cam");
        if (!(camObj instanceof KahluaTable)) {
            return;
        }
        se.krka.kahlua.vm.KahluaTable cam = (se.krka.kahlua.vm.KahluaTable) camObj;
        // Java Booleans are written so the Lua side reads true or false.
        cam.rawset("active", viewActive() ? Boolean.TRUE : Boolean.FALSE);
        cam.rawset("pitch", cameraPitch());
        try {
            if (thirdActive == null) {
                thirdActive = Class.forName("viewpoint.core.View").getField("thirdPerson");
            }
            // Any failure reading third person writes false.
            cam.rawset("third", thirdActive.getBoolean(null) ? Boolean.TRUE : Boolean.FALSE);
        } catch (Throwable t) {
            cam.rawset("third", Boolean.FALSE);
        }
        try {
            if (lookYaw == null) {
                lookYaw = Class.forName("viewpoint.input.Look").getField("yaw");
            }
            // Lua may force the look yaw
            Object forced = cam.rawget("forceYaw");
            if (forced instanceof Double) {
                // A forced yaw from Lua is written into the look state before reading back, so the
                // yaw written below is the forced one.
                lookYaw.setFloat(null, ((Double) forced).floatValue());
            }
            cam.rawset("yaw", (double) lookYaw.getFloat(null));
        } catch (Throwable t) {
            // Writing nil removes the "yaw" key for Lua when the look state cannot be read.
            cam.rawset("yaw", null);
        }
        try {
            if (mouseHit == null) {
                mouseHit = Class.forName("viewpoint.render.MousePick").getField("hit");
            }
            Object hit = mouseHit.get(null);
            if (hit != null) {
                // The direction accessors are looked up by name on each call, through the hit's
                // own class.
                Class<?> hitCls = hit.getClass();
                cam.rawset("dirX", ((Number) hitCls.getMethod("dirX").invoke(hit)).doubleValue());
                cam.rawset("dirY", ((Number) hitCls.getMethod("dirY").invoke(hit)).doubleValue());
                cam.rawset("dirUp", ((Number) hitCls.getMethod("dirUp").invoke(hit)).doubleValue());
                cam.rawset("hasDir", Boolean.TRUE);
            } else {
                cam.rawset("hasDir", Boolean.FALSE);
            }
        } catch (Throwable t) {
            cam.rawset("hasDir", Boolean.FALSE);
        }
    }

    /** Por celda de 256x256 (clave {@link #cellKey}): indice de casilla dentro de la celda -> color de piscina. */
    static volatile java.util.Map<Long, java.util.Map<Integer, Integer>> far = new java.util.concurrent.ConcurrentHashMap<>();

    /** Cache de colores de {@code FarTiles.of(nombre)}. */
    static final java.util.concurrent.ConcurrentHashMap<String, Integer> colours = new java.util.concurrent.ConcurrentHashMap<>();

    /** Colores de las variantes de agua del Viewpoint. */
    static volatile int[] waterColours;

    /**
     * Scratch column buffer for the remote-player check in noFall.
     */
    private static final float[] remoteCol = new float[3];

    /** Altura del pivote sobre el que se inclina el modelo. */
    static volatile float pivot = 0.55f;

    /**
     * Character whose model is being captured; set by beforeCapture and read by afterPlaced.
     */
    static volatile IsoGameCharacter capturing;

    /** Desplazamiento del ojo aplicado en {@code Eye.put}, suavizado entre frames. */
    private static final float[] eyeOff = new float[3];

    /**
     * Weak keys, so entries go away with the character. The one-element array holds how far
     * ragdollStart raised the character.
     */
    private static final Map<IsoGameCharacter, float[]> ragdollLift = new java.util.WeakHashMap<>();

    /**
     * Synchronized, since ragdollPitchStart and ragdollPitch may both reach it; weak keys drop
     * dead characters.
     */
    private static final Map<IsoGameCharacter, double[]> ragPitch = Collections.synchronizedMap(new WeakHashMap<IsoGameCharacter, double[]>()); // [actitud inicial, inicio en nanos]

    /** [segundos en pie flotando, mezcla 0..1 de la inclinacion, ultimo nanoTime] */
    private static final java.util.Map<IsoGameCharacter, double[]> stuckUp = new java.util.WeakHashMap<>();

    /** [altura suavizada, ultimo nanoTime] */
    private static final java.util.Map<IsoGameCharacter, double[]> floatState = new java.util.WeakHashMap<>();

    /**
     * One buffer per thread, so waterSquare can be called from different threads without sharing
     * scratch space.
     */
    private static final ThreadLocal<float[]> splatCol = ThreadLocal.withInitial(() -> new float[3]);

    /**
     * True only for the local player, and only while readPlayer found it in water.
     */
    public static boolean inWater(Object ch) {
        return localInWater && ch == IsoPlayer.getInstance();
    }

    /**
     * Cell x in the high 32 bits and cell y, unsigned, in the low 32. (1, 2) gives
     * 0x0000000100000002 and (-1, 0) gives 0xFFFFFFFF00000000.
     */
    static long cellKey(int cx, int cy) {
        return ((long) cx << 32) ^ (cy & 0xFFFFFFFFL);
    }

    /** Rehace {@link #far} con las casillas de cada pozo de la tabla {@code pits}. */
    static void rebuildFar(KahluaTable world) {
        // Built in a new map and swapped in whole, so applyFar sees either the old table or the
        // new one.
        java.util.Map<Long, java.util.Map<Integer, Integer>> m = new java.util.concurrent.ConcurrentHashMap<>();
        if (world.rawget("pits") instanceof KahluaTable pits)
            for (int i = 1; i <= pits.len(); i++) {
                if (!(pits.rawget(i) instanceof KahluaTable pit)) continue;
                if (!(pit.rawget("squares") instanceof KahluaTable sqs)) continue;
                for (int k = 1; k <= sqs.len(); k++) {
                    if (!(sqs.rawget(k) instanceof KahluaTable s)) continue;
                    if (!(s.rawget("x") instanceof Double fx) || !(s.rawget("y") instanceof Double fy)) continue;
                    // Tile index inside its cell is localY * 256 + localX. For x = 300, y = -5:
                    // cell (1, -1), local (44, 251), index 251 * 256 + 44 = 64300. floorDiv keeps
                    // negative coordinates in the right cell.
                    int x = (int) Math.floor(fx), y = (int) Math.floor(fy);
                    int cx = Math.floorDiv(x, CELL), cy = Math.floorDiv(y, CELL);
                    m.computeIfAbsent(cellKey(cx, cy), key -> new java.util.concurrent.ConcurrentHashMap<>())
                     .put((y - cy * CELL) * CELL + (x - cx * CELL), WATER_MARK);
                }
            }
        // Entries missing any piece (pit, squares, numeric x and y) are skipped, not reported.
        far = m;
    }

    public static boolean farRefresh() {
        try {
            // Clears the renderer's far world through reflection; false and a log line on failure.
            Class.forName("viewpoint.far.FarWorld").getMethod("clear").invoke(null);
            return true;
        } catch (Throwable t) { log("farRefresh falhou: " + t); return false; }
    }

    /**
     * Null names give -1. Only non-negative colours are cached, so a lookup that failed is tried
     * again on the next call.
     */
    static int colourOf(String name) {
        if (name == null) return -1;
        Integer hit = colours.get(name);
        if (hit != null) return hit;
        try {
            java.lang.reflect.Method of = Class.forName("viewpoint.far.FarTiles").getDeclaredMethod("of", String.class);
            of.setAccessible(true);
            Object tile = of.invoke(null, name);
            if (tile == null) return -1;
            java.lang.reflect.Field f = tile.getClass().getDeclaredField("colour");
            f.setAccessible(true);
            int c = f.getInt(tile);
            if (c >= 0) colours.put(name, c); // se guarda solo si tuvo exito; si no, la proxima llamada lo intenta de nuevo
            return c;
        } catch (Throwable t) { return -1; }
    }

    /**
     * Sorted, unique colours of the 16 texture variants. Cached only when at least one was found,
     * so an empty result is recomputed later.
     */
    static int[] waterColours() {
        int[] c = waterColours;
        if (c != null) return c;
        java.util.TreeSet<Integer> set = new java.util.TreeSet<>();
        for (int i = 0; i < 16; i++) {
            int col = colourOf("blends_natural_02_" + i);
            if (col >= 0) set.add(col);
        }
        c = set.stream().mapToInt(Integer::intValue).toArray();
        if (c.length > 0) waterColours = c;
        return c;
    }

    /** Pinta el agua del Viewpoint y las casillas de los pozos con el color de piscina en el terreno lejano. */
    public static void applyFar(int cellX, int cellY, Object tile) {
        // First every viewpoint water colour in the tile becomes WATER_MARK, then the pit squares
        // of this cell are stamped; indexes outside the array are skipped.
        if (tile == null) return;
        try {
            if (farTop == null) farTop = tile.getClass().getField("top");
            int[] top = (int[]) farTop.get(tile);
            int[] water = waterColours();
            if (water.length > 0)
                for (int i = 0; i < top.length; i++)
                    for (int c : water)
                        if (top[i] == c) { top[i] = WATER_MARK; break; }
            java.util.Map<Integer, Integer> cell = far.get(cellKey(cellX, cellY));
            if (cell != null) for (var e : cell.entrySet()) { int i = e.getKey(); if (i >= 0 && i < top.length) top[i] = e.getValue(); }
        } catch (Throwable t) { log("applyFar falhou: " + t); }
    }

    /** Gancho de {@code shouldBeFalling()}: true si el personaje no debe caer. */
    public static boolean noFall(Object ch) {
        // tick runs here for every character; tick itself acts only for the local player.
        try {
            if (!(ch instanceof IsoGameCharacter ch2)) return false;
            tick(ch);
            // Characters held by the water do not fall.
            if (ch2.getVariableBoolean("PoolPitNoFall")) { once("natacao sem queda (shouldBeFalling)"); return true; }
            if (ch instanceof IsoZombie z) return Swimmers.zombie(z);
            IsoCell cell = IsoWorld.instance.getCell();
            // jugador remoto sobre el agua en MP
            if (GameClient.client && ch instanceof IsoPlayer rp && !rp.isLocalPlayer() && Lakes.column(cell, ch2.getX(), ch2.getY(), ch2.getZ(), remoteCol) != null) {
                // A remote player over a water column in multiplayer has its fall state cleared
                // and does not fall.
                ch2.setFallTime(0f);
                ch2.setLastFallSpeed(0f);
                once("outro jogador sobre a agua sem queda (MP)");
                return true;
            }
            // Everything else goes to Swimmers.rescue; failures answer false, leaving the normal
            // fall.
            return Swimmers.rescue(cell, ch2);
        } catch (Throwable t) { return false; }
    }

    /**
     * Only players with PoolPitNoFall and a height above WATER_HEIGHT change: 0.3 becomes 0.005;
     * smaller heights and failures keep h.
     */
    public static float heightInWater(Object ch, float h) {
        if (h <= WATER_HEIGHT || !(ch instanceof IsoPlayer pl)) return h;
        try { return pl.getVariableBoolean("PoolPitNoFall") ? WATER_HEIGHT : h; } catch (Throwable e) { return h; }
    }

    /** Altura de dibujo: para jugadores remotos en MP la publicada en {@code PoolPitDrawZ}, si esta activa. */
    static float drawZ(IsoGameCharacter ch) {
        // Local players, single player and players without PoolPitDrawZOn use their real z.
        if (!GameClient.client || !(ch instanceof IsoPlayer pl) || pl.isLocalPlayer()) return ch.getZ();
        if (!pl.getVariableBoolean("PoolPitDrawZOn")) return ch.getZ();
        return pl.getVariableFloat("PoolPitDrawZ", ch.getZ());
    }

    /**
     * Must be called before ModelCapture.placed so afterPlaced knows whose placement to correct.
     */
    public static void beforeCapture(IsoGameCharacter ch) { capturing = ch; }

    /** Tras {@code ModelCapture.placed}: baja/sube e inclina la matriz de colocacion del modelo capturado. */
    public static void afterPlaced() {
        IsoGameCharacter ch = capturing;
        if (ch == null) return;
        try {
            // Stored PoolPitPitch, faded by ragdollPitch during a ragdoll, plus the stuck tilt.
            float pitch = ragdollPitch(ch, ch.getVariableFloat("PoolPitPitch", 0));
            float vDrop = ch.getVehicle() != null ? Cars.seatedDrop(ch) : 0f;
            float fDrop = ragdollFloat(ch);
            pitch += ragdollTilt(ch);
            float bedDrop = ch.getVariableFloat("PoolPitBedDrop", 0f) * STOREY;
            // Vertical correction in model units; positive values lower the model (see
            // translateLocal below).
            float yFix = fDrop + bedDrop;
            float drawZ = drawZ(ch);
            // A remote player drawn below its real z is lowered by the difference: a drawZ 0.2
            // lower gives 0.2 * 2.449, about 0.49.
            yFix += (ch.getZ() - drawZ) * STOREY;
            yFix -= waterReliefFix(ch.getX(), ch.getY(), drawZ);
            boolean firstPerson = ch == IsoPlayer.getInstance() && ch.getVehicle() == null;
            // With nothing to correct the matrix stays as it is, and the first-person eye
            // correction is cleared.
            if (Math.abs(pitch) < 0.01f && vDrop == 0f && yFix == 0f) { if (firstPerson) eyeFix = null; // nada que corregir
                return; }
            if (placeField == null) {
                java.lang.reflect.Field f = Class.forName("viewpoint.models.ModelCapture").getDeclaredField("place");
                f.setAccessible(true);
                placeField = f;
            }
            org.joml.Matrix4f place = (org.joml.Matrix4f) placeField.get(null);
            // A copy taken before any change, needed to express eyeFix as the change alone.
            org.joml.Matrix4f before = firstPerson ? new org.joml.Matrix4f(place) : null;
            if (vDrop != 0f || yFix != 0f) {
                // translateLocal applies the shift after the existing placement, in world space.
                place.translateLocal(0f, vDrop - yFix, 0f);
            }
            if (Math.abs(pitch) >= 0.01f) {
                // Rotates about a point pivot above the origin; the extra lift is added on the way
                // up only, so the model ends raised by lift.
                place.translate(0f, pivot + lift, 0f).rotateX((float) Math.toRadians(pitch)).translate(0f, -pivot, 0f);
                once("pose deitada (ModelCapture.placed)");
            }
            // eyeFix: cambio aplicado a la matriz, para llevar la camara con la cabeza en fixEye
            if (firstPerson) { drawnPlace = new org.joml.Matrix4f(place); eyeFix = new org.joml.Matrix4f(place).mul(before.invert()); }
        } catch (Throwable t) { log("pose falhou: " + t); }
    }

    /** Correccion (en unidades del modelo) entre el relieve del mapa y el agua/fondo en (x, y) a la altura zRef. */
    static float waterReliefFix(float x, float y, float zRef) {
        // Zero outside mod water, or where both the water and bed reliefs match the ground relief.
        try {
            if (WaterMap.kindAt(x, y) <= 0f) return 0f;
            float relief = Relief.at(x, y), surf = Relief.waterAt(x, y), bed = Relief.bedAt(x, y);
            float levelDelta = surf - relief, bedDelta = bed - relief;
            if (Math.abs(levelDelta) < 0.001f && Math.abs(bedDelta) < .001f) return 0f;
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            float[] c = cell == null ? null : Lakes.column(cell, x, y, zRef, fixCol);
            if (c == null) return 0f;
            float actualDepth = c[0] - c[2];
            float engineNominal = c[0] - c[1];
            // When the engine bed lies at or above the real surface minus 0.005 (no real depth),
            // only the bed relief applies.
            if (engineNominal >= actualDepth - .005f) return bedDelta * STOREY;
            // blend is where zRef sits between bed and surface: depth 1.0, bed 0.5 and zRef 0.75
            // give 0.5; with 0.05 or less between them it is 1.
            float blend = actualDepth - engineNominal > .05f
                    ? Math.max(0, Math.min(1, (zRef - engineNominal) / (actualDepth - engineNominal))) : 1f;
            float drop = bedDelta + (levelDelta - bedDelta) * blend;
            // The drop is mixed from the bed and level deltas and never less than the bed delta
            // plus how far zRef is below the bed.
            return Math.max(drop, bedDelta + engineNominal - zRef) * STOREY;
        } catch (Throwable t) { return 0f; }
    }

    /** Tras {@code Eye.put}: mueve el ojo del jugador local con la cabeza del modelo ya corregido. */
    static void fixEye(IsoGameCharacter ch, Object pl) {
        // Read once so the check and the use below see the same matrix.
        org.joml.Matrix4f fix = eyeFix;
        if (ch != IsoPlayer.getInstance() || !(pl instanceof Frame f)) return;
        // Out of water or without a correction, the smoothed offset restarts from zero.
        if (fix == null || !ch.getVariableBoolean("PoolPitInWater")) {
            eyeOff[0] = eyeOff[1] = eyeOff[2] = 0f;
            return;
        }
        // Weight of the correction by how far under water the player is, clamped to 0..1.
        float a = Math.max(0f, Math.min(1f, ch.getVariableFloat("PoolPitUnder", 0f)));
        // eyeTmp and eyeOff are shared, so the whole update holds one lock.
        synchronized (eyeTmp) {
            float dx = 0f, dy = 0f, dz = 0f;
            if (a > 0f) {
                fix.transformPosition(eyeTmp.set(f.eyeX, f.eyeY, f.eyeZ));
                dx = (eyeTmp.x - f.eyeX) * a; dy = (eyeTmp.y - f.eyeY) * a; dz = (eyeTmp.z - f.eyeZ) * a;
                try {
                    // limita la bajada del ojo segun la columna de agua bajo su posicion
                    float fcx = f.camX - (f.eyeX + dx), fcy = f.camY - (f.eyeZ + dz), fcz = f.camZ + (f.eyeY + dy) / STOREY;
                    // Column under the corrected eye, in world coordinates from the camera minus
                    // the eye offset.
                    float[] col = Lakes.column(IsoWorld.instance.getCell(), fcx, fcy, fcz, eyeCol);
                    if (col != null) {
                        // Keeps the eye at least 0.12 above the bed (col[0] - col[1]), converted
                        // to drawn units.
                        float limit = (col[0] - col[1] + .12f - f.camZ) * STOREY;
                        if (f.eyeY + dy < limit) dy = limit - f.eyeY;
                    }
                } catch (Throwable ignore) { }
            }
            // Moves a quarter of the way to the target each call: from 0 toward 1 it goes 0.25,
            // 0.4375, 0.578 and so on.
            eyeOff[0] += (dx - eyeOff[0]) * .25f;
            eyeOff[1] += (dy - eyeOff[1]) * .25f;
            eyeOff[2] += (dz - eyeOff[2]) * .25f;
            f.eyeX += eyeOff[0]; f.eyeY += eyeOff[1]; f.eyeZ += eyeOff[2];
        }
        once("camera na cabeca deitada (Eye.put)");
    }

    /** Al iniciar un ragdoll bajo la superficie, lo sube a ella y guarda cuanto se subio. */
    public static void ragdollStart(Object ragdoll) {
        try {
            // Only before the ragdoll is initialised, so the character starts at the surface
            // height.
            if (!(ragdoll instanceof zombie.core.physics.RagdollController rag) || rag.isInitialized()) return;
            IsoGameCharacter ch = rag.getGameCharacterObject();
            if (ch == null) return;
            // Remote zombies in multiplayer are left to their owner.
            if (GameClient.client && ch instanceof IsoZombie z && z.isRemoteZombie()) return;
            IsoCell cell = IsoWorld.instance.getCell();
            if (cell == null) return;
            float feet = ch.getZ();
            float[] col = Lakes.column(cell, ch.getX(), ch.getY(), feet, liftCol);
            if (col == null) return;
            float surf = col[0];
            // Already within 0.01 of the column height: nothing to raise.
            if (feet >= surf - .01f) return;
            ch.setZ(surf);
            ch.setLastZ(surf);
            // Stores the rise so ragdollFloat and takeLift can account for it.
            ragdollLift.put(ch, new float[]{ surf - feet });
            once("ragdoll comeca acima da agua");
        } catch (Throwable t) { }
    }

    /**
     * Removes the stored rise and the float smoothing together; 0 when nothing was stored.
     */
    static float takeLift(IsoGameCharacter ch) {
        float[] lift = ragdollLift.remove(ch);
        if (lift == null) return 0f;
        floatState.remove(ch);
        return lift[0];
    }

    /**
     * Outside a ragdoll the entry is dropped and the pitch passes through unchanged.
     */
    static float ragdollPitch(IsoGameCharacter ch, float pitch) {
        if (!ch.isRagdoll()) { ragPitch.remove(ch); return pitch; }
        // The first ragdoll call records the pitch and start time, unless ragdollPitchStart
        // already did.
        double[] ab = ragPitch.computeIfAbsent(ch, c -> new double[]{ pitch, System.nanoTime() });
        // Linear fade: 0.15 s after the start k is 0.5, giving half the recorded pitch; 0 from 0.3
        // s on.
        double k = 1.0 - (System.nanoTime() - (long) ab[1]) * 1e-9 / RAG_PITCH_FADE; // se desvanece en 0.3 s
        return k <= 0 ? 0f : (float)(ab[0] * k);
    }

    /**
     * putIfAbsent keeps an earlier start, so the fade is not restarted.
     */
    public static void ragdollPitchStart(IsoGameCharacter ch, float pitch) {
        ragPitch.putIfAbsent(ch, new double[]{ pitch, System.nanoTime() });
    }

    /**
     * 0 for characters that were never stuck.
     */
    static float ragdollTilt(IsoGameCharacter ch) {
        double[] st = stuckUp.get(ch);
        return st == null ? 0f : (float) (STUCK_TILT * st[1]);
    }

    /** Altura de flotacion del ragdoll (unidades del modelo), suavizada entre frames. */
    static float ragdollFloat(IsoGameCharacter ch) {
        // target stays 0 (no offset) unless a rise or floating case below sets it.
        float target = 0f;
        RagdollController rag = ch.isRagdoll() ? ch.getRagdollController() : null;
        IsoCell cell = IsoWorld.instance.getCell();
        float[] lift = rag != null ? ragdollLift.get(ch) : null;
        boolean upright = rag != null && rag.isUpright();
        float pelvisZ = 0f, depth = 0f, nominal = 0f;
        boolean floating = false;
        if (rag != null && cell != null) {
            float px = rag.getPelvisPositionX(), py = rag.getPelvisPositionY();
            pelvisZ = rag.getPelvisPositionZ();
            // A pelvis at exactly (0, 0) is treated as unknown and gives no column.
            float[] col = px == 0f && py == 0f ? null
                    : Lakes.column(cell, px, py, Math.min(pelvisZ, ch.getZ()), ragCol);
            // sobre hielo no se flota
            if (col != null && ch.getZ() >= col[0] - 0.3f && Ice.at(cell, px, py, col) > 0f) col = null;
            // Floating needs at least 0.12 between the surface (col[0] - col[2]) and the bed
            // (col[0] - col[1]).
            if (col != null && col[0] - col[2] - (col[0] - col[1]) >= 0.12f) {
                depth = col[0] - col[2];
                nominal = col[0] - col[1];
                floating = true;
            }
        }
        boolean stuck = false;
        double[] st = stuckUp.get(ch);
        // Also runs after the ragdoll ends, so the tilt blend can fade back before the entry is
        // removed.
        if (rag != null || st != null) {
            long now = System.nanoTime();
            if (st == null) stuckUp.put(ch, st = new double[]{ 0.0, 0.0, now });
            double dt = Math.min(0.1, (now - (long) st[2]) * 1e-9);
            st[2] = now;
            // Seconds upright while floating; reset to 0 as soon as either condition fails.
            st[0] = upright && floating ? st[0] + dt : 0.0;
            stuck = st[0] > UPRIGHT_STUCK;
            double want = stuck ? 1.0 : 0.0;
            // The blend moves toward 1 (stuck) or 0 at 1/0.8 per second, so a full tilt takes 0.8
            // s.
            st[1] += Math.max(-dt / 0.8, Math.min(dt / 0.8, want - st[1]));
            if (rag == null && st[1] <= 0.0) stuckUp.remove(ch);
            if (stuck) once("ragdoll travado em pe deitado no desenho");
        }
        // An upright, unstuck ragdoll that was raised keeps that rise in drawn units.
        if (lift != null && upright && !stuck) target = lift[0] * STOREY;
        if (floating && (!upright || stuck)) {
            double phase = (System.identityHashCode(ch) & 0x3ff) * 0.0061; // vaiven distinto por personaje
            // Lowers the model so the pelvis sits at the larger of bed + 0.06 and just under the
            // surface, with a 0.015 bob whose phase differs per character.
            target = (pelvisZ - Math.max(nominal + 0.06f, depth - 0.04f + 0.015f * (float) Math.sin(System.nanoTime() * 1.6e-9 + phase)))
                    * STOREY;
            once("ragdoll boiando");
        }
        double[] fl = floatState.get(ch);
        if (fl == null) {
            // Nothing to smooth and no offset: no state is created.
            if (target == 0f) return 0f;
            // A raised ragdoll starts at its target; others start from 0 and ease in.
            floatState.put(ch, fl = new double[]{ lift != null ? target : 0.0, System.nanoTime() });
        }
        long now = System.nanoTime();
        double dt = Math.min(0.1, (now - fl[1]) * 1e-9);
        fl[1] = now;
        double step = 2.2 * dt;
        // Moves toward the target at no more than 2.2 units per second, with dt capped at 0.1 s.
        fl[0] += Math.max(-step, Math.min(step, target - fl[0]));
        // Once back at 0 the state is dropped.
        if (target == 0f && Math.abs(fl[0]) < 0.001) { floatState.remove(ch); return 0f; }
        return (float) fl[0];
    }

    /**
     * Water means any column from Lakes.column at the point.
     */
    static boolean waterSquare(float x, float y, float z) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        return cell != null && Lakes.column(cell, x, y, z, splatCol.get()) != null;
    }

    /**
     * Only squares below level 0 lose the renderer's snow.
     */
    public static boolean noBedSnow(IsoGridSquare square) {
        if (square == null || square.getZ() >= 0) return false;
        once("sem neve do Viewpoint no fundo");
        return true;
    }

    public static boolean noFireUnderwater(IsoGridSquare square) {
        try {
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (square == null || cell == null) return false;
            int x = square.getX(), y = square.getY(), z = square.getZ();
            // piscina en esta casilla o en la de arriba, o lago dos pisos arriba
            boolean under = false;
            // Steps 0 and 1 check for pool water on this square and the one above; step 2 checks
            // for a lake object two levels up.
            for (int i = 0; i <= 2 && !under; i++) {
                IsoGridSquare above = cell.getGridSquare(x, y, z + i);
                under = above != null && (i < 2 ? isPoolWater(above) : Lakes.lakeObject(above) != null);
            }
            // fuera de habitaciones, tambien piscina en las 8 vecinas del piso de arriba
            for (int i = 0; i < 9 && !under && square.getRoom() == null; i++) {
                // Index 4 is the square itself; the other 8 are its neighbours one level up.
                if (i == 4) continue;
                IsoGridSquare near = cell.getGridSquare(x + i % 3 - 1, y + i / 3 - 1, z + 1);
                under = near != null && isPoolWater(near);
            }
            if (under) once("fogo nao pega debaixo d'agua (IsoFire.CanAddFire)");
            return under;
        } catch (Throwable t) { return false; }
    }

    /**
     * Suppresses the game's 2D blood wherever the point has a water column.
     */
    public static boolean noBloodSplat(float x, float y, float z) {
        try {
            if (!waterSquare(x, y, z)) return false;
            once("sem sangue 2D na agua");
            return true;
        } catch (Throwable t) { return false; }
    }

    // =========================================================================
    // Blood on the water, camera through the water
    // =========================================================================


    /**
     * Drops the floor blood that Viewpoint gathered for this chunk level
     * wherever the square is water. Turns itself off after the first failure.
     */
    public static void filterBlood(Object chunk, int chunkZ)
    {
        // Off for good after the first failure, and only for chunks.
        if (bloodFilterBroken || !(chunk instanceof IsoChunk casted)) return;

        try
        {
            if (bloodBySquare == null)
            {
                Field field = Class.forName("viewpoint.world.FloorGather").getDeclaredField("bloodBySquare");
                field.setAccessible(true);
                bloodBySquare = field;
            }

            List<?> squares = (List<?>) bloodBySquare.get(null);

            // One list per square of the 8 by 8 chunk level; index % 8 is x and index / 8 is y.
            for (int index = 0; index < 64 && index < squares.size(); index++)
            {
                List<?> stains = (List<?>) squares.get(index);
                if (stains.isEmpty()) continue;

                // Centre of the square, so the column lookup does not land on a border.
                float sx = casted.wx * 8 + (index % 8) + 0.5f;
                float sy = casted.wy * 8 + (index / 8) + 0.5f;

                if (waterSquare(sx, sy, chunkZ))
                {
                    // Clears the renderer's gathered list in place for this square.
                    stains.clear(); // water erases the blood
                }
            }
        }
        catch (Throwable oops)
        {
            // Any failure switches the filter off for the rest of the run.
            bloodFilterBroken = true;
            log("filtro de sangue 2D desligado: " + oops);
        }
    }


    /** Whether the square holds the mod's pool water sprite or a lake object. */
    static boolean isPoolWater(IsoGridSquare sq)
    {
        // The sprite is looked up once and cached; false until it exists.
        IsoSprite water = waterSpriteRef;
        if (water == null)
        {
            water = (IsoSprite) IsoSpriteManager.instance.namedMap.get(WATER_SPRITE);
            if (water == null) return false;
            waterSpriteRef = water;
        }

        PZArrayList<IsoObject> objects = sq.getObjects();
        for (int i = 0; i < objects.size(); i++)
        {
            IsoObject obj = objects.get(i);
            if (obj == null) continue;
            // Sprites are compared by identity; lake objects are checked by Lakes.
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
            // Results without the floor bit need no change.
            if ((result & CAMERA_FLOOR) == 0) return result; // already clear
            if (!(square instanceof IsoGridSquare sq)) return result;
            if (!isPoolWater(sq)) return result;

            once("camera atravessa a agua (CameraCapture.blocks)");
            return (byte) (result & ~CAMERA_FLOOR);
        }
        catch (Throwable oops)
        {
            // Any failure returns the result unchanged.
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
        // Null or VM errors go back to the caller; everything else is counted and swallowed.
        if (t == null || t instanceof VirtualMachineError)
        {
            return t; // VM errors are passed on
        }
        try
        {
            // Counted per class and message, so different failures are logged apart.
            int times = buildFails.merge(t.getClass().getName() + ": " + t.getMessage(), 1, Integer::sum);
            // Logged on the 1st, 10th and every 500th time: 1, 10, 500, 1000, and so on.
            if (times == 1 || times == 10 || times % 500 == 0)
            {
                log("Viewpoint: erro montando o nivel " + chunkZ + " do chunk "
                        + (chunk == null ? "?" : chunk.wx + "," + chunk.wy)
                        + (synchronous ? " (na hora)" : "")
                        + "; a vista 3D continua, o nivel fica com a malha antiga (" + times + "x): " + t);
                if (times == 1)
                {
                    // The stack and the player state only on the first occurrence of each error.
                    t.printStackTrace(System.out); // only the first, with the stack
                    logPlayerState("estado na hora do erro");
                }
            }
        }
        catch (Throwable ignored)
        {
            // logging must never fail the caller
        }
        // Null tells the caller the error was handled.
        return null; // swallowed: the level keeps its old mesh
    }

    public static void viewpointCrashed(String reason, Throwable t)
    {
        try
        {
            // Logs the reason and the player state; nothing is thrown back.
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
            // Missing player or map gives a short line instead of the report.
            IsoPlayer player = IsoPlayer.getInstance();
            IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
            if (player == null || cell == null)
            {
                log(label + ": sem jogador/mapa");
                return;
            }

            float px = player.getX(), py = player.getY(), pz = player.getZ();
            int sx = (int) Math.floor(px), sy = (int) Math.floor(py);

            StringBuilder out = new StringBuilder(label)
                    .append(": ").append(GameClient.client ? "MP" : "SP")
                    .append(String.format(java.util.Locale.ROOT, ", jogador %.2f,%.2f,%.3f", px, py, pz))
                    .append(" naAgua=").append(player.getVariableBoolean("PoolPitInWater"))
                    .append(" nadando=").append(player.getVariableBoolean("PoolPitSwimming"))
                    .append(" mergulho=").append(player.getVariableBoolean("PoolPitDiving"))
                    .append(" sob=").append(player.getVariableFloat("PoolPitUnder", 0f));

            IsoGridSquare at = player.getCurrentSquare();
            out.append(", quadrado ").append(at == null ? "nenhum" : at.getX() + "," + at.getY() + "," + at.getZ());

            // Chunk for the player's square at level 0.
            IsoChunk onChunk = cell.getChunkForGridSquare(sx, sy, 0);
            if (onChunk != null)
            {
                out.append(", chunk ").append(onChunk.wx).append(',').append(onChunk.wy)
                        .append(" niveis ").append(onChunk.getMinLevel())
                        .append("..").append(onChunk.getMaxLevel());
            }

            out.append(", quadrados aqui:");
            // Whether squares exist at levels 0, -1 and -2 under the player.
            for (int lvl = 0; lvl >= -2; lvl--)
            {
                out.append(" z").append(lvl).append(cell.getGridSquare(sx, sy, lvl) != null ? "=sim" : "=nao");
            }

            // Surface (water[0] - water[2]) and bed (water[0] - water[1]) when there is a column.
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
            // Any failure while building the report logs why, and nothing is thrown.
            log(label + ": estado indisponivel (" + again + ")");
        }
    }

    // =========================================================================
    // World loading
    // =========================================================================


    /** Whether Viewpoint's 3D view is on. */
    public static boolean viewActive()
    {
        // False when the view class or field is missing.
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


    /** Pitch angle of Viewpoint's camera, in degrees. */
    public static double cameraPitch()
    {
        try
        {
            if (lookPitch == null)
            {
                lookPitch = Class.forName("viewpoint.input.Look").getField("pitch");
            }
            // The look state holds radians; the result is in degrees.
            return Math.toDegrees(lookPitch.getFloat(null));
        }
        catch (Throwable ignored)
        {
            return 0.0;
        }
    }


    // -------------------------------------------------------------------------


    // How far the pool and lake water surfaces are lowered in the 3D mesh.
    static volatile float waterDrop = 0.24494897f, lakeDrop = 0.14696938f;


    /** Fixes the pool and lake water sprites and keeps their textures. */
    public static boolean fixSprites()
    {
        // Set before looking up, so spritesStale stops reporting an untried state even if a sprite
        // is missing.
        spritesTried = true;

        // Kept for spritesStale's identity comparison.
        fixedPool = (IsoSprite) IsoSpriteManager.instance.namedMap.get(WATER_SPRITE);
        fixedLake = (IsoSprite) IsoSpriteManager.instance.namedMap.get("poolpit_water_01_1");

        poolTexture = fixWater(WATER_SPRITE);
        lakeTexture = fixWater("poolpit_water_01_1");

        log("sprites da agua prontos"
                + " (piscina " + (poolTexture != null) + ", lago " + (lakeTexture != null) + ")");
        // Returns true whether or not the textures were found; the log line shows which were.
        return true;
    }


    /** Whether the water sprites were never fixed or have been replaced since. */
    static boolean spritesStale()
    {
        // Without a sprite manager nothing can be stale yet.
        IsoSpriteManager manager = IsoSpriteManager.instance;
        if (manager == null) return false;
        return !spritesTried
                || manager.namedMap.get("poolpit_water_01_1") != fixedLake
                || manager.namedMap.get(WATER_SPRITE) != fixedPool;
    }


    // =========================================================================
    // Tile definitions and new worlds
    // =========================================================================

    /** Tile definitions were (re)loaded: drop the cached sprites and textures. */
    public static void tileDefsLoaded()
    {
        try
        {
            // Cached references to old tile objects are dropped; the next tick runs newWorld.
            Lakes.lakeSprite = null; // resolve again with the new tiles
            waterSpriteRef = null;
            poolTexture = null;
            lakeTexture = null;
            worldDirty = true;
        }
        catch (Throwable oops)
        {
            log("carregamento dos tiles: " + oops);
        }
    }


    /**
     * Counts calls of newWorld; only the first finds it at 0.
     */
    static int worlds; // worlds loaded in this run of the game

    /**
     * A world was loaded. From the second world on, the mod's cached state is
     * reset and the already loaded chunks are rebuilt.
     */
    static void newWorld()
    {
        worldDirty = false;
        // The first world skips the reset, since nothing has been cached yet.
        boolean restart = worlds > 0;

        if (restart)
        {
            Lakes.resetWorld();
            waterSpriteRef = null;
            lastVersion = Double.NaN;
            lastSync = 0L;
            seen.clear();
            // Cached uniform locations belong to programs that may have been rebuilt.
            forgetUniforms();
        }

        fixSprites();
        worlds++;

        if (restart)
        {
            // The log reports how many loaded chunks were marked for rebuilding.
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
            // Uses the chunk map of player slot 0.
            if (chunks == null) return 0;

            for (IsoChunk chunk : chunks)
            {
                // Only loaded chunks are invalidated; a failing chunk is skipped and not counted.
                if (chunk == null || !chunk.loaded) continue;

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

            // The sprite must exist before the shared texture is loaded into it.
            sprite.LoadSingleTexture(WATER_TEXTURE);

            Texture texture = null;
            if (sprite.texture != null)
            {
                texture = new Texture(sprite.texture); // own copy, recognised by identity later
                sprite.texture = texture;
            }

            // The solid floor flag set here is what afterEmit later looks for on water ops,
            // together with the water flag.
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

    /**
     * After the mesher emitted a quad with the pool or lake texture: changes
     * the last op's flags and lowers its height by the water drop.
     */
    public static void afterEmit(Object batch, Object texture)
    {
        // Only quads drawn with one of the fixed water textures are changed, compared by identity.
        if (texture == null || batch == null) return;

        boolean lake = texture == lakeTexture;
        if (!lake && texture != poolTexture) return;

        try
        {
            // The ops field is looked up on the first batch's class and reused for later batches.
            if (batchOps == null)
            {
                Field field = batch.getClass().getDeclaredField("ops");
                field.setAccessible(true);
                batchOps = field;
            }

            List<?> ops = (List<?>) batchOps.get(batch);
            if (ops.isEmpty()) return;

            // The quad just emitted is the last op in the batch.
            Object op = ops.get(ops.size() - 1);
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
            // Ops without both bits are left alone, so an op already changed is not lowered twice.
            if ((flags & FLAG_WATER) == 0 || (flags & FLAG_SOLID_FLOOR) == 0) return;

            // Clears the solid floor bit and marks pool water with FLAG_POOL; lake water gets no
            // extra bit.
            opFlags.setInt(op, flags & ~FLAG_SOLID_FLOOR | (lake ? 0 : FLAG_POOL));
            // Lowers the op by the pool or lake drop.
            opHeight.setFloat(op, opHeight.getFloat(op) - (lake ? lakeDrop : waterDrop));
            once(lake ? "agua dos lagos (WorldMesher.emit)" : "agua da piscina (WorldMesher.emit)");
        }
        catch (Throwable oops)
        {
            log("afterEmit falhou: " + oops);
            // After a failure no quad matches either texture, so afterEmit stops changing ops
            // until the textures are set again.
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
            // The SPHERE offset divided by 4, as a slot for the fish bend's texelFetch; 6 when it
            // cannot be read.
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
        // Only the first occurrence counts. Example: "a\nM x\nb" with marker "M" and insert "\nY"
        // gives "a\nM x\nY\nb". A marker on the last line without a newline gets the insert at the
        // very end.
        int at = source.indexOf(marker);
        if (at < 0) return null;

        int end = source.indexOf('\n', at);
        if (end < 0) end = source.length();

        return source.substring(0, end) + insert + source.substring(end);
    }

    /** GLSL for the water relief, using Viewpoint's FarRelief when present. */
    static String reliefMacros()
    {
        // Probed once; a missing FarRelief class makes both relief macros 0.0.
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
        // Matches a bare name or one after a forward or back slash, so "post.frag" matches
        // "shaders/post.frag" but not "xpost.frag".
        return path.equals(name) || path.endsWith("/" + name) || path.endsWith("\\" + name);
    }


    // =========================================================================
    // Link fallback: lower the patch level when the driver rejects a program
    // =========================================================================

    // Descriptions of the patch levels; the index is the level.
    static final String[] LEVELS = {"sem o patch do mod", "so o mapa da agua", "ruido calculado, sem sangue",
            "completo"};

    /** Patch level for a link key; the full patch (3) unless lowered. */
    static int levelOf(String key)
    {
        // Unknown or null keys get the full patch, 3.
        Integer level = key == null ? null : linkLevels.get(key);
        return level == null ? 3 : level;
    }

    static String levelDefines(int level)
    {
        // Level 3 gives only PP_LEVEL. Level 2 adds no blood and no noise, with the noise range
        // from Tune; level 1 adds no break too. Level 0 never reaches this, since patchShader
        // returns the text unchanged.
        StringBuilder out = new StringBuilder("\n#define PP_LEVEL ").append(level).append('\n');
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

    /** Ends every patched text: a text holding it is not patched again (both read hooks may pass it). */
    static final String DONE = "\n// PoolPit\n";

    /**
     * Shader text read by the renderer or a pack (ShaderRead, PackShaderRead): the mod's GLSL at the
     * markers of a known shader, at the patch level of the program being linked. Text that is not a
     * known shader, or lacks a marker its patch needs, comes back unchanged.
     */
    public static String patchShader(String name, String source)
    {
        // Level 0, a null name or text, or text already ending in DONE comes back as it is.
        int level = levelOf(linkKey);
        if (source == null || name == null || level == 0 || source.contains(DONE)) return source;

        String out;
        try
        {
            out = patch(name, source, level);
        }
        catch (Throwable oops)
        {
            log("patch do shader " + name + " falhou: " + oops);
            return source;
        }
        // A null from patch means an unknown shader or a missing marker; the text stays unchanged.
        if (out == null) return source;

        // linkExit records this link's key, so createExit and relinkExit may lower its level.
        linkPatched = true;
        // DONE is appended so another read hook seeing the same text does not patch it twice.
        return out + DONE;
    }

    /** The patched text, or null when the text is not a known shader or lacks a marker. */
    private static String patch(String name, String s, int level)
    {
        // Level defines and Tune's declarations start every patched shader.
        String head = levelDefines(level) + Tune.GLSL_DECL;
        if (named(name, "post.frag"))
        {
            // vUv becomes ppUv after its declaration (POST_MAIN, appended last, sets ppUv from vUv);
            // POST_COLOR is then the first read of the scene colour.
            String t = afterLine(s, POST_DECL, POST_UNIFORMS);
            if (t == null) return null;
            // Only the text after the uniforms is renamed, so the vUv declaration and the ppUv
            // declaration keep their names.
            int cut = t.indexOf(POST_UNIFORMS) + POST_UNIFORMS.length();
            // \b keeps names that merely contain vUv unchanged.
            s = t.substring(0, cut) + t.substring(cut).replaceAll("\\bvUv\\b", "ppUv");
            if (!s.contains(POST_COLOR) || !s.contains("void main()")) return null;
            s = s.replaceFirst(Pattern.quote(POST_COLOR), "poolSSR(ppUv)");

            // depth and pos: the post pass's scene depth and position at the pixel
            String calls = "color = poolUnderwater(color, depth, pos);\n  color = poolBloodVolume(color, depth, pos);\n"
                    + "  color = poolIceOverlay(color, depth, pos);\n  color = poolBubbles(color, depth, pos);";
            // The water effects go after the volume blend if present, else before bloom, else
            // before tone mapping; without any of these the shader is not patched.
            if (s.contains(POST_VOLUME)) s = afterLine(s, POST_VOLUME, "\n  " + calls);
            else if (s.contains(POST_BLOOM)) s = s.replace(POST_BLOOM, calls + "\n  " + POST_BLOOM);
            else if (s.contains(POST_TONE)) s = s.replace(POST_TONE, calls + "\n  " + POST_TONE);
            else return null;
            // The old main becomes poolpit_main, called from POST_MAIN after ppUv has been set.
            return s.replace("void main()", head + Tune.GLSL_WAVES + Tune.GLSL_ICE + Tune.GLSL_SURFACE
                    + POST_SSR + POST_UNDER + POST_BLOOD + "void poolpit_main()") + POST_MAIN;
        }
        if (s.contains("uEngineLight"))
        {
            if (!s.contains("void main()")) return null;
            // PP_SKY_LIGHT: the frame's sky light that every patched shader gets (uPoolSky, Tune.GLSL_DECL);
            // PP_SUNLIT: the pass's sun shadow, called as FORWARD_DECL calls it; full sun without one.
            return s.replace("void main()", "void poolpit_light()") + head
                    + "#define PP_SKY_LIGHT uPoolSky\n#define PP_SUNLIT(p, n) "
                    + (s.contains("sunlit(") ? "sunlit(p, n, uEye, true)" : "1.0") + "\n"
                    + (s.contains("uSunDir") ? "" : LIGHT_SUN) + Tune.GLSL_WAVES + Tune.GLSL_ICE + Tune.GLSL_REFLECT
                    + LIGHT_MAIN.replace(LIGHT_WET_AT, LIGHT_WET_AT + Wet.LIGHT);
        }
        if (s.contains(SHELL_GLIGHT) || s.contains(SHELL_COLOR))
        {
            // Water cells of the far shell (ppW) take the wave normal and the far water or ice colour;
            // the shell that shades its own colour also reflects there.
            boolean shaded = s.contains(SHELL_COLOR);
            // Water cells take the wave normal and the far water colour, or a flat normal and the
            // far ice colour when iced.
            s = afterLine(s, SHELL_RESOLVE, SHELL_WATER + "\n  bool ppIced = poolIceAt(vPos) > 0.0;\n"
                    + "  s.normal = normalize(mix(s.normal, ppIced ? vec3(0.0, 1.0, 0.0) : ppShellNormal(), ppW));\n"
                    + "  s.albedo = mix(s.albedo, ppIced ? ppIceFarSeen() : ppBody() * PP_FAR_BRIGHT, ppW);");
            if (s == null) return null;
            // Reflection only in shells that shade their own colour, and never on ice.
            if (shaded) s = afterLine(s, SHELL_COLOR, "\n  if (!ppIced) color = mix(color,"
                    + " poolReflect(color, vPos, s.normal, s.light.a, PP_FAR_REFLECT), ppW);");
            return beforeMain(s, head + Tune.GLSL_WAVES + SHELL_DECL + (shaded ? Tune.GLSL_REFLECT : ""));
        }
        if (s.contains(GBUFFER_WATER))
        {
            // All four g-buffer markers must be present before any edit.
            if (!s.contains(RESOLVE_PREFIX) || !s.contains(GBUFFER_SKY) || !s.contains(GBUFFER_ALBEDO)
                    || !s.contains(GBUFFER_NORMAL)) return null;
            String grid = s.contains("gridLight(") ? "#define PP_GRID_LIGHT 1\n" : "";
            // Vertices with bit 4194304 run poolBed after resolve.
            s = afterLine(s, RESOLVE_PREFIX, "\n  if ((vFlags & 4194304) != 0) poolBed(s);");
            s = afterLine(s, GBUFFER_SKY, "\n  if (ppSky >= 0.0) sky = ppSky;");
            // Water: waves, foam, ice, floating plants. With the mod's light pass (uPoolLit) near ice and
            // the clear share of near water are left out: the g-buffer keeps the bed under them and that
            // pass draws the water and the ice over it.
            s = afterLine(s, GBUFFER_WATER, "\n  bool ppPool = (vFlags & 8388608) != 0;\n"
                    + "  vec3 ppN = vec3(0.0, 1.0, 0.0), ppFa = vec3(0.0), ppFn = vec3(0.0, 1.0, 0.0);\n"
                    + "  vec2 ppG = vec2(0.0);\n"
                    + "  float ppShade = 0.0, ppFoam = 0.0, ppRim = 0.0, ppIce = 0.0, ppFl = 0.0;\n"
                    + "  if (water) {\n"
                    + "    poolWater(ppPool, ppN, ppShade, ppFoam, ppG);\n"
                    + "    ppIce = poolIce(vPos, ppRim);\n"
                    + "    if (ppIce <= 0.0) ppFl = poolFlora(vPos, ppG, length(fwidth(vPos.xz)), ppFa, ppFn);\n"
                    + "    if (uPoolLit > 0.5 && (ppIce > 0.0\n"
                    + "        ? poolIceInMap(vPos) && length(vPos.xz - uEye.xz) < PP_ICE_NEAR\n"
                    + "        : ppFl < 0.5 && ppHash(gl_FragCoord.xy)\n"
                    + "          < poolClearAt() * (ppPool ? PP_POOL_CLEAR : PP_CLEAR) * (1.0 - ppFoam))) discard;\n"
                    + "  }");
            // Ice writes ICE_MATERIAL and flora writes FLORA_MATERIAL into the albedo alpha, which
            // the light pass uses to tell them apart.
            s = afterLine(s, GBUFFER_ALBEDO, "\n  if (water) {\n"
                    + "    gAlbedo.rgb = ppIce > 0.0 ? ppIceColour(vPos, ppIce, ppRim, ppPool) : mix(mix(\n"
                    + "        poolWaterColour(gAlbedo.rgb, ppPool) * (1.0 + ppShade), vec3(0.9), ppFoam), ppFa, ppFl);\n"
                    + "    if (ppIce > 0.0) gAlbedo.a = " + ICE_MATERIAL + ";\n"
                    + "    else if (ppFl > 0.5) gAlbedo.a = FLORA_MATERIAL;\n"
                    + "  }");
            s = afterLine(s, GBUFFER_NORMAL,
                    "\n  if (water) gNormal.xyz = ppIce > 0.0 ? ppIceNormal(vPos, ppRim) : ppFl > 0.5 ? ppFn : ppN;");
            return beforeMain(s, head + grid + Tune.GLSL_WAVES + Tune.GLSL_ICE + Tune.GLSL_SURFACE + Flora.GLSL
                    + GBUFFER_DECL);
        }
        if (s.contains(FORWARD_OUT))
        {
            // albedo and normal named as in the renderer's own shading (SHELL_COLOR:
            // shade(s.albedo, s.light, n, lit)), the position as in resolve (vPos)
            s = s.replace(FORWARD_OUT, "poolForwardUnder(color, alpha, vPos, s.albedo, n);\n  " + FORWARD_OUT);
            return beforeMain(s, head + Tune.GLSL_ICE + FORWARD_DECL);
        }
        if (s.contains(FAR_ALBEDO) && s.contains(FAR_SHADE))
        {
            // Far water texels (poolFarWater at the cell-local tile, vLocal.xz as in SHELL_DECL) take the
            // far water or ice colour; shade(albedo, light, n, lit) of open water also reflects.
            s = s.replace(FAR_ALBEDO, "bool ppFar = poolFarWater(vLocal.xz);\n  " + FAR_ALBEDO.replace("= ",
                    "= ppFar ? (poolIceAt(vPos) > 0.0 ? ppIceFarSeen() : ppBody() * PP_FAR_BRIGHT) : "));
            s = s.replace(FAR_SHADE, "vec3 color = ppFarShade(ppFar, albedo,");
            return beforeMain(s, head + (s.contains("uSunDir") ? "" : LIGHT_SUN) + Tune.GLSL_REFLECT + FAR_DECL
                    + "vec3 ppFarShade(bool water, vec3 albedo, vec4 light, vec3 n, float lit) {\n"
                    + "  vec3 c = shade(albedo, light, n, lit);\n"
                    + "  return water && poolIceAt(vPos) <= 0.0 ? poolReflect(c, vPos, n, light.a, PP_FAR_REFLECT) : c;\n"
                    + "}\n");
        }
        if (named(name, "mesh.vert") || s.contains(MESH_VERTEX))
        {
            // MeshVertex fields named as the shadow pass names them (pos, offset), and flags; pos is
            // lifted by the relief already. Iced plants are dropped; water follows the water relief, and
            // lake water rises by the lake drop (uPP[30]) far out, iced corners only further.
            s = afterLine(s, MESH_VERTEX,
                    "\n  if (ppIcedPlant(v.offset)) { gl_Position = vec4(0.0, 0.0, 2.0, 1.0); return; }\n"
                    + "  v.pos.y += ppBedShift(v.pos, v.offset, v.flags, true);\n"
                    + "  if ((v.flags & FLAG_WATER) != 0) {\n"
                    + "    bool ppPool = (v.flags & 8388608) != 0;\n"
                    + "    float ppD = length(v.pos.xz - uEye.xz);\n"
                    + "    v.pos.y += (ppWaterRelief(v.pos, ppPool) - PP_RELIEF(v.pos)) * 2.4494896 + (ppPool ? 0.0\n"
                    + "        : uPP[30] * mix(smoothstep(40.0, 60.0, ppD), smoothstep(60.0, 80.0, ppD), ppIceCorner(v.pos)));\n"
                    + "  }");
            // The relief macros and BED_FOLLOW are placed before main, since the inserted lines
            // call them.
            return s == null ? null : beforeMain(s, head + reliefMacros() + BED_FOLLOW);
        }
        if (s.contains(SHADOW_POSITION))
        {
            // the shadow pass's own names (pos, offset) and its flags; the lifted statement ends at its ';'
            s = s.contains(SHADOW_LIFTED)
                    ? s.replaceFirst("(" + Pattern.quote(SHADOW_LIFTED) + "[^;]*;)",
                            "$1\n  lifted.y += ppBedShift(lifted, offset, flags, true);")
                    : s.replace(SHADOW_POSITION, "pos.y += ppBedShift(pos, offset, flags, false);\n  " + SHADOW_POSITION);
            return beforeMain(s, head + reliefMacros() + BED_FOLLOW);
        }
        if (s.contains(Wet.MODEL_VERT_FADE))
        {
            // Both model markers are needed; without MODEL_WORLD the shader is left unpatched.
            if (!s.contains(MODEL_WORLD)) return null;
            s = afterLine(s, Wet.MODEL_VERT_FADE, Wet.MODEL_VERT_SKIN);
            // The sphere slot is read at patch time and written into the GLSL as a number.
            s = afterLine(s, MODEL_WORLD, "\n  if (ppMark(record).x > 2.5) world.xyz = ppFishBend(world.xyz,"
                    + " texelFetch(uDraws, record + " + sphereSlot() + "), ppMark(record).y);");
            return beforeMain(s, "flat out float vPoolSkin;\n" + Wet.MARK_FN + FISH_BEND);
        }
        // Either the old or the new model albedo line; the one found gets the wet tint.
        String albedo = s.contains(Wet.MODEL_ALBEDO) ? Wet.MODEL_ALBEDO : Wet.MODEL_ALBEDO_NEW;
        if (s.contains(albedo)) return beforeMain(afterLine(s, albedo, Wet.MODEL_WET), Wet.GLSL);
        if (s.contains(Wet.IRIS_COLOR))
        {
            return beforeMain(afterLine(s, Wet.IRIS_COLOR, Wet.IRIS_WET), Wet.MARK_FN + Wet.GLSL_FN);
        }
        // Last fallback: only the water alpha constant changes; any other text gives null.
        return s.contains(ALPHA_DECL) ? s.replace(ALPHA_DECL, ALPHA_DECL.replace("0.7", String.valueOf(waterAlpha))) : null;
    }

    /** Puts the declarations just before the shader's main; null if it has none. */
    private static String beforeMain(String s, String declarations)
    {
        // Every occurrence of "void main()" gets the declarations before it; null when there is
        // none.
        return s.contains("void main()") ? s.replace("void main()", declarations + "void main()") : null;
    }

    /**
     * Set by linkEnter and cleared by linkExit; patchShader reads its level while the link runs.
     */
    static volatile String linkKey; // program name + '#' + pack identity of the link in progress
    /**
     * Reset by linkEnter and set by patchShader; linkExit records the key only when it is true.
     */
    static boolean linkPatched; // the link in progress got the mod's patch

    /** Looks up GlProgram's name field and its link and adopt methods once. */
    static void progReflection() throws ReflectiveOperationException
    {
        // progAdopt is assigned last, so a non-null value means all three handles are ready.
        if (progAdopt != null) return;

        Class<?> c = GlProgram.class;
        Field name = c.getDeclaredField("name");
        name.setAccessible(true);
        Method link = c.getDeclaredMethod("link", ShaderPacks.Active.class);
        link.setAccessible(true);

        Method adopt = null;
        // The last declared method named adopt with one parameter is used.
        for (Method candidate : c.getDeclaredMethods())
        {
            if (candidate.getName().equals("adopt") && candidate.getParameterCount() == 1)
            {
                adopt = candidate;
            }
        }
        // Without adopt the link fallback cannot install a relinked program.
        if (adopt == null) throw new NoSuchMethodException("GlProgram.adopt");
        adopt.setAccessible(true);

        progName = name;
        progLink = link;
        progAdopt = adopt;
    }

    static String linkKeyOf(Object glProgram, Object pack) throws ReflectiveOperationException
    {
        progReflection();
        // The same program name with a different pack object gives a different key, so levels are
        // kept per pack.
        return progName.get(glProgram) + "#" + System.identityHashCode(pack);
    }


    /** GlProgram.link entrance: remember the key of this link. */
    public static void linkEnter(Object glProgram, Object pack)
    {
        // Cleared first so a patch from an earlier link cannot count for this one.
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
        // Only patched links are recorded, so createExit and relinkExit act only on programs the
        // mod changed.
        if (key != null && linkPatched) linkTouched.add(key);
        linkKey = null;

        // The link may change uniform locations: drop the cached ones.
        forgetUniforms();
    }

    /** Drops every cached uniform location. */
    static void forgetUniforms()
    {
        // Clears this class's cache and those of the subsystems that bind uniforms.
        uniformLocs.clear();
        Tune.forgetLocs();
        Wet.forgetLocs();
        Bubbles.forgetLocs();
        Ripples.forgetLocs();
    }

    static String firstLine(String text)
    {
        // Null gives an empty string; otherwise the first line of the stripped text.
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
            // An id of 0 is treated as a failed link; linked programs are left alone.
            if (!(glProgram instanceof GlProgram program) || program.id() != 0) return;

            ShaderPacks.Active pack = GlProgram.pack();
            String key = linkKeyOf(program, pack);
            if (!linkTouched.contains(key)) return;

            // Each lower level is tried in turn, storing the level first so patchShader uses it
            // during the relink. Level 0 links the unpatched text.
            for (int level = levelOf(key) - 1; level >= 0; level--)
            {
                log(progName.get(program)
                        + ": a placa de video recusou o programa com o mod ("
                        + firstLine(GlProgram.lastError()) + "); tentando de novo: " + LEVELS[level]);

                linkLevels.put(key, level);

                Object relinked = progLink.invoke(program, pack);
                if (relinked != null)
                {
                    // The first level that links is adopted into the program and the loop stops.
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
        // The relinking flag keeps a relink started here from re-entering this method.
        if (outcome == null || relinking || !(pack instanceof ShaderPacks.Active active)) return outcome;

        relinking = true;
        int round = 0;
        try
        {
            while (round < 16 && outcome != null)
            {
                // Each round lowers only the program named in the error, by one level.
                String key = touchedKey(outcome, pack);
                int level = key == null ? -1 : levelOf(key) - 1;
                // An error naming no patched program, or one already at level 0, is returned as it
                // came.
                if (level < 0) return outcome; // not ours, or already at the bottom

                log(key.substring(0, key.lastIndexOf('#')) + ": a placa de video recusou o programa"
                       + " com o mod (" + firstLine(outcome) + "); tentando de novo: " + LEVELS[level]);

                linkLevels.put(key, level);
                outcome = GlProgram.relinkAll(active);
                // At most 16 rounds, then the last outcome is returned.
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
            // Cleared in every case, so later relink failures are handled again.
            relinking = false;
        }
    }


    /** Key of the touched program that the error message is naming. */
    static String touchedKey(String message, Object pack)
    {
        // Only keys of the same pack object are considered.
        String tail = "#" + System.identityHashCode(pack);
        for (String key : linkTouched)
        {
            if (!key.endsWith(tail)) continue;
            String name = key.substring(0, key.length() - tail.length());
            // The message must begin with the program name followed by ": ", " program" or "
            // shader".
            if (message.startsWith(name + ": ") || message.startsWith(name + " program")
                    || message.startsWith(name + " shader"))
            {
                return key;
            }
        }
        return null;
    }

    public static void markWaterGround(Object tiles) {
        // Off for good after the first failure.
        if (groundBroken)
            return;
        if (!(tiles instanceof Object[]))
            return;
        try {
            for (Object t : (Object[]) tiles) {
                if (t == null)
                    continue;
                if (tileFlags == null) {
                    Field flagsField = t.getClass().getDeclaredField("flags");
                    Field floorField = t.getClass().getDeclaredField("floor");
                    flagsField.setAccessible(true);
                    floorField.setAccessible(true);
                    tileFlags = flagsField;
                    tileFloor = floorField;
                }
                // Only tiles with bit 4 set are changed.
                if ((tileFlags.getByte(t) & 4) == 0)
                    continue;
                float[] fl = (float[]) tileFloor.get(t);
                if (fl == null || fl.length < 14)
                    continue;
                // Entries 10 to 12 of the tile's floor array are zeroed when it has at least 14
                // entries.
                fl[10] = 0f;
                fl[11] = 0f;
                fl[12] = 0f;
            }
            once("agua na casca distante (FarTiles.ground)");
        } catch (Throwable x) {
            groundBroken = true;
            log("agua na casca distante desligada: " + x);
        }
    }

    public static void afterUse(Object program) {
        try {
            if (!(program instanceof GlProgram))
                return;
            // Programs that did not link (id 0) get no uniforms.
            int id = ((GlProgram) program).id();
            if (id == 0)
                return;
            // Each subsystem binds its own uniforms for this program, then the post uniforms.
            Ripples.bind(id);
            Tune.bind(id);
            Wet.bind(id);
            postUniforms(id);
        } catch (Throwable t) {
        }
    }

    public static void irisWater(Object pack) {
        // Off after the first failure, and skipped for a null pack.
        if (irisBroken || pack == null)
            return;
        try {
            if (irisValues == null) {
                Field vf = pack.getClass().getDeclaredField("values");
                vf.setAccessible(true);
                irisValues = vf;
            }
            @SuppressWarnings("unchecked")
            Map<String, float[]> m = (Map<String, float[]>) irisValues.get(pack);
            boolean eye = under > 0.5f;
            // The values map gets fresh one-element arrays on every call.
            m.put("isEyeInWater", new float[] { eye ? 1f : 0f });
            if (eye) {
                // The swimming value is only written while under water.
                m.put("inSwimmingAnimation", new float[] { localInWater ? 1f : 0f });
                once("debaixo d'agua no pacote Iris (isEyeInWater)");
            }
        } catch (Throwable x) {
            irisBroken = true;
            log("irisWater falhou: " + x);
        }
    }

    public static void deeperWalk(Object walk) {
        if (walkBroken || walk == null)
            return;
        try {
            if (walkLowest == null) {
                Field lowestField = walk.getClass().getDeclaredField("lowest");
                lowestField.setAccessible(true);
                walkLowest = lowestField;
            }
            // Raises the walk's depth so it reaches at least level -2, without making a deeper
            // setting shallower.
            if (walkLowest.getInt(walk) > -2)
                walkLowest.setInt(walk, -2);
            once("fundo de piscinas/lagos distantes (ChunkWalk)");
        } catch (Throwable x) {
            walkBroken = true;
            log("deeperWalk falhou: " + x);
        }
    }

    public static void beforeScreenTriangle() {
        try {
            // Reads the program currently bound in GL; 0 means none, and nothing is bound.
            int id = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (id == 0)
                return;
            Tune.bind(id);
            postUniforms(id);
        } catch (Throwable t) {
        }
    }

    static void postUniforms(int id) {
        // Locations are cached per program id until forgetUniforms; a missing uniform has location
        // -1.
        int[] loc = uniformLocs.computeIfAbsent(id, pid -> new int[] {
                GL20.glGetUniformLocation(pid, "uPoolPitUnder"),
                GL20.glGetUniformLocation(pid, "uPoolPitTime") });
        // Programs without uPoolPitUnder get neither the under value nor the bubbles.
        if (loc[0] < 0)
            return;
        Bubbles.bind(id);
        GL20.glUniform1f(loc[0], under);
        if (loc[1] >= 0)
            GL20.glUniform1f(loc[1], (System.nanoTime() - START) / 1e9f);
        once("efeito debaixo d'agua (uniforms)");
    }
}

package sylevex;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.textures.Texture;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.Vector2;
import zombie.iso.sprite.IsoSprite;

/**
 * Shared state and constants for pool, lake and water rendering: cached sprites and
 * textures, reflection handles into game internals, water colour and depth settings,
 * ragdoll and floating-body bookkeeping, and the GLSL snippets injected into the shaders.
 */
public class SyleVex {

    /**
     * add() returns false for an entry already present, so one call both tests and records a key.
     * ConcurrentHashMap key sets reject null.
     */
    static final Set<String> seen = ConcurrentHashMap.newKeySet();
    // mod data keys
    static final String MODDATA = "PoolPitTest";
    static final String WORLD = "PoolPitWorld";
    static long lastSync;
    /**
     * NaN compares unequal to every value, itself included, so the first version received never
     * matches this one.
     */
    static double lastVersion = Double.NaN;
    static long javaBeat;
    /**
     * One shared scratch buffer for every caller, so it suits a single thread only. splatCol below
     * gives each thread its own.
     */
    private static final float[] col = new float[3];

    static final float EYE_UP = 0.62f;

    /** index of the current vision target (-1 if none) and its z. */
    static volatile int visionIndex = -1;
    /**
     * Stays NaN while visionIndex is -1. Test it with Float.isNaN, never with ==.
     */
    static volatile float visionZ = Float.NaN;
    private static final float[] visionCol = new float[3];
    private static final Vector2 visionLook = new Vector2();

    private static IsoMovingObject spotWho;
    private static IsoGridSquare spotSquare;
    private static final float[] spotCol = new float[3];
    /** throttle for diagnostic log lines, keyed by cause. */
    private static final Map<String, Long> guardLog = new ConcurrentHashMap<>();

    private static long lastWater;

    /** hand bones checked against the water. */
    private static final String[] HANDS = { "Bip01_R_Hand", "Bip01_L_Hand" };
    /**
     * Indexed like HANDS: 0 is the right hand, 1 the left. NaN means that hand has no earlier
     * sample yet.
     */
    private static final float[] handPrev = { Float.NaN, Float.NaN };
    private static final long[] handLast = new long[2];
    private static final Vector3f handTmp = new Vector3f();

    /** blood dropping onto the water. */
    private static final float[] bloodCol = new float[3];
    private static long lastBleed;

    /** surface water current speed. */
    static final float CURRENT = 0.13f;
    /** cap on the current speed. */
    static final float CURRENT_MAX = 0.22f;
    static float sentFlowX, sentFlowY;
    /**
     * NaN until the first shot is recorded. Any comparison with it is false.
     */
    static float lastShot = Float.NaN;
    private static final float[] shotCol = new float[3];
    /** when the shot ray was last used. */
    static long shotRayUsed;

    /** reflection handle for the mouse hit field. */
    static Field mouseHit;

    /** whether the local player is in water, and how deep under the surface. */
    static volatile boolean localInWater;
    static volatile float under;
    /** whether the surface was over the eye last sample. */
    static boolean wasUnder;
    /** end of the exit latch (realtime ms). */
    static volatile long exitAt;
    /** last player and position sampled. */
    static IsoPlayer lastPlayer;
    static float lastX, lastY;

    /** the far water table, keyed by world key then cell key. */
    static final int CELL = 256;
    /**
     * Volatile so a whole rebuilt table can be swapped in with one assignment. Readers see either
     * the old map or the new one, never a half-built table.
     */
    static volatile Map<Long, Map<Integer, Integer>> far = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null keys and null values, so a missing colour must be handled
     * before put.
     */
    static final ConcurrentHashMap<String, Integer> colours = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole array. Writing into the current array's elements would not be published
     * through the volatile.
     */
    static volatile int[] waterColours;
    static Field farTop;
    private static final float[] remoteCol = new float[3];
    static final float WATER_HEIGHT = 0.005f;
    static volatile float pivot = 0.55f;
    static volatile float lift = 0.00f;
    static volatile IsoGameCharacter capturing;
    static Field placeField; // model placement field, read by reflection
    private static final float[] fixCol = new float[3];
    static volatile Matrix4f eyeFix;
    static volatile Matrix4f drawnPlace;
    private static final Vector3f eyeTmp = new Vector3f();
    private static final float[] eyeOff = new float[3];
    private static final float[] eyeCol = new float[3];
    private static final float[] ragCol = new float[3];
    /** accumulated upward lift per ragdoll. Weak-keyed. */
    private static final Map<IsoGameCharacter, float[]> ragdollLift = new WeakHashMap<>();
    private static final float[] liftCol = new float[3];
    static final double RAG_PITCH_FADE = 0.3;
    static final double UPRIGHT_STUCK = 1.2;
    static final float STUCK_TILT = -80f;
    /**
     * Wrapped so single calls are synchronized, which a bare WeakHashMap is not. Iterating still
     * needs a lock on the map. Entries drop once their character is garbage-collected.
     */
    private static final Map<IsoGameCharacter, double[]> ragPitch = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A bare WeakHashMap with no synchronization, so every access must stay on one thread. Entries
     * vanish once their character is collected.
     */
    private static final Map<IsoGameCharacter, double[]> stuckUp = new WeakHashMap<>();
    /** latched buoyancy of a dead body. Weak-keyed. */
    private static final Map<IsoGameCharacter, double[]> floatState = new WeakHashMap<>();
    /** one scratch colour per thread. */
    private static final ThreadLocal<float[]> splatCol = ThreadLocal.withInitial(() -> new float[3]);

    /** reflection handle into the blood-by-square table. */
    static Field bloodBySquare;
    static volatile boolean bloodFilterBroken;
    static final int CAMERA_FLOOR = 4;
    static volatile IsoSprite waterSpriteRef;

    /**
     * Update counts with merge or compute. A separate get and put can lose increments between
     * threads.
     */
    private static final Map<String, Integer> buildFails = new ConcurrentHashMap<>();

    static Field lookPitch, lookYaw, viewEnabled, thirdActive;
    /** sprite and texture names for the pool water tile. */
    public static final String WATER_SPRITE = "poolpit_water_01_0";
    public static final String WATER_TEXTURE = "blends_natural_02_0";

    /** height of one storey. */
    static final float STOREY = 2.4494896f;
    /** offset the pool water grid is drawn at. */
    static volatile float waterDrop = 0.24494897f;
    /** the lake grid's own offset. */
    static volatile float lakeDrop = 0.14696938f;
    static volatile Texture poolTexture;
    /** texture the lake tile is painted with. */
    static volatile Texture lakeTexture;
    static IsoSprite fixedPool, fixedLake;
    static boolean spritesTried;
    /** worlds that built a water grid. */
    static int worlds;
    static volatile boolean worldDirty;
    /** reflection handles, resolved once. */
    static Field batchOps, opFlags, opHeight;
    /**
     * Single-bit masks: 0x0004 is bit 2 and 0x0800 is bit 11. FLAG_POOL is bit 23, so all three
     * fit in one flags word without overlap.
     */
    static final int FLAG_SOLID_FLOOR = 0x0004;
    static final int FLAG_WATER = 0x0800;
    /** the water tile's alpha. */
    static volatile float waterAlpha = 0.45f;

    /**
     * Matched against shader text exactly as written, so spacing and the 0.7 literal must equal
     * the shader's line.
     */
    static final String ALPHA_DECL = "const float MINECRAFT_WATER_ALPHA = 0.7;";

    /** flag bit marking pool tiles. */
    static final int FLAG_POOL = 0x800000;

    // GLSL snippets: lines matched in the shaders and code injected next to them
    static final String GBUFFER_WATER = "bool water = (vFlags & FLAG_WATER) != 0;";
    static final String GBUFFER_NORMAL = "gNormal = vec4(water ? vec3(0.0, 1.0, 0.0) : s.normal, s.light.a);";

    static final String GBUFFER_ALBEDO = "gAlbedo = vec4(lodView(s.albedo, lowFloor ? LOD_FLOOR_LOW : LOD_NEAR), material);";
    static final String GBUFFER_RESOLVE = "Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);";
    static final String GBUFFER_SKY = "float sky = sampleSky(vLocal, s.foliage ? vec3(0.0) : s.normal);";
    /**
     * Calls poolSlope, poolWaterAt, poolBedY, ppExtK and others that this string does not declare.
     * GLSL needs them declared first, so the string must go after them. The 2.4494896 literal and
     * SQRT6 equal STOREY; pool depth in ppIceUnder is one storey. A bed height below -9000 marks
     * no bed. In poolBed, vLocal.y = -1.5*SQRT6 gives f = 0.5, and with vRect.x = 1.5 the depth is
     * round(1.0) + 0.5 - 0.06 = 1.44 storeys, so ppBedDepth ≈ 3.53. Light uses gridLight only when
     * PP_GRID_LIGHT is defined.
     */
    static final String GBUFFER_DECL = "float ppHash(vec2 p) {\n  vec3 q = fract(vec3(p.xyx) * 0.1031);\n  q += dot(q, q.yzx + 33.33);\n  return fract((q.x + q.y) * q.z);\n}\nfloat ppNoise(vec2 p) {\n  vec2 i = floor(p), f = fract(p);\n  f = f * f * (3.0 - 2.0 * f);\n  return mix(mix(ppHash(i), ppHash(i + vec2(1.0, 0.0)), f.x),\n             mix(ppHash(i + vec2(0.0, 1.0)), ppHash(i + vec2(1.0, 1.0)), f.x), f.y);\n}\n// agua transparente so de perto e olhando para baixo; longe ou rasante ela fica opaca\nfloat poolClearAt() {\n  vec3 d = vPos - uEye;\n  float dist = length(d);\n  float down = abs(d.y) / max(dist, 0.001);\n  return (1.0 - smoothstep(14.0, 55.0, dist)) * smoothstep(0.06, 0.4, down);\n}\nvoid poolWater(bool pool, out vec3 n, out float shade, out float foam, out vec2 g) {\n  float h;\n  poolSlope(vPos, pool ? 2.0 : -1.0, g, h);\n  float dist = length(vPos - uEye);\n  // espuma onde as ondas de acoes sao fortes (gente entrando, nadando, tiros, carros)\n  foam = smoothstep(0.08, 0.3, abs(h)) * (0.55 + 0.45 * ppNoise(vPos.xz * 7.0 + uPoolT * 0.7));\n  // espuma na margem dos lagos e rios\n  if (!pool) foam = max(foam, poolShoreFoam(vPos, poolWaterAt(vPos).y));\n  n = normalize(vec3(g.x, 1.0, g.y));\n  shade = clamp(dot(g, vec2(-0.82, 0.57)) * 0.5 + h * 0.5, -0.3, 0.45) * (1.0 - smoothstep(30.0, 90.0, dist));\n}\n// o que se ve atraves do gelo: o fundo (areia/azulejo) atenuado pela agua embaixo dele\nvec3 ppIceUnder(vec3 pos, bool pool) {\n  vec2 wm = poolWaterAt(pos);\n  float kind = wm.y < 0.5 ? 1.0 : wm.y;\n  float bed = poolBedY(pos.xz);\n  float d = pool || bed < -9000.0 ? 2.4494896 : max(wm.x - bed, 0.0);\n  vec2 w = uPoolWorld - pos.xz;\n  vec3 floorCol = pool ? vec3(0.55, 0.66, 0.70) : vec3(0.40, 0.36, 0.28) * (0.8 + 0.4 * ppNz(w * 0.21 + 0.5));\n  vec3 T = exp(-ppExtK(kind) * d * 1.3);\n  return floorCol * T + ppBodyK(kind) * (1.0 - T);\n}        vec3 poolWaterColour(vec3 tex, bool pool) {\n  if (pool) return mix(tex, vec3(0.32, 0.72, 0.80) * (0.6 + 0.6 * dot(tex, vec3(0.333))), PP_POOL_TINT);\n  return ppBody();\n}\nfloat ppSky = -1.0;\nfloat ppBedDepth = 0.0;\nvoid poolBed(inout Surface s) {\n  // luz do jogo amostrada de forma continua (o original pula na borda de cada tile) e\n  // nunca abaixo da luz do ceu: o fundo e ao ar livre (o jogo escurecia tiles do z-1/z-2).\n  // O piso e a luz do ceu inteira: com 0.9 o max trocava de lado numa curva dentro do tile\n  // (a luz dos cantos e interpolada; os quadrados do z-1 debaixo da margem sao escuros) e\n  // apareciam \"cones\" mais claros na areia da beira\n  vec2 lp = clamp(vLocal.xz, -0.99, 8.99) + 1.0;\n#ifdef PP_GRID_LIGHT\n  // Viewpoint 0.1.6+: a mesma amostragem da luz que o resto do chao usa (gridLight)\n  s.light = vec4(max(gridLight(vLightOrigin, lp).rgb, uSkyLevel), 1.0);\n#else\n  vec2 lt = vLightOrigin + clamp(lp * 2.0, vec2(0.5), vec2(19.5));\n  vec4 light = texture(uLight, lt / uLightAtlasSize);\n  float darker = texture(uLight, (lt + vec2(0.0, LIGHT_GRID.y * 0.5)) / uLightAtlasSize).r;\n  s.light = vec4(max(max(light.rgb, uSkyLevel - darker), uSkyLevel), 1.0);\n#endif\n  ppSky = 1.0;\n  vec2 wp = uPoolWorld - vPos.xz;\n  // fundura (andares de agua por cima): parte suave pela altura, parte inteira pelo valor\n  // do vertice (o fundo pode estar 1 ou 2 andares abaixo)\n  float f = fract(-vLocal.y / SQRT6);\n  float depth = max(round(vRect.x - f) + f - 0.06, 0.0);\n  ppBedDepth = depth * SQRT6;\n  // normal pelo campo de alturas do fundo (cantos do mapa da agua, diferencas de meio tile): a\n  // malha do fundo e feita de triangulos com inclinacoes diferentes e o vivid sombreia pela\n  // inclinacao (triangulos claros e escuros no fundo, mais a noite); assim ela e suave\n  {\n    float hx1 = poolBedY(vPos.xz + vec2(0.5, 0.0)), hx0 = poolBedY(vPos.xz - vec2(0.5, 0.0));\n    float hz1 = poolBedY(vPos.xz + vec2(0.0, 0.5)), hz0 = poolBedY(vPos.xz - vec2(0.0, 0.5));\n    if (min(min(hx1, hx0), min(hz1, hz0)) > -9000.0) s.normal = normalize(vec3(hx0 - hx1, 1.0, hz0 - hz1));\n  }\n  // beira rasa (areia exposta na margem): normal reta como a do chao da terra do lado. A rampa\n  // do fundo subindo ate a margem escurecia a luz ambiente (o vivid sombreia pela inclinacao) e a\n  // mesma areia pintada na terra saia mais clara: os \"cones\" na beira\n  s.normal = normalize(mix(vec3(0.0, 1.0, 0.0), s.normal, smoothstep(0.08, 0.6, depth)));\n  float slime = smoothstep(0.5, 0.78, ppNoise(wp * 0.33 + 17.0)) * (0.55 + 0.45 * ppNoise(wp * 2.3));\n  s.albedo = mix(s.albedo, vec3(0.16, 0.20, 0.09) * (0.8 + 0.4 * ppNoise(wp * 5.0)),\n                 clamp(slime * PP_SLIME * 1.2, 0.0, 1.0) * smoothstep(0.02, 0.15, depth));\n}\n";
    static final String MODEL_WORLD = "vec4 world = vec4(reliefStood((model * p).xyz, stand.xyz, upright, placed), 1.0);";
    /**
     * bendCode packs three bytes: the low byte is the heading, the next byte the phase (both in
     * 1/256 turns), and the top byte the amplitude scaled to 0..1. Example: 64 + 128*256 +
     * 255*65536 = 16744512 gives a 90° heading, a phase of π and an amplitude of 1.0. The largest
     * code is 2^24 - 1, which a float holds exactly.
     */
    static final String FISH_BEND = "vec3 ppFishBend(vec3 pos, vec4 sph, float bendCode) {\n  float q = floor(bendCode + 0.5); // \"packed\" e palavra reservada do GLSL (o driver NVIDIA recusa)\n  float ang = mod(q, 256.0) * (6.2831853 / 256.0);\n  float phase = mod(floor(q / 256.0), 256.0) * (6.2831853 / 256.0);\n  float amp = floor(q / 65536.0) / 255.0;\n  vec3 fwd = vec3(cos(ang), 0.0, sin(ang)), lat = vec3(-fwd.z, 0.0, fwd.x);\n  float r = max(sph.w, 0.02);\n  float u = clamp(dot(pos - sph.xyz, fwd) / r, -1.0, 1.0); // +1 cabeca .. -1 rabo\n  float tail = 0.5 - 0.5 * u;\n  float env = 0.08 + 0.92 * tail * tail;\n  return pos + lat * (sin(phase - u * 3.2) * env * amp * r * 0.3);\n}\n";
    static final String FORWARD_OUT = "translucent(mix(color, uFogColor, fogAt(vDistance, uFogRange)), alpha, fromEye);";
    /**
     * Returns unchanged where no water is mapped (wm.y < 0.5) or the point is at or above the
     * surface. With the camera below the surface it only blends toward the underwater colour.
     * Otherwise it also attenuates along the slanted view path and may fade alpha under near ice.
     */
    static final String FORWARD_DECL = "\n// Franja translucida das plantas (o Viewpoint a desenha depois do passe de luz, por cima de\n// tudo): debaixo d'agua a mesma conta das plantas do g-buffer no passe de luz (luz do ceu que\n// entra na agua, folha escurecida, sombra do gelo, agua por cima); com a luz propria e a cor da\n// agua mais clara elas saiam como fantasmas claros por cima do gelo. Debaixo do gelo\n// transparente de perto so aparece pelo que o gelo deixa ver.\nvoid poolForwardUnder(inout vec3 color, inout float alpha, vec3 pos, vec3 alb, vec3 n) {\n  vec2 wm = poolWaterAt(pos);\n  if (wm.y < 0.5) return;\n  float wd = wm.x - pos.y;\n  if (wd <= 0.0) return;\n  vec3 dry = color;\n  vec3 sky = uSkyLevel; // a mesma luz do fundo (poolBed) e do passe de luz\n  vec3 skyC = shade(alb, vec4(sky, 1.0), n, sunlit(pos, n, uEye, true));\n  float leaf = mix(1.0, PP_PLANT_LIGHT, smoothstep(0.0, 0.25, wd));\n  vec3 c = clamp(color, skyC * 0.8, skyC * 1.1) * leaf;\n  c = max(c, alb * leaf * uFogColor * 0.75);\n  vec3 ext = ppExtK(wm.y);\n  float roof = 1.0;\n  float cov = poolIceShade(pos, wd);\n  if (cov > 0.0) {\n    float opq = clamp(1.0 - PP_ICE_CLEAR * (1.0 - clamp(uPP[34] * 0.35, 0.0, 0.8)), 0.0, 1.0);\n    roof = mix(1.0, mix(0.85, 0.3, opq) * (PP_UNDER > 0.5 ? 0.6 : 1.0), cov);\n  }\n  float sunUp = max(uSunDir.y, 0.15);\n  float direct = uSunStrength > 0.0 ? 0.55 * roof : 0.0;\n  c *= mix(exp(-ext * wd), exp(-ext * wd / sunUp * 1.1), direct) * mix(1.0, PP_BED_LIGHT, smoothstep(0.0, 0.6, wd)) * roof;\n  if (uEye.y <= wm.x) { // camera debaixo d'agua: o pos desenha a agua\n    color = mix(dry, c, smoothstep(0.0, 0.25, wd));\n    return;\n  }\n  vec3 v = pos - uEye;\n  v /= max(length(v), 1.0e-4);\n  float path = wd / max(abs(v.y), 0.1);\n  vec3 T = exp(-ext * path * PP_BED_ABS);\n  float litUp = uSunStrength > 0.0 ? smoothstep(0.0, 0.3, uSunDir.y) : 0.0;\n  vec3 body = shade(ppBodyK(wm.y), vec4(max(sky, uFogColor * 0.75), 1.0), vec3(0.0, 1.0, 0.0), litUp);\n  color = mix(dry, c * T + body * (1.0 - T), smoothstep(0.0, 0.25, wd));\n  if (v.y < -1.0e-4) {\n    vec3 q = uEye + v * ((wm.x - uEye.y) / v.y);\n    float rim;\n    float ice = poolIce(q, rim);\n    if (ice > 0.0 && poolIceInMap(q) && length(q.xz - uEye.xz) < PP_ICE_NEAR) {\n      // como o passe de luz faz com o que esta atras do gelo: aparece so pelo claro do gelo\n      alpha *= clamp(ppIceClear(q, ice, rim), 0.0, 1.0);\n      color *= vec3(0.9, 0.95, 1.0);\n    }\n  }\n}\n";
    static final String MESH_VERTEX = "MeshVertex v = meshVertex(uEye);";
    static final String SHADOW_POSITION = "gl_Position = uViewProjection * vec4(pos + offset, 1.0);";
    /**
     * Only a prefix, so it matches any declaration of lifted whatever is assigned.
     */
    static final String SHADOW_LIFTED = "vec3 lifted = ";
    /**
     * This is the start of GBUFFER_RESOLVE, so it still matches when the resolve call's arguments
     * differ.
     */
    static final String RESOLVE_PREFIX = "Surface s = resolve(";

    /**
     * Boxed on purpose: null means not yet determined, distinct from true and false.
     */
    static Boolean hasRelief;
    /**
     * For pools the terrain relief is returned unchanged. Elsewhere it is capped 0.15 above the
     * water relief, so with terrain 3.0 and water 1.0 the result is 1.15.
     */
    static final String WATER_RELIEF = "float ppWaterRelief(vec3 p, bool pool) {\n  float g = PP_RELIEF(p);\n  if (pool) return g;\n  // sempre no nivel do corpo d'agua (nunca acima do chao): voltar para o chao em barranco alto\n  // fazia a agua subir o morro em dentes de triangulo (margem do rio Ohio)\n  return min(g, PP_RELIEF_WATER(p) + 0.15);\n}\n";
}

package sylevex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.vm.KahluaTable;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.iso.LightingJNI;
import zombie.iso.Vector2;
import zombie.scripting.objects.CharacterTrait;
import zombie.world.moddata.GlobalModData;

public class SyleVex {

    public static void log(String msg) { System.out.println("[PoolPit] " + msg); }

    static final Set<String> seen = ConcurrentHashMap.newKeySet();
    /**
     * add() returns false for a key already present, so each message is logged at most once per
     * run.
     */
    public static void once(String what) { if (seen.add(what)) log("ativo: " + what); }

    static long lastSync, javaBeat;
    /**
     * Starting at NaN makes the first comparison always differ, because NaN is unequal to every
     * value, including 0.
     */
    static double lastVersion = Double.NaN;

    /**
     * Runs once per animation update, but only for the local player. Failures are logged and never
     * propagate, so one bad frame cannot stop later ticks.
     */
    public static void tick(Object animationPlayer) {
        if (!(animationPlayer instanceof IsoPlayer p)) return;
        if (animationPlayer != IsoPlayer.getInstance()) return;
        try {
            readPlayer(p);
            updateVision(p);
            Tune.init();
            KahluaTable t = GlobalModData.instance == null ? null : GlobalModData.instance.get("PoolPitTest");
            // This runs before the PoolPitTest check, so world state is rebuilt even when that
            // table is absent.
            if (worldDirty || spritesStale()) newWorld();
            if (t == null) return;
            // Kahlua numbers are doubles, so the counter is boxed as Double. It rises by one per
            // local-player tick.
            t.rawset("javaBeat", Double.valueOf(++javaBeat));
            writeCamera(t);
            KahluaTable w = GlobalModData.instance.get("PoolPitWorld");
            Lakes.tick(t, w);
            water(p);
            long now = System.currentTimeMillis();
            // Everything below runs at most once per 1000 ms. lastSync advances even when
            // PoolPitWorld is missing, so the next attempt waits another second.
            if (now - lastSync < 1000) return;
            lastSync = now;
            if (w == null) return;
            Object v = w.rawget("version");
            // A missing or non-Double version counts as 0.
            double ver = v instanceof Double d ? d : 0d;
            if (ver != lastVersion) {
                boolean first = Double.isNaN(lastVersion);
                lastVersion = ver;
                rebuildFar(w);
                // On the first sync the refresh is skipped if rebuildFar left far empty. Every
                // later version change refreshes unconditionally.
                if (!first || !far.isEmpty()) farRefresh();
            }
        } catch (Throwable e) { log("tick falhou: " + e); }
    }

    /**
     * Written on the tick by updateVision and read in visionAtSurface. Index and height are two
     * separate volatile writes.
     */
    static volatile int visionIndex = -1;
    static volatile float visionZ = Float.NaN;
    /**
     * Scratch buffers reused on every call to avoid allocation. Callers must not keep the returned
     * arrays.
     */
    private static final float[] visionCol = new float[3];
    private static final Vector2 visionLook = new Vector2();

    /**
     * Guarda a altura da superficie da agua quando o jogador (com PoolPitNoFall) esta logo
     * abaixo dela; NaN caso contrario.
     */
    static void updateVision(IsoPlayer p) {
        float pz = Float.NaN;
        IsoCell cell = IsoWorld.instance.getCell();
        if (cell != null && p.getVehicle() == null && p.getVariableBoolean("PoolPitNoFall")) {
            float[] col = Lakes.column(cell, p.getX(), p.getY(), p.getZ(), visionCol);
            // The player must be more than 0.001 below col[0] and within 0.62 of col[0] - col[2].
            // Example: col[0] = 1.0 and col[2] = 0.5 accept z from -0.12 up to just under 0.999.
            if (col != null && p.getZ() < col[0] - 0.001f && p.getZ() + 0.62f >= col[0] - col[2]) pz = col[0];
        }
        visionIndex = p.playerIndex;
        visionZ = pz;
    }

    /** Passa ao LightingJNI a visao do jogador na altura da superficie da agua, se houver. */
    public static boolean visionAtSurface(int index) {
        float pz = visionZ;
        // Only the player recorded by the last updateVision qualifies. A NaN height means no
        // surface, so the caller keeps its own path.
        if (index != visionIndex || Float.isNaN(pz)) return false;
        try {
            IsoPlayer p = IsoPlayer.players[index];
            if (p == null || p.getVehicle() != null) return false;
            Vector2 look = p.getLookVector(visionLook);
            float cone = LightingJNI.calculateVisionCone(p);
            LightingJNI.playerSet(p.getX(), p.getY(), pz + 32f, look.x, look.y, false,
                p.reanimatedCorpse != null, p.isGhostMode(), p.hasTrait(CharacterTrait.SHORT_SIGHTED),
                p.getEffectiveFatigue(), p.getDetectionRange(), cone);
            once("visao do jogador na superficie da agua (zumbis da margem o veem)");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Declared volatile so a replaced map is seen by other threads without locking.
     */
    static volatile Map<Long, Map<Integer, Integer>> far = new ConcurrentHashMap<>();
    static volatile boolean worldDirty;

    /**
     * Only pixels whose albedo alpha lies in 0.625..0.875 are treated as reflective. Sky, ice,
     * underwater views and upward views return the base colour. The march takes 26 steps starting
     * at t = 0.3 with t = t * 1.2 + 0.08, giving 0.3, 0.44, 0.608, ..., so reach grows
     * geometrically. A hit needs the scene nearer than the ray by more than 0.05 but by less than
     * t * 0.3 + 0.6. The reflection fades within 0.1 UV of the screen edge and between 60 and 140
     * units of distance.
     */
    static final String POST_SSR = "vec3 poolSSR(vec2 uv) {\n  vec3 base = texture(uColor, uv).rgb;\n  vec4 alb = texture(uAlbedo, uv);\n  if (alb.a < 0.625 || alb.a > 0.875 || uPoolPitUnder > 0.5) return base;\n  float d = texture(uDepth, uv).r;\n  if (d >= 1.0) return base;\n  vec3 pos = scenePos(uv, d);\n  if (poolIceAt(pos) > 0.0) return base; // gelo: sem o espelho da agua\n  vec3 v = normalize(pos - uEye);\n  if (v.y > -0.005) return base;\n  vec2 g;\n  float hh;\n  poolSlope(pos, -1.0, g, hh);\n  vec3 n = normalize(vec3(g.x * PP_WARP, 1.0, g.y * PP_WARP));\n  vec3 r = reflect(v, n);\n  r.y = max(r.y, 0.02);\n  r = normalize(r);\n  mat4 vp = inverse(uInvViewProjection);\n  float t = 0.3;\n  vec2 hitUv = vec2(-1.0);\n  for (int i = 0; i < 26; i++) {\n    vec3 p = pos + r * t;\n    vec4 cp = vp * vec4(p, 1.0);\n    if (cp.w <= 0.0) break;\n    vec2 suv = cp.xy / cp.w * 0.5 + 0.5;\n    if (suv.x < 0.0 || suv.y < 0.0 || suv.x > 1.0 || suv.y > 1.0) break;\n    float sd = texture(uDepth, suv).r;\n    if (sd < 1.0) {\n      float scene = distance(scenePos(suv, sd), uEye), ray = distance(p, uEye);\n      if (scene < ray - 0.05 && ray - scene < t * 0.3 + 0.6) { hitUv = suv; break; }\n    }\n    t = t * 1.2 + 0.08;\n  }\n  if (hitUv.x < 0.0) return base;\n  vec3 refl = texture(uColor, hitUv).rgb;\n  float fres = 0.02 + 0.98 * pow(1.0 - clamp(dot(-v, n), 0.0, 1.0), 5.0);\n  float edge = smoothstep(0.0, 0.1, min(min(hitUv.x, hitUv.y), min(1.0 - hitUv.x, 1.0 - hitUv.y)));\n  float far = 1.0 - smoothstep(60.0, 140.0, distance(pos, uEye));\n  return mix(base, refl, clamp(fres, 0.0, PP_REFLECT) * edge * far);\n}\n";
    /**
     * The bubble array holds 64 entries, so uPoolBubbleCount must never exceed 64.
     */
    static final String POST_UNIFORMS = "\nvec2 ppUv;\nuniform float uPoolPitUnder;\nuniform float uPoolPitTime;\nuniform float uPoolSurfY;\nuniform vec4 uPoolBubbles[64];\nuniform int uPoolBubbleCount;\n";
    /**
     * A surface height above 9000 means none is known, and the eye plus 1 is used instead. Ray
     * length is capped at 48. A water kind below 0.5 is treated as kind 1. Ice is drawn here only
     * when the camera is below the waterline. The bubble pass divides by the unmodified colour,
     * clamped to at least 0.001, to recover what the water did to the pixel.
     */
    static final String POST_UNDER = "vec3 poolUnderwater(vec3 color, float depth, vec3 pos) {\n  float pp = clamp(uPoolPitUnder, 0.0, 1.0);\n  if (pp <= 0.001) return color;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 dir = far - uEye;\n  float rayLen = length(dir);\n  dir /= max(rayLen, 1.0e-4);\n  if (depth >= 1.0 || rayLen > 48.0) rayLen = 48.0;\n  float kind = poolWaterAt(uEye).y; // tipo da agua onde a camera esta (piscina = limpa)\n  if (kind < 0.5) kind = 1.0;\n  float blood = clamp(poolBloodAt(uEye), 0.0, 3.0) * 0.2; // fundo leve; as nuvens sao o volume (poolBloodVolume)\n  vec3 ext = ppExtK(kind) + ppBloodExt(blood);\n  float scat = ppScatK(kind) + 0.02 * blood;\n  const int STEPS = 12;\n  float stepLen = rayLen / float(STEPS);\n  float dither = ign(gl_FragCoord.xy);\n  vec3 stepT = exp(-ext * stepLen);\n  vec3 sunDir = normalize(uPoolSunDir);\n  float sunUp = max(sunDir.y, 0.15);\n  float surf = uPoolSurfY > 9000.0 ? uEye.y + 1.0 : uPoolSurfY;\n  // debaixo do gelo: pouca luz passa (o gelo leitoso espalha e a neve por cima tapa)\n  float roof = mix(1.0, 0.3, poolIceShade(uEye, 0.6));\n  float mu = dot(dir, sunDir);\n  float phase = 0.0795775 * 0.64 / pow(1.36 - 1.2 * mu, 1.5) * 3.0 + 0.08; // mais luz olhando para o sol\n  // luz do ceu que entra na agua: a mesma que ilumina o jogador e o fundo (so a cor da nevoa, que\n  // de noite e quase preta, deixava tudo preto em volta de um jogador aceso)\n  vec3 skyIn = max(uPoolSky, uFogColor);\n  vec3 S = vec3(0.0), T = vec3(1.0);\n  for (int i = 0; i < STEPS; i++) {\n    vec3 p = uEye + dir * stepLen * (float(i) + dither);\n    float below = max(surf - p.y, 0.0);\n    vec3 amb = skyIn * exp(-ext * below) * roof;\n    vec2 cp = uPoolWorld - (p.xz + sunDir.xz * below / sunUp);\n    float shaft = mix(1.0, clamp(ppCaustic(cp) * 0.6, 0.0, 3.0), PP_SHAFTS * roof);\n    vec3 sun = uPoolSunCol * phase * exp(-ext * below / sunUp * 1.1) * shaft * roof * roof;\n    vec3 light = (amb + sun) * scat;\n    S += (light - light * stepT) / ext * T;\n    T *= stepT;\n  }\n  S = mix(S, vec3(dot(S, vec3(0.333))) * vec3(1.8, 0.12, 0.1), clamp(blood, 0.0, 1.0));\n  return mix(color, color * T + S * PP_BRIGHT, pp);\n}\n// Gelo transparente: o g-buffer guarda o que esta embaixo (fundo, pedras, peixes, ja com a cor da\n// agua); aqui o raio da camera acha onde cruza a linha d'agua e, se ali e gelo, desenha o gelo\n// por cima: neve, borda quebrada e trincas opacas; gelo limpo deixa ver (so um reflexo do ceu).\nfloat ppLineAt(vec3 p) { vec2 wm = poolWaterAt(p); return wm.y < 0.5 ? -1.0e4 : wm.x; }\nvec3 poolIceOverlay(vec3 color, float depth, vec3 pos) {\n  if (uPoolIceAny <= 0.0 || uPoolMap.z <= 0.0) return color;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 d = far - uEye;\n  float dist = length(d);\n  d /= max(dist, 1.0e-4);\n  if (depth >= 1.0) dist = 400.0;\n  if (abs(d.y) < 1.0e-4) return color;\n  float L = ppLineAt(depth < 1.0 ? pos : uEye);\n  if (L < -9000.0) L = ppLineAt(uEye);\n  if (L < -9000.0) return color;\n  if (uEye.y > L) return color; // visto de cima: desenhado no passe de luz (luz do Viewpoint)\n  float t = (L - uEye.y) / d.y;\n  for (int i = 0; i < 2; i++) {\n    float L2 = ppLineAt(uEye + d * t);\n    if (L2 < -9000.0) break;\n    t = (L2 - uEye.y) / d.y;\n  }\n  if (t <= 0.0 || t >= dist - 0.005) return color;\n  vec3 q = uEye + d * t;\n  if (!poolIceInMap(q)) return color;\n  float rim;\n  float ice = poolIce(q, rim);\n  if (ice <= 0.0) return color;\n  float kind = poolWaterAt(q).y;\n  bool pool = kind > 1.5 && kind < 2.5;\n  vec3 n = ppIceNormal(q, rim);\n  vec3 sd = normalize(uPoolSunDir);\n  bool below = uEye.y < q.y;\n  vec3 light = (max(uPoolSky, uFogColor) * 0.9 + uPoolSunCol * max(dot(n, sd), 0.0) * 0.55) * (below ? 0.4 : 1.0);\n\n  vec3 col = ppIceColour(q, ice, rim, pool) * light;\n  float a = clamp(1.0 - ppIceClear(q, ice, rim) * (1.0 - smoothstep(PP_ICE_NEAR * 0.55, PP_ICE_NEAR * 0.95, length(q.xz - uEye.xz))), 0.0, 1.0);\n  vec3 under = color * vec3(0.9, 0.95, 1.0);\n  if (!below) {\n    float fres = 0.02 + 0.98 * pow(1.0 - clamp(dot(n, -d), 0.0, 1.0), 5.0);\n    under = mix(under, uFogColor * vec3(0.8, 0.9, 1.0), min(fres, 1.0) * PP_ICE_REFLECT);\n    col += uPoolSunCol * pow(max(dot(reflect(d, n), sd), 0.0), 120.0) * 0.6 * PP_ICE_REFLECT;\n  }\n  return mix(under, col, a);\n}\nvec3 poolBubbles(vec3 color, float depth, vec3 pos) {\n  if (uPoolBubbleCount <= 0) return color;\n  vec3 dir = normalize(scenePos(ppUv, 1.0) - uEye);\n  float sceneDist = depth < 1.0 ? distance(pos, uEye) : 1.0e6;\n  vec3 base = texture(uColor, ppUv).rgb;\n  vec3 ratio = clamp(color / max(base, vec3(1.0e-3)), vec3(0.0), vec3(4.0)); // o que a agua fez neste pixel\n  vec3 sunDir = normalize(uPoolSunDir);\n  vec3 lightCol = uPoolSunCol * 0.5 + max(uPoolSky, uFogColor) * 0.7;\n  for (int i = 0; i < uPoolBubbleCount; i++) {\n    vec4 b = uPoolBubbles[i];\n    bool drop = b.w < 0.0; // respingo (gota no ar)\n    float rad = abs(b.w);\n    float squash = drop ? 1.0 : mix(1.0, 0.72, smoothstep(0.008, 0.03, rad));\n    vec3 sc = vec3(1.0, 1.0 / squash, 1.0);\n    vec3 ro = (uEye - b.xyz) * sc, rd = dir * sc;\n    float qa = dot(rd, rd), qb = dot(ro, rd), qc = dot(ro, ro) - rad * rad;\n    float disc = qb * qb - qa * qc;\n    if (disc <= 0.0) continue;\n    float th = (-qb - sqrt(disc)) / qa;\n    if (th <= 0.0 || th > sceneDist) continue;\n    vec3 nrm = normalize((ro + rd * th) * sc);\n    float ndv = clamp(dot(nrm, -dir), 0.0, 1.0);\n    float rim = pow(1.0 - ndv, 2.5);\n    vec2 off = vec2(nrm.x, -nrm.y) * 0.006 * (1.0 - ndv);\n    vec3 behind = texture(uColor, clamp(ppUv + off, vec2(0.001), vec2(0.999))).rgb * ratio;\n    float spec = pow(max(dot(reflect(dir, nrm), sunDir), 0.0), 80.0);\n    if (drop) {\n      vec3 dcol = mix(behind * 1.15, lightCol * 1.8, clamp(rim * 1.2, 0.0, 1.0)) + uPoolSunCol * spec * 2.0;\n      color = mix(color, dcol, 0.8 * clamp(1.0 - th / 40.0, 0.0, 1.0));\n      continue;\n    }\n    vec3 bub =mix(behind * 1.06, lightCol * ratio * 1.6, clamp(rim * PP_BUB_RIM, 0.0, 1.0)) + uPoolSunCol * spec * 1.5;\n    float alpha = PP_BUB_ALPHA * clamp(1.0 - th / 14.0, 0.0, 1.0);\n    color = mix(color, bub, alpha);\n  }\n  return color;\n}\n";
    /**
     * The loop runs STEPS + 1 times. Each segment is shifted by the dither and clamped to t0..t1,
     * so together they cover the whole span without gaps. Above water the volume starts where the
     * ray crosses the surface; a pixel on the surface itself extends 12 units below.
     */
    static final String POST_BLOOD = "const float PP_BLOOD_K = 6.0;\nvec3 poolBloodVolume(vec3 color, float depth, vec3 pos) {\n  if (uPoolBlood.w <= 0.0) return color;\n  bool under = uPoolPitUnder > 0.5;\n  vec3 far = depth < 1.0 ? pos : scenePos(ppUv, 1.0);\n  vec3 dir = far - uEye;\n  float dist = length(dir);\n  dir /= max(dist, 1.0e-4);\n  if (depth >= 1.0) dist = 60.0;\n  float t0 = 0.0, t1 = min(dist, 40.0);\n  if (!under) {\n    vec2 wm = poolWaterAt(pos);\n    if (depth >= 1.0 || wm.y < 0.5 || dir.y > -0.01) return color;\n    float tIn = (wm.x - uEye.y) / dir.y;\n    if (tIn > dist + 0.05) return color;\n    t0 = max(tIn, 0.0);\n    // pixel da propria superficie: o volume continua por baixo dela ate o fundo\n    t1 = pos.y > wm.x - 0.05 ? t0 + 12.0 : dist;\n  }\n  if (t1 <= t0) return color;\n  // trechos que cobrem t0..t1 (as bordas andam por pixel: as celulas da grade nao viram blocos);\n  // em cada trecho a camada de sangue e integrada (poolBloodSegment), sem fatias\n  const int STEPS = 16;\n  float dl = (t1 - t0) / float(STEPS);\n  float dither = ign(gl_FragCoord.xy + 17.0);\n  vec3 T = vec3(1.0), S = vec3(0.0);\n  vec3 lit = max(uPoolSky, uFogColor) * 0.6 + uPoolSunCol * 0.18;\n  vec3 wext = ppExtK(1.0);\n  for (int i = 0; i <= STEPS; i++) {\n    float ta = max(t0 + dl * (float(i) - 1.0 + dither), t0), tb = min(t0 + dl * (float(i) + dither), t1);\n    if (tb <= ta) continue;\n    float t = (ta + tb) * 0.5;\n    vec3 p = uEye + dir * t;\n    vec2 wm = poolWaterAt(p);\n    if (wm.y < 0.5 || p.y > wm.x) continue;\n    float bed = poolBedY(p.xz);\n    if (bed > -9000.0 && p.y < bed) continue;\n    float d = poolBloodSegment(uEye + dir * ta, uEye + dir * tb, uPoolT);\n    if (d <= 1.0e-5) continue;\n    float od = d * PP_BLOOD_K / 2.4494896;\n    vec3 a = vec3(1.0) - exp(-od * vec3(0.7, 1.6, 1.6));\n    vec3 light = lit * exp(-wext * max(wm.x - p.y, 0.0) * 0.8);\n    if (under) light *= exp(-wext * t * 0.5);\n    S += T * a * vec3(0.32, 0.02, 0.018) * light;\n    T *= vec3(1.0) - a;\n  }\n  return color * T + S;\n}\n";
    /**
     * Sets ppUv before calling poolpit_main, so every function that samples through ppUv sees the
     * underwater wobble. The offset is clamped to 0.001..0.999 so sampling stays on screen.
     */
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

    /**
     * Levels are ordered from none to complete.
     */
    static final String[] LEVELS = {"sem o patch do mod", "so o mapa da agua", "ruido calculado, sem sangue",
            "completo"};
    static final Map<String, Integer> linkLevels = new ConcurrentHashMap<>();
    static final Set<String> linkTouched = ConcurrentHashMap.newKeySet();
    static volatile String linkKey;
    static boolean linkPatched;
    static boolean relinking;
    static Field progName;
    static Method progLink;
    static Method progAdopt;
    static Field tileFlags;
    static Field tileFloor;
    static volatile boolean groundBroken;
    static final Map<Integer, int[]> uniformLocs = new ConcurrentHashMap<>();
    /**
     * Captured once at class load, as the zero point for elapsed-time values.
     */
    static final long START = System.nanoTime();
    static Field irisValues;
    static volatile boolean irisBroken;
    static Field walkLowest;
    static volatile boolean walkBroken;
}

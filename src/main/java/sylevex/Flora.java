/*
 * Computes season values and per-tile plant densities on the CPU, and holds the GLSL fragment that
 * draws floating lake plants and fallen autumn leaves from them. tick turns the day of year into
 * three smooth ramps and writes them to the volatile fields presence, autumn and flowers. The day
 * comes from the game calendar, or from a fixed day when a season is forced through the
 * "PoolPitTest" global mod data table. tile packs four density bytes per map tile (R lily, G
 * victoria, B duckweed, A hyacinth) from a raw input value, world-anchored value noise, a rim flag
 * and town, which caches one value per 8x8 block in townCache. The shader reads those bytes back
 * through uPoolFloraTex and the season values through uPoolFlora. It scatters each plant kind in
 * jittered world cells and blends the results in poolFlora.
 */
package sylevex;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameTime;
import zombie.iso.IsoMetaGrid;
import zombie.iso.IsoWorld;
import zombie.iso.zones.Zone;
import zombie.world.moddata.GlobalModData;

/**
 * Plantas aquaticas dos lagos (ninfeia, vitoria-regia, aguape e lentilha-d'agua) e folhas caidas
 * no outono, desenhadas de forma procedural no shader ({@link #GLSL}). A CPU calcula os valores da
 * estacao ({@link #tick()}) e a densidade de cada planta por tile ({@link #tile}), menor perto de
 * cidades ({@link #town}).
 */
public final class Flora {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Flora() {}

    // ---------------- data ----------------
    private static final int[] DAYS_BEFORE = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    /**
     * Indexed by season(), which only returns 1..5, so slot 0 is never read. Season 1 holds -1,
     * meaning dayOfYear follows the game calendar. Seasons 2 to 5 pin the day of year to 138, 200,
     * 286 and 15.
     */
    private static final float[] SEASON_DAY = {-1, -1, 138, 200, 286, 15};
    /**
     * Parallel to SEASON_DAY: season 1 yields NaN, and a NaN result compares false with every
     * number. The forced seasons give fixed temperatures.
     */
    private static final float[] SEASON_TEMP = {Float.NaN, Float.NaN, 19, 26, 13, -4};

    /** Valores da estacao pro shader, calculados em {@link #tick()}. */
    static volatile float presence, autumn, flowers;

    static final int UNIT = 56;

    /** Janela, em tiles, da amostragem de zonas em {@link #town}. */
    static final int TOWN_REACH = 24;
    /**
     * Maps a packed 8x8 block key (built in town) to a town value in 0..1. ConcurrentHashMap lets
     * get and put run from several threads without extra locking. The map is emptied wholesale
     * once it passes 60000 entries, so it never grows without bound.
     */
    private static final Map<Long, Float> townCache = new ConcurrentHashMap<>();

    /**
     * Returns a fractional day of year on a 365-day table with no leap day. A forced season
     * returns its pinned day at once.
     */
    static float dayOfYear() {
        float d = SEASON_DAY[season()];
        // Only season 1 stores -1, so every other season stops here and never reads the game
        // clock.
        if (d >= 0) return d;
        GameTime t = GameTime.getInstance();
        // The month is clamped to 0..11 so an odd value can never index past DAYS_BEFORE.
        int m = Math.max(0, Math.min(11, t.getMonth()));
        // Worked example: month 2, day 10, 18:00 gives 59 + 10 + 18/24 = 69.75. Time of day adds
        // the fraction, so the ramps in tick move smoothly within a day instead of jumping at
        // midnight.
        return DAYS_BEFORE[m] + t.getDay() + t.getTimeOfDay() / 24.0F;
    }

    /**
     * Reads the "season" entry of the "PoolPitTest" mod data table. Lua numbers arrive as Double,
     * so only a Double is accepted and it is rounded to the nearest int.
     */
    static int season() {
        try {
            KahluaTable md = GlobalModData.instance.get("PoolPitTest");
            Object v = md == null ? null : md.rawget("season");
            // A missing table, missing key or non-number value defaults to 1, the calendar season.
            // Examples: 3.4 rounds to 3, and 0.6 rounds to 1.
            int s = v instanceof Double ? (int) Math.round((Double) v) : 1;
            // Out-of-range values also fall back to 1: 5.5 rounds to 6 and 0 stays 0, so both
            // return 1. This keeps every later SEASON_DAY or SEASON_TEMP index in bounds.
            return s < 1 || s > 5 ? 1 : s;
        } catch (Throwable t) {
            return 1;
        }
    }

    /**
     * Uses the same 1..5 index as dayOfYear, so a season forced in mod data changes both the
     * pinned day and this temperature together.
     */
    static float seasonTemperature() {
        return SEASON_TEMP[season()];
    }

    /**
     * Smoothstep of x between edges a and b: clamps the linear position to 0..1, then applies 3t²
     * − 2t³ so the slope is zero at both ends. The edges a and b must differ, or the division is
     * by zero.
     */
    static float ramp(float x, float a, float b) {
        float t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        // Worked example: ramp(127.5, 105, 150) gives t = 0.5, then 0.25 × 2 = 0.5. ramp(116.25,
        // 105, 150) gives t = 0.25, then 0.0625 × 2.5 = 0.15625.
        return t * t * (3 - 2 * t);
    }

    /** Calcula presence/autumn/flowers pela data (ou pela estacao escolhida) e publica pro shader. */
    static void tick() {
        // Forced seasons trace through the formulas below as follows. Day 138 gives presence ≈
        // 0.82 with no flowers or autumn. Day 200 gives full presence and full flowers. Day 286
        // gives presence 1, autumn ≈ 0.49 and flowers 0. Day 15 gives presence 0.
        float d = dayOfYear();
        // Plants grow in between days 105 and 150 and die back between 292 and 334. Day 313, for
        // example, gives 1 × (1 − ramp(0.5)) = 0.5.
        float p = ramp(d, 105F, 150F) * (1 - ramp(d, 292F, 334F));
        // When Ice.forming() is true or the "flora" option is off, all three outputs go to zero.
        // The shader then skips its plant work, since poolFlora returns early when presence and
        // leaves are near zero.
        boolean offSeason = Ice.forming() || !option("flora");
        presence = offSeason ? 0F : p;
        // Autumn colouring rises between days 255 and 318. It is independent of presence, so
        // fallen leaves can remain after the plants have faded.
        autumn = offSeason ? 0F : ramp(d, 255F, 318F);
        // Flowers open between days 150 and 168 and close between 245 and 272, so they only show
        // in a summer window inside the presence window.
        flowers = offSeason ? 0F : ramp(d, 150F, 168F) * (1 - ramp(d, 245F, 272F));
        // The 0.01 threshold matches values that would draw visibly, so SyleVex.once is only
        // reached once plants actually appear.
        if (presence > 0.01F) SyleVex.once("plantas boiando nos lagos");
    }

    /**
     * Reads a Boolean switch from the same mod data table and treats anything other than an
     * explicit false as enabled. That includes a missing table, a missing key, a non-Boolean value
     * or any thrown error.
     */
    static boolean option(String key) {
        try {
            KahluaTable md = GlobalModData.instance.get("PoolPitTest");
            // Both rawget calls read the same key: the first only checks the type, and the second
            // unboxes the already-confirmed Boolean.
            return md == null || !(md.rawget(key) instanceof Boolean)
                    || (Boolean) md.rawget(key);
        } catch (Throwable t) {
            // Failing open keeps options on by default if mod data is unavailable.
            return true;
        }
    }

    // ---------------- hash + value noise ----------------
    private static float hash01(int gx, int gy, int salt) {
        // Folds the salt into both coordinates before hashing, so each noise layer (salts 11, 23,
        // 37, 53, 71, 89) gets its own values at the same lattice point. Integer overflow here
        // simply wraps.
        int h = IceBreaks.hash(gx * 31 + salt * 7919, gy * 17 - salt * 104729);
        // Keeps the low 16 bits and divides by 65535, so the result spans 0..1 inclusive: 0 maps
        // to 0.0 and 0xFFFF maps to 1.0.
        return (h & 0xFFFF) / 65535.0F;
    }

    /** Value noise (grade fixa no mundo, interpolacao suave), 0..1. */
    static float vnoise(float x, float y, int salt) {
        // Math.floor, not an int cast, so negative coordinates land in the right cell. For
        // example, x = -0.3 gives ix = -1 and fx = 0.7, where a cast would give 0.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
        float fx = x - ix, fy = y - iy;
        // Smoothstep fade weights make the surface's slope flat at lattice points, which avoids
        // visible creases along grid lines.
        float ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
        float a = hash01(ix, iy, salt), b = hash01(ix + 1, iy, salt);
        float c = hash01(ix, iy + 1, salt), d = hash01(ix + 1, iy + 1, salt);
        // Bilinear blend of the four corner hashes. Because the weights are a convex combination,
        // the result stays in 0..1. At an exact lattice point it returns the corner hash a.
        return (a + (b - a) * ux) * (1 - uy) + (c + (d - c) * ux) * uy;
    }

    /** Mesma ordem de argumentos do smoothstep(e0, e1, x) do GLSL. */
    static float smooth(float e0, float e1, float x) { return ramp(x, e0, e1); }

    // ---------------- cidade ----------------
    /** Quao cidade e o bloco 8x8 do tile (0 = mato, 1 = cidade): fracao dos pontos de uma grade 5x5
        (passo TOWN_REACH / 2, centrada no bloco) que caem numa TownZone ou TrailerPark. Guardado por bloco. */
    static float town(int tx, int ty) {
        // Packs the block x (tx >> 3) into the high 32 bits and the block y into the low 32 bits.
        // The y is masked so a negative value does not sign-extend over x. The arithmetic shift
        // floors negatives: tx = -5 falls in block -1, which spans tiles -8..-1. Example: tx = 20,
        // ty = -3 gives (2L << 32) ^ 0xFFFFFFFF.
        long key = ((long) (tx >> 3)) << 32 ^ ((ty >> 3) & 0xFFFFFFFFL);
        Float cached = townCache.get(key);
        // Every tile of the same 8x8 block shares one entry, so the 25 zone queries run at most
        // once per block while it stays cached.
        if (cached != null) return cached;
        float value = 0.0F;
        try {
            IsoMetaGrid metaGrid = IsoWorld.instance.getMetaGrid();
            ArrayList<Zone> zones = new ArrayList<>();
            // A radius of 2 gives a 5x5 grid, so total ends at 25 whenever no exception interrupts
            // the loops.
            int radius = 2, total = 0, town = 0;
            for (int qy = -radius; qy <= radius; qy++) {
                for (int qx = -radius; qx <= radius; qx++) {
                    // The list is reused across the 25 queries, so it is emptied first and zones
                    // from one sample cannot count toward the next.
                    zones.clear();
                    // The block centre is (tx & ~7) + 4, and each step is qx × 24 / 2 = 12 tiles,
                    // so samples span ±24 tiles around the centre on level 0. For tx = -5, tx & ~7
                    // = -8, so the centre is -4, matching block -1.
                    metaGrid.getZonesAt(((tx & ~7) + 4) + qx * TOWN_REACH / 2, ((ty & ~7) + 4) + qy * TOWN_REACH / 2, 0, zones);
                    total += 1;
                    for (Zone zone : zones) {
                        String type = zone.getType();
                        // The break makes each sample point count at most once, even when several
                        // matching zones overlap it.
                        if ("TownZone".equals(type) || "TrailerPark".equals(type)) { town += 1; break; }
                    }
                }
            }
            // The town fraction is eased between 4% and 40%. Example: 5 of 25 points gives 0.2, so
            // t = 0.16 / 0.36 ≈ 0.444 and value ≈ 0.417. One point (0.04) gives 0, and ten or more
            // points give 1.
            value = smooth(0.04F, 0.4F, town / (float) total);
        } catch (Throwable ignored) {
        }
        // The cap is checked before inserting, so the new entry always survives the clear. Under
        // concurrent calls the size can briefly exceed the limit.
        if (townCache.size() > 60000) townCache.clear();
        townCache.put(key, value);
        return value;
    }

    // ---------------- o mapa (R = ninfeia, G = vitoria, B = lentilha, A = aguape) ----------------

    /** Densidade das quatro plantas num tile do mapa, escrita em out[o..o+3] (0..255).
        Na beira (rim) ha menos plantas e nenhuma vitoria-regia; perto de cidades tambem rareiam. */
    static void tile(int x, int y, float raw, boolean rim, byte[] out, int o) {
        // All four densities stay 0 when raw is 0.02 or less, so such tiles write four zero bytes.
        float lil = 0F, vic = 0F, duck = 0F, hya = 0F;
        if (raw > 0.02F) {
            // Two octaves of noise at 7-tile and 2.5-tile scales, weighted 0.65 and 0.35. The
            // weights sum to 1, so region stays in 0..1 and mixes broad patches with finer
            // breakup.
            float region = vnoise(x / 7.0F, y / 7.0F, 11) * 0.65F + vnoise(x / 2.5F, y / 2.5F, 23) * 0.35F;
            // Lily (R) needs raw rising through 0.04..0.14 and fades out over 0.75..1.15. It only
            // appears where region exceeds roughly 0.42..0.60, about half the area.
            float big = smooth(0.04F, 0.14F, raw) * (1 - smooth(0.75F, 1.15F, raw)) * smooth(0.42F, 0.60F, region);
            // Victoria (G) only starts at higher raw (0.25..0.40), fades out over 1.2..1.6, and
            // needs 19-tile-scale noise above 0.7..0.82. The result is rare, large clumps.
            float giant = smooth(0.25F, 0.40F, raw) * (1 - smooth(1.2F, 1.6F, raw)) * smooth(0.7F, 0.82F, vnoise(x / 19.0F, y / 19.0F, 37));
            // Duckweed (B) is strongest at the lowest raw and gone by raw 0.40, gated by 5-tile
            // noise.
            float mat = (1 - smooth(0.06F, 0.40F, raw)) * smooth(0.4F, 0.62F, vnoise(x / 5.0F, y / 5.0F, 53));
            float patch = vnoise(x / 9.0F, y / 9.0F, 71) * 0.7F + vnoise(x / 3.0F, y / 3.0F, 89) * 0.3F;
            // Hyacinth (A) spans 0.04..0.12 up to 0.55..0.85 in raw, gated by its own two-octave
            // patch noise.
            float mass = smooth(0.04F, 0.12F, raw) * (1 - smooth(0.55F, 0.85F, raw)) * smooth(0.60F, 0.74F, patch);
            // Rim tiles cut every kind and remove victoria entirely, so giant leaves never sit on
            // the rim.
            if (rim) { big *= 0.35F; giant = 0F; mat *= 0.5F; mass *= 0.6F; }
            // keep runs from 1 in the wild down to 0.15 at town = 1, so even full town keeps 15%
            // of each density.
            float keep = 1 - 0.85F * town(x, y);
            lil = big * keep;
            vic = giant * keep;
            duck = mat * keep;
            hya = mass * keep;
        }
        // Channel order R lily, G victoria, B duckweed, A hyacinth matches the .r, .g, .b and .a
        // reads in the shader. Every factor lies in 0..1, so rounding gives 0..255. Values above
        // 127 wrap to negative Java bytes but keep the intended bit pattern: 0.5 gives 128, stored
        // as -128 (0x80).
        out[o] = (byte) Math.round(lil * 255F);
        out[o + 1] = (byte) Math.round(vic * 255F);
        out[o + 2] = (byte) Math.round(duck * 255F);
        out[o + 3] = (byte) Math.round(hya * 255F);
    }

    // ---------------- GLSL: hash 2D, celulas no mundo, plantas, composicao ----------------
    /** Usa de fora: uPoolBase, uPoolT, uEye, uPoolWorld, uPoolMap.xyz, ppHashI e ppNz. Declara
        uPoolFloraTex + uPoolFlora (x = presenca da estacao, y = outono, z = flores, w > 0 = textura pronta). */
    static final String GLSL = ""
            + "uniform sampler2D uPoolFloraTex;\n"
            + "uniform vec4 uPoolFlora; // x = presenca (estacao), y = outono, z = flores, w > 0: textura pronta\n"
            + "vec4 ppFloraMap(vec2 w) {\n"
            + "  if (uPoolFlora.w <= 0.0 || uPoolMap.z <= 0.0) return vec4(0.0);\n"
            + "  vec2 uv = (w - uPoolMap.xy) / uPoolMap.z;\n"
            + "  if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) return vec4(0.0);\n"
            + "  return texture(uPoolFloraTex, uv);\n"
            + "}\n"
            + "// celula de tamanho s ancorada no mundo (512 / s inteiro: nao muda quando a origem anda)\n"
            + "ivec2 ppCellOf(vec2 w, float s, out vec2 fp) {\n"
            + "  vec2 p = w / s, ip = floor(p);\n"
            + "  fp = p - ip;\n"
            + "  return ivec2(ip) + ivec2(floor(uPoolBase / s + 0.5));\n"
            + "}\n"
            + "float ppH(ivec2 id, int k) { return ppHashI(id + ivec2(k * 7919, k * 104729)); }\n"
            // ---- outono: verde -> ocre -> tijolo, cada folha no seu ritmo ----
            + "vec3 ppAutumn(vec3 green, ivec2 id, float amount) {\n"
            + "  vec3 au = mix(vec3(0.38, 0.30, 0.07), vec3(0.25, 0.13, 0.05), ppH(id, 21));\n"
            + "  return mix(green, au, clamp(amount * (0.5 + ppH(id, 22)), 0.0, 1.0));\n"
            + "}\n"
            + "// Borda irregular: 3 harmonicos do angulo com fases sorteadas por planta (-1..1)\n"
            + "float ppWob(float ang, ivec2 id, int k) {\n"
            + "  return sin(ang * 3.0 + ppH(id, k) * 6.2831853) * 0.5\n"
            + "       + sin(ang * 7.0 + ppH(id, k + 1) * 6.2831853) * 0.3\n"
            + "       + sin(ang * 17.0 + ppH(id, k + 2) * 6.2831853) * 0.2;\n"
            + "}\n"
            + "// Manchas na folha (0..1) em coordenadas locais (tiles), diferentes em cada planta\n"
            + "float ppMottle(vec2 q, ivec2 id, float scale) {\n"
            + "  return ppNz(q * scale + vec2(ppH(id, 90), ppH(id, 91)) * 7.0);\n"
            + "}\n"
            + "// Flor de ninfeia vista de cima (q = ponto - centro, rf = raio): tres camadas de petalas pontudas\n"
            + "// (de fora para dentro, alternadas), sombra entre as petalas e no fundo da taca, estames granulados\n"
            + "float ppLilyFlower(vec2 q, float rf, ivec2 id, float aa, inout vec3 col, inout vec2 sl) {\n"
            + "  float r = length(q);\n"
            + "  if (r > rf * 1.05) return 0.0;\n"
            + "  float ang = atan(q.y, q.x) + ppH(id, 9) * 6.2831853;\n"
            + "  float u = ang * 8.0 / 6.2831853;\n"
            + "  float a1 = abs(fract(u) - 0.5) * 2.0;        // 0 no meio da petala, 1 entre duas\n"
            + "  float a2 = abs(fract(u + 0.5) - 0.5) * 2.0;  // camada do meio, deslocada meia petala\n"
            + "  float e1 = rf * (1.0 - 0.5 * a1 * a1);\n"
            + "  float e2 = rf * 0.8 * (1.0 - 0.5 * a2 * a2);\n"
            + "  float e3 = rf * 0.56 * (1.0 - 0.45 * a1 * a1);\n"
            + "  float c1 = 1.0 - smoothstep(e1 - aa, e1 + aa, r);\n"
            + "  float c2 = 1.0 - smoothstep(e2 - aa, e2 + aa, r);\n"
            + "  float c3 = 1.0 - smoothstep(e3 - aa, e3 + aa, r);\n"
            + "  float cov = max(c1, max(c2, c3));\n"
            + "  if (cov <= 0.0) return 0.0;\n"
            + "  float side = c3 > 0.5 ? a1 : c2 > 0.5 ? a2 : a1;\n"
            + "  float pick = ppH(id, 10);\n"
            + "  vec3 base = pick < 0.62 ? vec3(0.80, 0.80, 0.74) : pick < 0.9 ? vec3(0.78, 0.47, 0.57) : vec3(0.80, 0.72, 0.42);\n"
            + "  float rr = r / rf;\n"
            + "  vec3 petal = base * (0.74 + 0.26 * (1.0 - side * side));       // vinco/sombra entre petalas\n"
            + "  petal *= mix(0.72, 1.0, smoothstep(0.15, 0.7, rr));            // fundo da taca na sombra\n"
            + "  petal = mix(petal, petal * vec3(0.95, 1.0, 0.82), (1.0 - rr) * 0.5); // base esverdeada\n"
            + "  float heart = 1.0 - smoothstep(rf * 0.17, rf * 0.25, r);\n"
            + "  vec3 stamen = vec3(0.78, 0.55, 0.12) * (0.7 + 0.4 * ppNz(q * 45.0 + float(id.x & 63) * 0.1));\n"
            + "  col = mix(petal, stamen, heart);\n"
            + "  sl = (q / max(r, 1.0e-4)) * 0.9 * smoothstep(0.2, 1.0, rr);\n"
            + "  return cov;\n"
            + "}\n"
            + "// Ninfeias: folha quase redonda (um pouco oval, borda ondulada) com o corte estreito do talo,\n"
            + "// verde-oliva escuro com manchas, nervuras discretas do centro, beira molhada mais escura; as\n"
            + "// velhas amarelam/escurecem a partir da borda e algumas tem furos de bicho\n"
            + "float ppLilies(vec2 w, float aa, float t, out vec3 col, out vec2 sl) {\n"
            + "  col = vec3(0.0);\n"
            + "  sl = vec2(0.0);\n"
            + "  const float S = 0.4;\n"
            + "  vec2 fp;\n"
            + "  ivec2 id0 = ppCellOf(w, S, fp);\n"
            + "  float best = 0.0, bestP = -1.0;\n"
            + "  for (int j = -1; j <= 1; j++)\n"
            + "    for (int i = -1; i <= 1; i++) {\n"
            + "      ivec2 id = id0 + ivec2(i, j);\n"
            + "      vec2 c = (vec2(i, j) + 0.2 + 0.6 * vec2(ppH(id, 1), ppH(id, 2))) * S;\n"
            + "      vec2 q = fp * S - c;\n"
            + "      float dens = ppFloraMap(w - q).r * uPoolFlora.x;\n"
            + "      if (ppH(id, 3) >= dens * 1.05) continue;\n"
            + "      float rad = (0.08 + 0.12 * ppH(id, 4)) * (0.55 + 0.45 * uPoolFlora.x); // crescem na primavera\n"
            + "      float r = length(q);\n"
            + "      if (r > rad * 1.15) continue;\n"
            + "      float rot = ppH(id, 5) * 6.2831853 + 0.22 * sin(t * 0.35 + ppH(id, 6) * 40.0);\n"
            + "      vec2 ax = vec2(cos(rot), sin(rot));\n"
            + "      vec2 lq = vec2(dot(q, ax), dot(q, vec2(-ax.y, ax.x)));\n"
            + "      lq.y /= 0.88 + 0.12 * ppH(id, 15); // levemente oval\n"
            + "      float lr = length(lq);\n"
            + "      float ang = atan(lq.y, lq.x);\n"
            + "      float edge = rad * (1.0 + 0.035 * ppWob(ang, id, 16));\n"
            + "      float cov = 1.0 - smoothstep(edge - aa, edge + aa, lr);\n"
            + "      // corte do talo: estreito, do centro ate a borda (as vezes quase fechado)\n"
            + "      float nw = 0.025 + 0.06 * ppH(id, 19);\n"
            + "      float da = aa / max(lr, 1.0e-3);\n"
            + "      cov *= mix(smoothstep(nw - da, nw + da, abs(ang)), 1.0, 1.0 - smoothstep(rad * 0.05, rad * 0.16, lr));\n"
            + "      float age = ppH(id, 20); // 0 nova .. 1 velha\n"
            + "      float m1 = ppMottle(lq, id, 1.3), m2 = ppMottle(lq, id, 4.5);\n"
            + "      if (age > 0.7) cov *= 1.0 - smoothstep(0.86, 0.9, ppMottle(lq + 2.3, id, 3.0)); // furos de bicho\n"
            + "      if (cov <= 0.01) continue;\n"
            + "      float rr = lr / rad;\n"
            + "      vec3 green = mix(vec3(0.060, 0.135, 0.035), vec3(0.125, 0.205, 0.050), ppH(id, 8));\n"
            + "      if (ppH(id, 11) < 0.07) green = mix(green, vec3(0.20, 0.08, 0.06), 0.35); // folha nova avermelhada\n"
            + "      vec3 leaf = green * (0.86 + 0.22 * m1) * (0.94 + 0.1 * m2);\n"
            + "      float nv = 9.0 + floor(ppH(id, 18) * 6.0);\n"
            + "      float vein = 1.0 - smoothstep(0.0, 0.08, abs(fract(ang * nv / 6.2831853 + 0.06 * m1) - 0.5));\n"
            + "      leaf *= 1.0 + 0.08 * vein * smoothstep(0.08, 0.35, rr) * (1.0 - 0.5 * rr);\n"
            + "      // envelhecendo: manchas amarelas/marrons que comecam pela borda\n"
            + "      float decay = smoothstep(0.78, 1.0, age) * smoothstep(0.6, 0.9, m1 * 0.8 + rr * 0.45);\n"
            + "      leaf = mix(leaf, mix(vec3(0.30, 0.25, 0.07), vec3(0.17, 0.10, 0.05), m2), decay * 0.6);\n"
            + "      leaf *= 1.0 - 0.25 * smoothstep(0.93, 1.0, rr); // beira molhada\n"
            + "      leaf = ppAutumn(leaf, id, uPoolFlora.y);\n"
            + "      vec2 dir = q / max(r, 1.0e-4);\n"
            + "      vec2 lsl = dir * 0.4 * smoothstep(0.85, 1.0, rr)\n"
            + "               + (vec2(ppMottle(lq + 0.31, id, 6.0), ppMottle(lq + 0.77, id, 6.0)) - 0.5) * 0.05; // folha nao e lisa\n"
            + "      // flor por cima de algumas folhas (no verao)\n"
            + "      if (ppH(id, 12) < 0.14 * uPoolFlora.z) {\n"
            + "        vec3 fc = leaf;\n"
            + "        vec2 fsl = lsl;\n"
            + "        float fcov = ppLilyFlower(q - vec2(cos(rot + 3.14159265), sin(rot + 3.14159265)) * rad * 0.18, rad * 0.4, id, aa, fc, fsl);\n"
            + "        if (fcov > 0.5) { leaf = fc; lsl = fsl; cov = max(cov, fcov); }\n"
            + "      }\n"
            + "      float pri = ppH(id, 13) + (cov > 0.5 ? 1.0 : 0.0);\n"
            + "      if (pri > bestP) { bestP = pri; best = cov; col = leaf; sl = lsl; }\n"
            + "    }\n"
            + "  return best;\n"
            + "}\n"
            + "// Vitoria-regia: folha enorme com a borda levantada (fina, verde por dentro, vinho e espinhenta\n"
            + "// em cima), superficie \"acolchoada\" por nervuras irregulares e suaves (sem o desenho de alvo),\n"
            + "// manchas, pocas d'agua escuras e partes velhas amareladas\n"
            + "float ppVictoria(vec2 w, float aa, float t, out vec3 col, out vec2 sl) {\n"
            + "  col = vec3(0.0);\n"
            + "  sl = vec2(0.0);\n"
            + "  const float S = 1.6;\n"
            + "  vec2 fp;\n"
            + "  ivec2 id0 = ppCellOf(w, S, fp);\n"
            + "  float best = 0.0, bestP = -1.0;\n"
            + "  for (int j = -1; j <= 1; j++)\n"
            + "    for (int i = -1; i <= 1; i++) {\n"
            + "      ivec2 id = id0 + ivec2(i, j);\n"
            + "      vec2 c = (vec2(i, j) + 0.25 + 0.5 * vec2(ppH(id, 31), ppH(id, 32))) * S;\n"
            + "      vec2 q = fp * S - c;\n"
            + "      float dens = ppFloraMap(w - q).g * uPoolFlora.x;\n"
            + "      if (ppH(id, 33) >= dens * 0.9) continue;\n"
            + "      float rad = (0.38 + 0.32 * ppH(id, 34)) * (0.45 + 0.55 * uPoolFlora.x);\n"
            + "      float r = length(q);\n"
            + "      if (r > rad * 1.02) continue;\n"
            + "      float rot = ppH(id, 35) * 6.2831853 + 0.08 * sin(t * 0.21 + ppH(id, 36) * 30.0);\n"
            + "      float ang = mod(atan(q.y, q.x) - rot + 3.14159265, 6.2831853) - 3.14159265;\n"
            + "      float edge = rad * (1.0 + 0.006 * ppWob(ang, id, 43));\n"
            + "      float cov = 1.0 - smoothstep(edge - aa, edge + aa, r);\n"
            + "      if (cov <= 0.01) continue;\n"
            + "      float rim = max(0.03, rad * 0.065);\n"
            + "      float inRim = smoothstep(edge - rim - aa, edge - rim + aa, r);\n"
            + "      float m1 = ppMottle(q, id, 0.8), m2 = ppMottle(q, id, 3.0);\n"
            + "      // acolchoado: raios e aneis tortos (ruido), cristas claras e suaves, gomos abaulados\n"
            + "      float nr = 26.0 + floor(ppH(id, 40) * 8.0);\n"
            + "      float wa = ang + (m1 - 0.5) * 0.16;\n"
            + "      float wr = r + (m2 - 0.5) * rad * 0.05;\n"
            + "      float ra = abs(fract(wa * nr / 6.2831853 + 0.5) - 0.5);\n"
            + "      float ri = abs(fract(wr / max(rad * (0.1 + 0.04 * ppH(id, 41)), 0.02)) - 0.5);\n"
            + "      float rib = max(1.0 - smoothstep(0.0, 0.14, ra), 1.0 - smoothstep(0.0, 0.14, ri)) * smoothstep(0.05, 0.3, r / rad);\n"
            + "      float dome = (1.0 - ra * 2.0) * (1.0 - ri * 2.0);\n"
            + "      vec3 green = mix(vec3(0.10, 0.20, 0.05), vec3(0.165, 0.265, 0.07), ppH(id, 37));\n"
            + "      vec3 leaf = green * (0.9 + 0.16 * m1) * (0.93 + 0.1 * rib) * (0.9 + 0.14 * dome) * (0.95 + 0.1 * ppMottle(q, id, 9.0));\n"
            + "      // agua parada em cima (escura, lisa) e partes velhas\n"
            + "      float puddle = smoothstep(0.76, 0.8, ppMottle(q + 3.1, id, 0.7)) * (1.0 - inRim) * step(0.5, ppH(id, 44));\n"
            + "      leaf = mix(leaf, leaf * 0.6 + vec3(0.012, 0.02, 0.025), puddle * 0.6);\n"
            + "      float age = ppH(id, 42);\n"
            + "      float decay = smoothstep(0.75, 1.0, age) * smoothstep(0.65, 0.9, m2 * 0.7 + r / rad * 0.4);\n"
            + "      leaf = mix(leaf, vec3(0.27, 0.21, 0.08) * (0.7 + 0.5 * m2), decay * 0.7);\n"
            + "      leaf = ppAutumn(leaf, id, uPoolFlora.y);\n"
            + "      vec2 lsl = (vec2(ppMottle(q, id, 7.0), ppMottle(q + 0.5, id, 7.0)) - 0.5) * 0.05 * (1.0 - puddle);\n"
            + "      // borda levantada: parede verde por dentro, topo vinho com espinhos (grao fino)\n"
            + "      float rt = clamp((r - (edge - rim)) / rim, 0.0, 1.0);\n"
            + "      float spines = ppNz(vec2(ang * 9.0, r * 3.0) + float(id.y & 63) * 0.13);\n"
            + "      vec3 wall = mix(green * 0.85, vec3(0.24, 0.08, 0.06) * (0.7 + 0.5 * spines), smoothstep(0.35, 0.85, rt));\n"
            + "      leaf = mix(leaf, ppAutumn(wall, id, uPoolFlora.y), inRim);\n"
            + "      vec2 dir = q / max(r, 1.0e-4);\n"
            + "      lsl = mix(lsl, dir * 1.1, inRim);\n"
            + "      // dois cortes estreitos na borda (por onde a agua escorre)\n"
            + "      float cut = min(abs(ang), abs(abs(ang) - 3.14159265));\n"
            + "      cov *= mix(1.0, smoothstep(0.02, 0.045, cut), inRim);\n"
            + "      // flor grande de vez em quando\n"
            + "      if (ppH(id, 38) < 0.3 * uPoolFlora.z) {\n"
            + "        vec3 fc = leaf;\n"
            + "        vec2 fsl = lsl;\n"
            + "        vec2 off = vec2(cos(rot + 2.0), sin(rot + 2.0)) * rad * 0.55;\n"
            + "        float fcov = ppLilyFlower(q - off, 0.11, id + ivec2(5, 5), aa, fc, fsl);\n"
            + "        if (fcov > 0.5) { leaf = fc; lsl = fsl; cov = max(cov, fcov); }\n"
            + "      }\n"
            + "      float pri = ppH(id, 39) + (cov > 0.5 ? 1.0 : 0.0);\n"
            + "      if (pri > bestP) { bestP = pri; best = cov; col = leaf; sl = lsl; }\n"
            + "    }\n"
            + "  return best;\n"
            + "}\n"
            + "// Aguape: rosetas densas de 6 a 10 folhas redondas e brilhantes em pe (cada uma com o peciolo\n"
            + "// inchado), sobrepostas; o miolo fica na sombra. No verao a espiga de florzinhas lilas no meio\n"
            + "float ppHyacinth(vec2 w, float aa, float t, out vec3 col, out vec2 sl) {\n"
            + "  col = vec3(0.0);\n"
            + "  sl = vec2(0.0);\n"
            + "  const float S = 0.32;\n"
            + "  vec2 fp;\n"
            + "  ivec2 id0 = ppCellOf(w, S, fp);\n"
            + "  float best = 0.0, bestP = -1.0;\n"
            + "  for (int j = -1; j <= 1; j++)\n"
            + "    for (int i = -1; i <= 1; i++) {\n"
            + "      ivec2 id = id0 + ivec2(i, j);\n"
            + "      vec2 c = (vec2(i, j) + 0.2 + 0.6 * vec2(ppH(id, 41), ppH(id, 42))) * S;\n"
            + "      vec2 q = fp * S - c;\n"
            + "      float dens = ppFloraMap(w - q).a * uPoolFlora.x;\n"
            + "      if (ppH(id, 43) >= dens * 0.95) continue;\n"
            + "      float rad = (0.1 + 0.08 * ppH(id, 44)) * (0.5 + 0.5 * uPoolFlora.x);\n"
            + "      float r = length(q);\n"
            + "      if (r > rad * 1.12) continue;\n"
            + "      float n = 8.0 + floor(ppH(id, 45) * 5.0);\n"
            + "      float rot = ppH(id, 46) * 6.2831853 + 0.15 * sin(t * 0.4 + ppH(id, 47) * 20.0);\n"
            + "      float sf = (atan(q.y, q.x) - rot) / 6.2831853 * n;\n"
            + "      float lc = 0.0, lp = -1.0;\n"
            + "      vec3 lcol = vec3(0.0);\n"
            + "      vec2 lsl = vec2(0.0);\n"
            + "      for (int k = -1; k <= 1; k++) { // laminas largas: as vizinhas dos dois lados se sobrepoem\n"
            + "        float sec = floor(sf + 0.5) + float(k);\n"
            + "        ivec2 sid = id + ivec2(int(mod(sec, n)) * 13, 7);\n"
            + "        float sa = rot + (sec + (ppH(sid, 52) - 0.5) * 0.45) * 6.2831853 / n;\n"
            + "        float len = rad * (0.75 + 0.3 * ppH(sid, 53));\n"
            + "        vec2 ld = vec2(cos(sa), sin(sa));\n"
            + "        vec2 l2 = vec2(dot(q, ld), dot(q, vec2(-ld.y, ld.x)));\n"
            + "        vec2 e = (l2 - vec2(len * 0.58, 0.0)) / vec2(len * 0.44, len * 0.42);\n"
            + "        float d = length(e);\n"
            + "        float px = aa / (len * 0.42);\n"
            + "        float lcov = 1.0 - smoothstep(1.0 - px, 1.0 + px, d);\n"
            + "        float pw = len * 0.08 * (1.0 + 0.6 * (1.0 - smoothstep(len * 0.1, len * 0.3, l2.x))); // peciolo inchado\n"
            + "        float pc = (1.0 - smoothstep(pw - aa, pw + aa, abs(l2.y))) * step(0.0, l2.x) * step(l2.x, len * 0.2);\n"
            + "        lcov = max(lcov, pc);\n"
            + "        if (lcov <= 0.01) continue;\n"
            + "        float pr = ppH(sid, 54) + (lcov > 0.5 ? 1.0 : 0.0);\n"
            + "        if (pr <= lp) continue;\n"
            + "        lp = pr;\n"
            + "        lc = lcov;\n"
            + "        vec3 g = mix(vec3(0.085, 0.21, 0.05), vec3(0.16, 0.32, 0.07), ppH(sid, 55));\n"
            + "        g *= 0.6 + 0.45 * smoothstep(0.0, len, l2.x);                  // base na sombra das outras\n"
            + "        g *= 0.9 + 0.18 * ppMottle(l2, sid, 6.0);\n"
            + "        float arc = abs(fract(length(l2 - vec2(len * 0.2, 0.0)) / (len * 0.09)) - 0.5);\n"
            + "        g *= 1.0 + 0.05 * (1.0 - smoothstep(0.0, 0.12, arc)) * step(len * 0.32, l2.x); // nervuras em arco\n"
            + "        lcol = ppAutumn(g, sid, uPoolFlora.y);\n"
            + "        lsl = ld * (0.3 + 0.3 * ppH(sid, 56)) + (vec2(l2.y, -l2.x) / len) * 0.15; // folha em pe, inclinada para fora\n"
            + "      }\n"
            + "      float cov = lc;\n"
            + "      vec3 leaf = lcol;\n"
            + "      // miolo: buraco na sombra entre as folhas\n"
            + "      float hole = 1.0 - smoothstep(rad * 0.08 - aa, rad * 0.12 + aa, r);\n"
            + "      if (hole > 0.0) { leaf = mix(leaf, vec3(0.035, 0.07, 0.02), hole); cov = max(cov, hole); lsl = vec2(0.0); }\n"
            + "      if (cov <= 0.01) continue;\n"
            + "      // espiga de flores: cacho de florzinhas lilas com o olho amarelo/roxo\n"
            + "      if (ppH(id, 49) < 0.45 * uPoolFlora.z) {\n"
            + "        vec2 fo = vec2(cos(rot + 1.0), sin(rot + 1.0)) * rad * 0.15;\n"
            + "        for (int k = 0; k < 7; k++) {\n"
            + "          float fa = float(k) * 2.3999632 + ppH(id, 57) * 6.28;\n"
            + "          vec2 fcn = fo + vec2(cos(fa), sin(fa)) * rad * 0.16 * sqrt(float(k) / 7.0);\n"
            + "          float fr = rad * 0.075;\n"
            + "          float fd = length(q - fcn);\n"
            + "          float fcv = 1.0 - smoothstep(fr - aa, fr + aa, fd);\n"
            + "          if (fcv > 0.5) {\n"
            + "            float lobe = 0.85 + 0.15 * cos(atan(q.y - fcn.y, q.x - fcn.x) * 6.0);\n"
            + "            vec3 fl = vec3(0.55, 0.45, 0.72) * (0.8 + 0.25 * ppH(id + ivec2(k, 3), 50)) * lobe;\n"
            + "            float eye = 1.0 - smoothstep(fr * 0.2, fr * 0.35, fd);\n"
            + "            leaf = mix(fl, vec3(0.75, 0.62, 0.15), eye * 0.8);\n"
            + "            cov = 1.0;\n"
            + "            lsl = (q - fcn) / fr * 0.4;\n"
            + "          }\n"
            + "        }\n"
            + "      }\n"
            + "      float pri = ppH(id, 51) + (cov > 0.5 ? 1.0 : 0.0);\n"
            + "      if (pri > bestP) { bestP = pri; best = cov; col = leaf; sl = lsl; }\n"
            + "    }\n"
            + "  return best;\n"
            + "}\n"
            + "// Lentilha-d'agua: tapete de borda organica (a densidade por tile e lida num ponto deslocado por\n"
            + "// ruido: nada de quadrados), grao fino de folhinhas de perto, folhinhas soltas na beira do tapete\n"
            + "float ppDuckweed(vec2 w, float aa, out vec3 col) {\n"
            + "  col = vec3(0.0);\n"
            + "  vec2 wq = w + (vec2(ppNz(w * 0.11 + 0.2), ppNz(w * 0.11 + 0.7)) - 0.5) * 1.8;\n"
            + "  float dens = ppFloraMap(wq).b * uPoolFlora.x;\n"
            + "  if (dens <= 0.01) return 0.0;\n"
            + "  float n = ppNz(w * 0.21 + 0.37) * 0.55 + ppNz(w * 0.9 + 0.11) * 0.3 + ppNz(w * 3.1 + 0.5) * 0.15;\n"
            + "  float th = 0.66 - dens * 0.5;\n"
            + "  float solid = smoothstep(th, th + 0.04, n);\n"
            + "  float near = 1.0 - smoothstep(0.004, 0.02, aa);\n"
            + "  float grain = ppNz(w * 6.0 + 0.3);\n"
            + "  float loose = smoothstep(th - 0.12, th, n) * smoothstep(0.62, 0.7, grain);\n"
            + "  float cover = max(solid, loose * mix(0.25, 0.9, near));\n"
            + "  if (cover <= 0.0) return 0.0;\n"
            + "  vec2 fp;\n"
            + "  ivec2 id = ppCellOf(w, 0.5, fp);\n"
            + "  col = mix(vec3(0.15, 0.25, 0.045), vec3(0.26, 0.34, 0.075), ppNz(w * 0.5 + 0.9));\n"
            + "  col *= mix(1.0, 0.78 + 0.4 * grain, near);     // folhinhas e frestas de agua de perto\n"
            + "  col *= 0.82 + 0.18 * solid;                    // tapete fino na beira: a agua escurece\n"
            + "  col = ppAutumn(col, id, uPoolFlora.y * 0.8);\n"
            + "  return cover * mix(0.85, 1.0, solid);\n"
            + "}\n"
            + "// Folhas caidas boiando no outono (alongadas, amarelas, laranja, vermelhas e marrons)\n"
            + "float ppFallen(vec2 w, float aa, float amount, out vec3 col, out vec2 sl) {\n"
            + "  col = vec3(0.0);\n"
            + "  sl = vec2(0.0);\n"
            + "  if (amount <= 0.01) return 0.0;\n"
            + "  const float S = 0.64;\n"
            + "  vec2 fp;\n"
            + "  ivec2 id0 = ppCellOf(w, S, fp);\n"
            + "  float best = 0.0;\n"
            + "  for (int j = -1; j <= 1; j++)\n"
            + "    for (int i = -1; i <= 1; i++) {\n"
            + "      ivec2 id = id0 + ivec2(i, j);\n"
            + "      if (ppH(id, 71) >= amount * 0.45) continue;\n"
            + "      vec2 c = (vec2(i, j) + 0.15 + 0.7 * vec2(ppH(id, 72), ppH(id, 73))) * S;\n"
            + "      vec2 q = fp * S - c;\n"
            + "      float len = 0.045 + 0.04 * ppH(id, 74);\n"
            + "      if (dot(q, q) > len * len * 1.3) continue;\n"
            + "      float rot = ppH(id, 75) * 6.2831853;\n"
            + "      vec2 l = vec2(dot(q, vec2(cos(rot), sin(rot))), dot(q, vec2(-sin(rot), cos(rot)))) / len;\n"
            + "      float hw = 0.55 * (1.0 - l.x * l.x) * (1.0 - 0.3 * l.x); // mais larga perto do cabo\n"
            + "      float cov = (1.0 - smoothstep(hw - aa / len, hw + aa / len, abs(l.y))) * step(abs(l.x), 1.0);\n"
            + "      if (cov <= best) continue;\n"
            + "      float pick = ppH(id, 76);\n"
            + "      col = pick < 0.3 ? vec3(0.62, 0.45, 0.06) : pick < 0.55 ? vec3(0.66, 0.26, 0.05)\n"
            + "          : pick < 0.75 ? vec3(0.50, 0.10, 0.06) : vec3(0.30, 0.18, 0.08);\n"
            + "      col *= 0.85 + 0.2 * (1.0 - smoothstep(0.0, 0.05, abs(l.y))); // nervura do meio\n"
            + "      sl = vec2(cos(rot), sin(rot)) * l.x * 0.25;\n"
            + "      best = cov;\n"
            + "    }\n"
            + "  return best;\n"
            + "}\n"
            + "// Planta boiando no ponto da superficie (cobertura 0..1, cor, normal da cena). Segue a agua: o\n"
            + "// desenho anda um pouco e inclina com a inclinacao g das ondas e das ondinhas das acoes.\n"
            + "float poolFlora(vec3 pos, vec2 g, float aa, out vec3 alb, out vec3 n) {\n"
            + "  alb = vec3(0.0);\n"
            + "  n = vec3(0.0, 1.0, 0.0);\n"
            + "  float leaves = uPoolFlora.y * (1.0 - smoothstep(0.75, 1.0, uPoolFlora.y)) * step(0.001, uPoolFlora.w);\n"
            + "  if (uPoolFlora.x <= 0.001 && leaves <= 0.001) return 0.0;\n"
            + "  if (length(pos - uEye) > 70.0) return 0.0; // longe some (pequeno demais)\n"
            + "  vec2 w0 = uPoolWorld - pos.xz;\n"
            + "  vec2 w = w0 - g * 0.05; // balanca com as ondas\n"
            + "  float t = uPoolT;\n"
            + "  // o que existe por perto (4 amostras em volta): cada planta so e procurada onde ha dela\n"
            + "  vec4 near = max(max(ppFloraMap(w0 + vec2(0.7, 0.7)), ppFloraMap(w0 + vec2(-0.7, 0.7))),\n"
            + "                  max(ppFloraMap(w0 + vec2(0.7, -0.7)), ppFloraMap(w0 + vec2(-0.7, -0.7)))) * uPoolFlora.x;\n"
            + "  vec3 c;\n"
            + "  vec2 sl;\n"
            + "  float cov = 0.0, k;\n"
            + "  vec2 slope = vec2(0.0);\n"
            + "  if (near.b > 0.004) {\n"
            + "    k = ppDuckweed(w0 - g * 0.03 + vec2(sin(t * 0.05), cos(t * 0.043)) * 0.04, aa, c);\n"
            + "    if (k > 0.0) { cov = k; alb = c; }\n"
            + "  }\n"
            + "  k = ppFallen(w0 - g * 0.06 + vec2(t * 0.004, t * 0.003), aa, leaves, c, sl);\n"
            + "  if (k > 0.5 || k > cov) { cov = max(cov, k); alb = c; slope = sl; }\n"
            + "  if (near.r > 0.004) {\n"
            + "    k = ppLilies(w, aa, t, c, sl);\n"
            + "    if (k > 0.5 || k > cov) { cov = max(cov, k); alb = c; slope = sl; }\n"
            + "  }\n"
            + "  if (near.a > 0.004) {\n"
            + "    k = ppHyacinth(w, aa, t, c, sl);\n"
            + "    if (k > 0.5 || k > cov) { cov = max(cov, k); alb = c; slope = sl; }\n"
            + "  }\n"
            + "  if (near.g > 0.004 || ppFloraMap(w0).g * uPoolFlora.x > 0.004) {\n"
            + "    k = ppVictoria(w - g * 0.03, aa, t, c, sl);\n"
            + "    if (k > 0.5 || k > cov) { cov = max(cov, k); alb = c; slope = sl; }\n"
            + "  }\n"
            + "  if (cov <= 0.0) return 0.0;\n"
            + "  vec2 gs = g * 0.7 + slope;\n"
            + "  n = normalize(vec3(gs.x, 1.0, gs.y));\n"
            + "  return cov;\n"
            + "}\n";
}

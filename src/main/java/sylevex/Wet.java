package sylevex;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

import viewpoint.platform.GlProgram;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoMovingObject;

/**
 * Corpo molhado do personagem.
 *
 * Cada personagem que entra na agua ganha uma linha de umidade (ate onde afundou) que
 * seca com o tempo; as linhas vivas sao publicadas pros shaders em {@code uPoolWet}.
 * Pele, cabelo e peixe sao marcados POR DRAW no buffer proprio {@code uPoolDraws}.
 */
public final class Wet {

    static final int MAX = 24;

    /** Metros por andar (z do personagem). */
    static final float STOREY = 2.4494896f;

    /** Secar: pele / cabelo / roupa, em segundos. */
    static final float DRY_SKIN = 95f, DRY_HAIR = 115f, DRY_CLOTH = 150f;

    /** Submersao maxima (encharcado). Estado por personagem: {submersao, segundos desde
     *  que saiu da agua, gotas acumuladas}. */
    static final float FULL = 3f;
    private static final Map<IsoGameCharacter, float[]> state = new WeakHashMap<>();
    /**
     * This is shared scratch for Lakes.column, so submerged must not run on two threads at once.
     */
    private static final float[] col = new float[3];

    /** Linhas vivas: [x, y, z, submersao, segundos desde que saiu da agua, raio] por personagem. */
    static volatile float[] published = new float[0];
    private static final Random rnd = new Random();
    /** Gotas/s logo ao sair da agua, e altura maxima de onde a gota sai. */
    static final float DRIP_RATE = 6f, SHOULDER = 1.05f;

    private Wet() {}

    static void tick(IsoCell cell, IsoPlayer player, float dt) {
        float px = player.getX(), py = player.getY();
        for (IsoMovingObject o : (Set<IsoMovingObject>) (Set) cell.getObjectList()) if (o instanceof IsoGameCharacter c) {
            float dx = c.getX() - px, dy = c.getY() - py;
            // Only characters within 30 units (900 squared) are wetted.
            if (dx * dx + dy * dy > 900f) continue;
            float sub = submerged(cell, c);
            if (sub <= 0f) continue;
            // A new entry starts with 1e9 seconds out, so the first wetting always takes the
            // current level instead of keeping an earlier maximum.
            float[] st = state.computeIfAbsent(c, k -> new float[]{0f, 1e9f, 0f});
            // molhado ha menos de 90 s: mantem a linha mais alta; senao recomeca do nivel atual
            st[0] = st[1] < 90f ? Math.max(st[0], sub) : sub;
            st[1] = 0f;    // na agua: zera o tempo de secar
        }
        float[] p = new float[MAX * 6];
        int n = 0;
        var it = state.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            IsoGameCharacter c = en.getKey();
            float[] st = en.getValue();
            st[1] += dt;
            // Entries leave after DRY_CLOTH (150 s) out of water. This check runs before drip, so
            // drip always sees st[1] below DRY_CLOTH and a drying factor in (0, 1].
            if (c == null || st[1] >= DRY_CLOTH) { it.remove(); continue; }
            float dx = c.getX() - px, dy = c.getY() - py;
            float distSq = dx * dx + dy * dy;
            drip(c, st, dt, distSq);
            // Characters beyond MAX still dry and drip but are not published. Which ones get the
            // slots follows map order, not distance.
            if (n < MAX && distSq <= 900f) {
                int i = n++ * 6;
                p[i] = c.getX();
                p[i + 1] = c.getY();
                p[i + 2] = c.getZ();
                p[i + 3] = st[0];                        // submersao
                p[i + 4] = st[1];                        // segundos desde que saiu
                // This radius is compared with the horizontal distance in ppWet: 1.1 when fully
                // soaked, otherwise 0.65.
                p[i + 5] = st[0] >= FULL ? 1.1f : 0.65f; // raio de alcance
            }
        }
        float[] out = new float[n * 6];
        System.arraycopy(p, 0, out, 0, n * 6);
        // A fresh array is published each tick and never written afterwards, so readers of the
        // volatile reference always see a complete set of rows.
        published = out;     // referencia pronta pro render
    }

    /** Gotas caindo do personagem enquanto seca: mais intensas logo que sai da agua,
     *  somem conforme seca. So perto do jogador e fora de veiculo. */
    static void drip(IsoGameCharacter c, float[] st, float dt, float distSq) {
        // There are no drips during the first 0.3 s out of the water.
        if (st[1] < 0.30f) {
            return;
        }
        if (distSq > 400f) {
            return;
        }
        if (c.getVehicle() != null) {
            return;
        }
        if (st.length < 3) {
            return;
        }
        if (Ripples.down(c)) {
            // nao goteja; descarta o acumulado
            st[2] = 0f;
            return;
        }
        float drying = 1f - st[1] / DRY_CLOTH;
        // The drip rate falls with drying to the power 2.5. It is 6 drops/s on leaving the water
        // and about 1.06 drops/s at 75 s, where drying is 0.5.
        st[2] += DRIP_RATE * drying * drying * (float) Math.sqrt(drying) * dt;
        // a gota sai de ate onde molhou, limitada ao ombro
        float maxMeters = Math.min(st[0], SHOULDER);
        int guard = 0;
        while (st[2] >= 1f && guard++ < 8) {
            st[2] -= 1f;
            // The drop height runs from 0.1 m to 0.1 m plus max(0.05, maxMeters - 0.1). With
            // maxMeters at the 1.05 shoulder cap, that is 0.1 to 1.05 m.
            float m = 0.1f + rnd.nextFloat() * Math.max(0.05f, maxMeters - 0.1f);
            double ang = rnd.nextDouble() * Math.PI * 2.0;
            // raio menor quanto mais alta a gota
            float rad = (0.16f + rnd.nextFloat() * 0.14f) * (1.15f - 0.25f * (m / SHOULDER));
            // m is in metres, so it is divided by STOREY to give a z offset.
            Particles.drip(c.getX() + (float) Math.cos(ang) * rad,
                    c.getY() + (float) Math.sin(ang) * rad,
                    c.getZ() + m / STOREY,
                    c.getZ());
        }
        if (st[2] > 1f) st[2] = 0f;
    }

    /**
     * Profundidade (m) da agua no personagem; 0 fora da agua. Nadando ou bem inclinado
     * conta como encharcado.
     */
    static float submerged(IsoCell cell, IsoGameCharacter c) {
        float[] root = Lakes.column(cell, c.getX(), c.getY(), c.getZ(), col);
        if (root == null) return 0f;
        // The column difference is in storeys and STOREY turns it into metres; a difference of 0.5
        // gives about 1.22 m. Anything up to 0.02 m counts as dry.
        float meters = (root[0] - root[2] - c.getZ()) * STOREY;
        if (meters <= 0.02f) return 0f;
        if (!c.getVariableBoolean("PoolPitInWater")
                && !(Math.abs(c.getVariableFloat("PoolPitPitch", 0f)) > 20f)) {
            // This adds 0.06 m and caps the result at FULL. Swimming, or a PoolPitPitch magnitude
            // over 20, skips this and returns FULL.
            return Math.min(meters + 0.06f, FULL);
        }
        return FULL;
    }

    // --- POR DRAW (pele / cabelo / peixe) — buffer proprio uPoolDraws ---
    private static final class Marks {
        byte[] kind = new byte[256];
        float[] bend = new float[256];
    }

    private static final Map<Object, Marks> marks = Collections.synchronizedMap(new WeakHashMap<>());
    /** Ultima cena consultada, por IDENTIDADE, pra nao consultar o mapa a cada draw. */
    private static volatile Object[] lastMarks = {null, null};

    private static Marks marksOf(Object scene) {
        Object[] last = lastMarks;
        // This is a one-entry identity cache. Scene and Marks are swapped in as one array, so a
        // reader never pairs a scene with another scene's marks.
        if (last[0] == scene) return (Marks) last[1];
        Marks mk = marks.computeIfAbsent(scene, k -> new Marks());
        lastMarks = new Object[]{scene, mk};
        return mk;
    }
    private static Field slotFirstField, slotCountField;
    private static volatile boolean markBroken;

    /** Marca o tipo do draw {@code slot} da cena: 3 peixe, 1 pele (ultimo slot durante a
     *  captura), 2 cabelo, 0 o resto. */
    public static void markDraw(Object scene, int slot, Object model, Object texture) {
        if (markBroken || slot < 0) return;
        try {
            // The fields are looked up once, from the first scene's class, and reused for every
            // later scene.
            if (slotCountField == null) {
                Class<?> ms = scene.getClass();
                slotFirstField = IrisWater.field(ms, "slotFirst");
                slotCountField = IrisWater.field(ms, "slotCount");
            }
            int n = slotCountField.getInt(scene);
            int[] first = (int[]) slotFirstField.get(scene);
            int kind = 0;
            Float bend = Fish.bendOf(Fish.capturingItem);
            // Fish wins over skin, and skin over hair. Kind 1 applies only to the scene's last
            // slot while SyleVex.capturing is set.
            if (bend != null) kind = 3;                               // peixe
            else if (n > 0 && first[n - 1] == slot
                    && SyleVex.capturing != null) kind = 1;         // pele
            else if (isHair(model, texture)) kind = 2;                // cabelo
            Marks marks = marksOf(scene);
            // The arrays grow to at least slot + 1, otherwise by doubling: slot 300 with length
            // 256 gives 512. bend and kind grow together so their lengths stay equal.
            if (slot >= marks.kind.length) {
                int grow = Math.max(slot + 1, marks.kind.length * 2);
                marks.bend = Arrays.copyOf(marks.bend, grow);
                marks.kind = Arrays.copyOf(marks.kind, grow);
            }
            marks.bend[slot] = bend == null ? 0f : bend;
            marks.kind[slot] = (byte) kind;
        } catch (Throwable e) {
            markBroken = true;
            SyleVex.log("marca de pele/cabelo desligada: " + e);
        }
    }

    static boolean isHair(Object model, Object texture) {
        // cabelo/barba pelo nome do modelo ou, se nao, pelo nome da textura
        if (model instanceof ModelInstance mi && mi.model != null && mi.model.name != null) {
            String mn = mi.model.name.toLowerCase(Locale.ROOT);
            if (mn.contains("hair") || mn.contains("beard")) return true;
        }
        if (texture instanceof Texture t && t.getName() != null) {
            String name = t.getName().toLowerCase(Locale.ROOT);
            return name.contains("_hair") || name.contains("hair_") || name.contains("beard");
        }
        return false;
    }

    /** Buffer de textura (RGBA32F) das marcas: v = {kind, bend, valor 12, valor 13 do registro}. */
    private static int glBuf, glTex;
    /** Floats por registro, lido de ModelDraws.VALUES. */
    private static int stride = -1;
    private static FloatBuffer up;
    private static volatile int drawCount;
    private static volatile boolean gpuBroken;

    /** Acesso a cena e a ModelDraws via reflection. */
    private static Field sceneModelsField;
    private static Field countField, valuesField, strideField;

    /** Upload do buffer proprio: um vec4 por draw ate o ultimo draw marcado. */
    public static void upload(Object scene) {
        if (gpuBroken || markBroken || scene == null) return;
        try {
            if (sceneModelsField == null) {
                Class<?> ms = scene.getClass();
                sceneModelsField = IrisWater.field(ms, "models");
                Class<?> md = Class.forName("viewpoint.render.ModelDraws");
                countField = IrisWater.field(md, "count");
                valuesField = IrisWater.field(md, "values");
                strideField = IrisWater.field(md, "VALUES");
                stride = strideField.getInt(null);
                // Each record must hold at least 16 floats, because floats 12 and 13 of it are
                // copied below.
                if (stride < 16) throw new IllegalStateException("registro " + stride);
            }
            Object md = sceneModelsField.get(scene);
            Marks marks = md == null ? null : Wet.marks.get(md);
            // The count is clamped to the marks array here and, below, to the whole records in
            // values, so neither array is read past its end.
            int count = marks == null ? 0 : Math.min(countField.getInt(md), marks.kind.length);
            float[] values = count == 0 ? null : (float[]) valuesField.get(md);
            if (values != null) count = Math.min(count, values.length / stride);
            byte[] kind = marks == null ? null : marks.kind;
            float[] bend = marks == null ? null : marks.bend;
            int n = 0;
            // n is one past the last marked draw. Trailing unmarked draws are not uploaded, and
            // uPoolDrawCount makes ppMark return zero for them.
            for (int i = 0; i < count; i++) if (kind[i] != 0) n = i + 1;
            if (n == 0) {
                drawCount = 0;
                return;
            }
            if (up == null || up.capacity() < n * 4) {
                if (up != null) MemoryUtil.memFree(up);
                // The buffer never shrinks, and it holds at least 1024 floats. The old native
                // buffer is freed before a larger one is allocated.
                up = MemoryUtil.memAllocFloat(Math.max(n * 4, 1024));
            }
            up.clear();
            for (int i = 0; i < n; i++) {
                if (kind[i] != 0 && i < bend.length) {
                    int k = i * stride;
                    // ppMark compares these two values with texel record + 3 of uDraws. If they
                    // differ, the shader ignores the mark as stale.
                    up.put(kind[i]).put(bend[i]).put(values[k + 12]).put(values[k + 13]);
                } else {
                    up.put(0f).put(0f).put(0f).put(0f);
                }
            }
            up.flip();
            // The previous texture-buffer binding is saved here and restored afterwards, as is the
            // active unit, so the rest of the renderer keeps its GL state.
            int prev = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
            if (glBuf == 0) {
                glBuf = GL15.glGenBuffers();
                glTex = GL11.glGenTextures();
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, glBuf);
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, up, GL15.GL_STREAM_DRAW);
                int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, glTex);
                // The texture is attached only once. Later glBufferData calls replace the store of
                // the same buffer object, which the texture keeps referring to.
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, glBuf);
                GL13.glActiveTexture(unit);
            } else {
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, glBuf);
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, up, GL15.GL_STREAM_DRAW);
            }
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, prev);
            drawCount = n;
            SyleVex.once("marcas de pele/cabelo/peixe no buffer proprio (uPoolDraws)");
        } catch (Throwable e) {
            gpuBroken = true;
            drawCount = 0;
            SyleVex.log("buffer das marcas de pele/cabelo desligado: " + e);
        }
    }

    /** Quando o programa recebe o sampler uDraws, aponta tambem o uPoolDraws pra sua unidade. */
    public static void samplerSet(Object program, String name) {
        // This reacts only to the uDraws sampler, and any failure here is ignored.
        if (!"uDraws".equals(name) || !(program instanceof GlProgram p)) return;
        try {
            if (p.has(DRAWS_SAMPLER)) p.sampler(DRAWS_SAMPLER, UNIT);
        } catch (Throwable ignored) {
        }
    }

    private static final Map<Integer, int[]> locs = new ConcurrentHashMap<>();
    static final String DRAWS_SAMPLER = "uPoolDraws";
    /**
     * This is a texture unit index, so the GL implementation must offer more than 62 combined
     * texture units.
     */
    static final int UNIT = 62;
    /**
     * The wet line blends over plus or minus 0.04 around b.x, so a point more than 0.04 above it
     * stays dry. For skin (dry 95 s), 47.5 s out of the water leaves 0.5.
     */
    static final String GLSL_FN = """
uniform vec4 uPoolWet[48];
uniform int uPoolWetCount;
// umidade no ponto (0 = seco): personagem cujo pe esta perto e com a linha molhada acima;
// dry = segundos que esse material leva para secar (b.y = segundos desde que saiu da agua)
float ppWet(vec3 p, float dry) {
  float w = 0.0;
  for (int i = 0; i < uPoolWetCount; i++) {
    vec4 a = uPoolWet[i * 2], b = uPoolWet[i * 2 + 1];
    vec2 d = p.xz - a.xz;
    if (dot(d, d) > b.z * b.z) continue;
    float rel = p.y - a.y;
    float left = clamp(1.0 - b.y / dry, 0.0, 1.0);
    w = max(w, left * (1.0 - smoothstep(b.x - 0.04, b.x + 0.04, rel)));
  }
  return w;
}
""";
    static final String GLSL = """
flat in float vPoolSkin;
""" + GLSL_FN;
    static final String IRIS_COLOR = "vp_Color = uIrisUntinted == 1 ? vec4(1.0) : vec4(vTint.rgb, 1.0);";
    static final String IRIS_WET = """

{ float ppK = ppMark(record).x;
  float ppW = ppWet(vPos, ppK > 0.5 && ppK < 1.5 ? %s : ppK > 1.5 && ppK < 2.5 ? %s : %s);
  vp_Color.rgb *= mix(1.0, ppK > 0.5 && ppK < 1.5 ? 0.76 : 0.5, ppW); }"""
            .formatted(glsl(DRY_SKIN), glsl(DRY_HAIR), glsl(DRY_CLOTH));
    static final String MODEL_ALBEDO = "gAlbedo = vec4(colour * vTint.rgb, 0.0);";
    static final String MODEL_ALBEDO_NEW = "gAlbedo = vec4(colour * vTint.rgb, MATERIAL_MODEL);";
    /** Escurece a cor molhada; na pele marca o brilho no alfa do albedo (0.39..0.49) pro LIGHT. */
    static final String MODEL_WET =
            ("\n{ bool ppSkin = vPoolSkin > 0.5 && vPoolSkin < 1.5, ppHair = vPoolSkin > 1.5 && vPoolSkin < 2.5;\n"
            + "  float ppW = ppWet(vPos, ppSkin ? %s : ppHair ? %s : %s);\n"
            + "  if (ppW > 0.0) {\n"
            + "    vec3 ppC = gAlbedo.rgb;\n"
            + "    // roupa e cabelo encharcados escurecem bem; a pele so um pouco\n"
            + "    gAlbedo.rgb = mix(ppC, pow(ppC, vec3(1.15)) * (ppSkin ? 0.76 : 0.5), ppW);\n"
            + "    // cor de pele: matiz entre vermelho e amarelo (r >= g >= b), saturacao media, nem muito\n"
            + "    // escura nem muito clara; tecido pintado na textura do corpo (camiseta, calca) fica de fora\n"
            + "    float ppMx = max(ppC.r, max(ppC.g, ppC.b)), ppMn = min(ppC.r, min(ppC.g, ppC.b));\n"
            + "    float ppSat = (ppMx - ppMn) / max(ppMx, 1.0e-3);\n"
            + "    float ppSkinTone = step(ppC.g, ppC.r + 0.02) * step(ppC.b, ppC.g + 0.03)\n"
            + "        * smoothstep(0.08, 0.16, ppSat) * (1.0 - smoothstep(0.7, 0.8, ppSat))\n"
            + "        * smoothstep(0.12, 0.22, ppMx) * (1.0 - smoothstep(0.95, 1.0, ppMx))\n"
            + "        * smoothstep(0.02, 0.07, ppC.r - ppC.b);\n"
            + "    float ppGloss = ppSkin ? ppW * ppSkinTone : 0.0;\n"
            + "    if (ppGloss > 0.01) gAlbedo.a = 0.39 + 0.1 * ppGloss;\n"
            + "  } }").formatted(glsl(DRY_SKIN), glsl(DRY_HAIR), glsl(DRY_CLOTH));
    static final String MODEL_VERT_FADE = "vFade = texelFetch(uDraws, record + FADE).xy;";
    static final String MODEL_VERT_SKIN = "\n  vPoolSkin = ppMark(record).x;";
    /** Marca do draw: so vale se o registro ainda bate com o que foi enviado no upload. */
    static final String MARK_FN =
            "uniform samplerBuffer uPoolDraws;\n"
            + "uniform int uPoolDrawCount;\n"
            + "vec2 ppMark(int record) {\n"
            + "  int ppI = record / RECORD;\n"
            + "  if (ppI < 0 || ppI >= uPoolDrawCount) return vec2(0.0);\n"
            + "  vec4 ppD = texelFetch(uPoolDraws, ppI);\n"
            + "  vec4 ppT = texelFetch(uDraws, record + 3);\n"
            + "  return ppD.z == ppT.x && ppD.w == ppT.y ? ppD.xy : vec2(0.0);\n"
            + "}\n";
    /** Reflexo do ceu e brilho do sol na pele molhada, marcada no alfa do albedo. */
    static final String LIGHT =
            "  if (ppA.a > 0.385 && ppA.a < 0.495) {\n"
            + "    float ppWt = clamp((ppA.a - 0.39) / 0.1, 0.0, 1.0);\n"
            + "    vec3 wn = normalize(ppN.xyz);\n"
            + "    vec3 wv = normalize(uEye - ppP);\n"
            + "    float ndv = clamp(dot(wn, wv), 0.0, 1.0);\n"
            + "    float fres = 0.04 + 0.96 * pow(1.0 - ndv, 5.0);\n"
            + "    vec3 wr = reflect(-wv, wn);\n"
            + "    fragColor.rgb = mix(fragColor.rgb, poolSkyReflection(wr) * clamp(ppN.a, 0.2, 1.0), min(fres + 0.06, 0.5) * ppWt);\n"
            + "    if (uSunStrength > 0.0) {\n"
            + "      float sd = max(dot(wr, normalize(uSunDir)), 0.0);\n"
            + "      fragColor.rgb += uSunColor * uSunStrength * (pow(sd, 70.0) * 1.5 + pow(sd, 14.0) * 0.12) * ppWt * PP_SUNLIT(ppP, wn);\n"
            + "    }\n"
            + "  }\n";

    /** Ponto-flutuante pra GLSL ("5" nao e float). */
    static String glsl(float v) {
        // One decimal keeps a dot and a fractional part, so 95 becomes "95.0". Values with finer
        // fractions are rounded.
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    // --- uniforms por programa ------------
    static void forgetLocs() {
        locs.clear();
    }

    private static FloatBuffer buf;

    /** Envia pro programa bound as linhas de umidade (uPoolWet) e o buffer das marcas
     *  de pele/cabelo/peixe (uPoolDraws). */
    private static volatile boolean broken;

    static void bind(int prog) {
        if (broken) return;
        // Locations are cached per program id until forgetLocs is called. Call it whenever
        // programs are rebuilt, or the cached locations no longer match.
        int[] loc = locs.computeIfAbsent(prog,
                p -> new int[]{GL20.glGetUniformLocation(p, "uPoolWet"),
                        GL20.glGetUniformLocation(p, "uPoolWetCount"),
                        GL20.glGetUniformLocation(p, DRAWS_SAMPLER),
                        GL20.glGetUniformLocation(p, "uPoolDrawCount")});
        if (loc[2] >= 0 || loc[3] >= 0) bindMarks(loc[2], loc[3]);
        if (loc[0] < 0 || loc[1] < 0) return;
        try {
            float[] v = published;
            double[] cam = Ripples.camera();
            // Without a camera nothing is sent, and the count becomes 0.
            int n = cam == null ? 0 : Math.min(MAX, v.length / 6);
            if (n > 0) {
                // MAX * 8 floats are MAX pairs of vec4, matching uPoolWet[48] in GLSL_FN; change
                // both together.
                if (buf == null) buf = MemoryUtil.memAllocFloat(MAX * 8);
                buf.clear();
                for (int i = 0; i < n; i++) {
                    // The first vec4 is the position (a in ppWet), with z turned into metres. The
                    // second is {submersion, seconds out, radius, 0} (b in ppWet).
                    int j = i * 6;
                    // posicoes relativas a camera, em double: posicao-mundo em float perde
                    // precisao longe da origem
                    buf.put((float) (cam[0] - v[j]))
                            .put((float) ((v[j + 2] - cam[2]) * STOREY))
                            .put((float) (cam[1] - v[j + 1]))
                            .put(0f);
                    buf.put(v[j + 3]).put(v[j + 4]).put(v[j + 5]).put(0f);
                }
                buf.flip();
                GL20.glUniform4fv(loc[0], buf);
            }
            // The count is set even when zero, so the program does not keep the previous frame's
            // rows.
            GL20.glUniform1i(loc[1], n);
            if (n > 0) SyleVex.once("corpo molhado (model_gbuffer)");
        } catch (Throwable e) {
            broken = true;
            SyleVex.log("corpo molhado desligado: " + e);
        }
    }

    // Liga a textura das marcas na unidade UNIT e informa quantos draws ela tem.
    private static void bindMarks(int locDraws, int locN) {
        int n = gpuBroken ? 0 : drawCount;
        try {
            if (locDraws >= 0) {
                if (glTex != 0) {
                    int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                    GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
                    GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, glTex);
                    GL13.glActiveTexture(unit);
                }
                GL20.glUniform1i(locDraws, UNIT);
            }
            // sem buffer ainda: nenhum draw marcado
            if (locN >= 0) GL20.glUniform1i(locN, glTex != 0 ? n : 0);
        } catch (Throwable e) {
            gpuBroken = true;
            SyleVex.log("buffer das marcas de pele/cabelo desligado: " + e);
        }
    }
}

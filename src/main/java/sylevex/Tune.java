/*
 * Holds the live water and ice tuning values, builds a per-frame array of them, and uploads that
 * array to any shader program that asks for it, together with the clock, sun, sky, camera-relative
 * bases and the mod's water, blood, flora, ice-mark and break maps. Each constant below is a slot
 * in that array, and the GLSL strings at the end read the same slot as uPP[n]. bind() is the
 * per-program entry point: it calls values() for the array and bindNoise() for the noise texture,
 * and hands the other maps to their own classes. makeNoise, nz, waterH and waveAt repeat the
 * shader's noise and wave math on the CPU so game code can sample the same wave heights that are
 * drawn. The shared state is the cached uniform locations, the reusable snapshot and upload
 * buffer, the lazily built noise texture and table, and the camera base stored by the last bind.
 */
package sylevex;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_LINEAR_MIPMAP_LINEAR;
import static org.lwjgl.opengl.GL11.GL_RED;
import static org.lwjgl.opengl.GL11.GL_REPEAT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_UNPACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glPixelStorei;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1fv;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform2f;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniform4f;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_UNPACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_R8;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryUtil;

import viewpoint.platform.LiveSettings;
import viewpoint.platform.SettingsWindow;
import viewpoint.render.SceneData;

/** Ajustes da agua ao vivo (Delete), organizados por area, e os trechos de GLSL que os leem. */
public final class Tune {
  /**
   * Slot indices into uPP. Each must equal the number used by the matching GLSL macro, e.g. WAVES
   * = 0 is read as PP_WAVES uPP[0] and WARP = 5 as PP_WARP uPP[5]. The numbering follows the
   * array, not the order or grouping of the settings window.
   */
  static final int WAVES = 0, WAVE_SIZE = 1, WAVE_SPEED = 2, CLEAR = 3, REFLECT = 4, WARP = 5;
  /**
   * ABS_R, ABS_G and ABS_B must stay consecutive (7, 8, 9), because the shader reads them together
   * as PP_ABS vec3(uPP[7], uPP[8], uPP[9]).
   */
  static final int SUN = 6, ABS_R = 7, ABS_G = 8, ABS_B = 9, DIRT = 10, BRIGHT = 11, SHAFTS = 12, WOBBLE = 13;
  /**
   * Sea-bed slots 14..17, read as PP_CAUSTICS, PP_SLIME, PP_BED_LIGHT and PP_BED_ABS.
   */
  static final int CAUSTICS = 14, SLIME = 15, BED_LIGHT = 16, BED_ABS = 17;
  /**
   * Bubble slots. In GLSL_DECL only BUB_RIM (19) and BUB_ALPHA (20) get named macros; BUB_SIZE and
   * BUB_RATE are still sent in the array with the rest.
   */
  static final int BUB_SIZE = 18, BUB_RIM = 19, BUB_ALPHA = 20, BUB_RATE = 21;
  /**
   * Pool and far-water slots 22..25, read as PP_POOL_CLEAR, PP_POOL_TINT, PP_FAR_REFLECT and
   * PP_FAR_BRIGHT.
   */
  static final int POOL_CLEAR = 22, POOL_TINT = 23, FAR_REFLECT = 24, FAR_BRIGHT = 25;
  /**
   * Per-kind wave multipliers. The shader's ppWaveMul picks one by water kind (1 lake, 2 pool, 3
   * river), and kind 4 takes half of LAKE_WAVES. On the CPU, waveMul only chooses between river
   * and lake.
   */
  static final int POOL_WAVES = 26, LAKE_WAVES = 27, RIVER_WAVES = 28;
  /**
   * Scales both the ripple texture height and slope and the expanding drop rings in poolSlope.
   */
  static final int RIPPLES = 29;
  /**
   * LAKE_DROP is never registered with def(); values() overwrites this slot each frame with
   * SyleVex.lakeDrop, so its default stays 0.
   */
  static final int LAKE_DROP = 30;
  /**
   * UNDER is also a per-frame slot filled by values() from SyleVex.under, and the shader reads
   * it as PP_UNDER (uPP[31]).
   */
  static final int UNDER = 31;
  /**
   * Ice look slots 32..36. ppIceFar reads uPP[34] (snow) directly rather than through PP_ICE_SNOW,
   * so renumbering this slot also means editing that function.
   */
  static final int ICE_CLEAR = 32, ICE_WHITE = 33, ICE_SNOW = 34, ICE_CRACKS = 35, ICE_BLUE = 36;
  /**
   * ICE_DETAIL divides world coordinates in the ice shaders, and its macro clamps it to at least
   * 0.05 so a slider at zero cannot divide by zero. ppIceFar reads ICE_BRIGHT (38) as raw uPP[38].
   */
  static final int ICE_REFLECT = 37, ICE_BRIGHT = 38, ICE_DETAIL = 39;
  // aderencia no gelo: jogador, zumbis e carros
  static final int ICE_SLIDE = 40, ICE_ZOMBIE_SLIP = 41, ICE_CAR_GRIP = 42, ICE_CAR_BRAKE = 43;
  /**
   * Snow slots 44..50. SNOW_SCALE is clamped to 0.05 by its macro for the same division reason as
   * ICE_DETAIL.
   */
  static final int SNOW_SCALE = 44, SNOW_SOFT = 45, SNOW_WIND = 46, SNOW_DUST = 47, SNOW_SPARKLE = 48, SNOW_TONE = 49, SNOW_HEIGHT = 50;
  // congelamento de teste (abaixo de 0 segue o clima)
  static final int ICE_FORCE = 51;
  /**
   * These two slots, like ICE_FORCE and the player, zombie and car grip slots, have no macro in
   * the GLSL strings here. They are still copied into every uploaded array.
   */
  static final int ICE_STRENGTH = 52, ICE_REFREEZE = 53;
  // gelo quebrando: peso de pessoas e zumbis, tempo de aviso, rachaduras do aviso, area quebrada pelo carro
  static final int BRK_PEOPLE = 54, BRK_WARN = 55, BRK_CRACKS = 56, BRK_CAR_AREA = 57;
  /**
   * Read in the shader as PP_BRK_JAG (how far ppBreakJag shifts the sample point) and PP_BRK_RIM
   * (strength of the white crushed-ice band at a break edge).
   */
  static final int BRK_JAG = 58, BRK_RIM = 59;
  // pedacos de gelo da quebra: tempo ate sumir, quantidade, tamanho, pulo, afundar e espessura
  static final int SHARD_LIFE = 60, SHARD_AMOUNT = 61, SHARD_SIZE = 62, SHARD_POP = 63, SHARD_SINK = 64, SHARD_THICK = 65;
  /**
   * Used by ppIceFarSeen to blend the far ice colour toward the deep-water body colour. At 0 the
   * far ice keeps its opaque ppIceFar colour.
   */
  static final int ICE_FAR_SEE = 66; // gelo longe imitando a transparencia do gelo de perto
  /**
   * Last slot (67); the shader reads it as PP_PLANT_LIGHT uPP[67].
   */
  static final int PLANT_LIGHT = 67; // luz das plantas debaixo d'agua
  /**
   * Sizes DEFAULTS, settings, snapshot and the upload buffer, and must equal the length in
   * "uniform float uPP[68]" in GLSL_DECL. Adding a slot means raising both numbers together.
   */
  static final int COUNT = 68;
  /**
   * Filled by def() in the static block. Slots never passed to def(), here LAKE_DROP and UNDER,
   * keep Java's default 0. If the static block throws partway, every slot after the failing call
   * also stays 0.
   */
  static final float[] DEFAULTS = new float[COUNT];
  /**
   * Live setting per slot. A null entry makes get() fall back to DEFAULTS, and the reset loop in
   * values() skips it.
   */
  private static final LiveSettings.Number[] settings = new LiveSettings.Number[COUNT];
  /**
   * Reset-all button. values() polls it, and a press that take() reports restores every non-null
   * setting to its default.
   */
  private static SettingsWindow.Button reset;
  /**
   * Gates every read of settings and reset. It is volatile, so a change made on another thread is
   * seen by the render thread that calls values().
   */
  private static volatile boolean ready;

  static {
    // Any Throwable during registration is caught and logged here, so class initialisation still
    // completes; get() then returns whatever DEFAULTS already holds.
    try {
      // Group names are slash-separated paths. The variable is reassigned before each block, and
      // each def() call takes the value it has at that moment.
      String group = "Pool Pit/Superficie";
      // Arguments are index, key, label, group, minimum, maximum, step, default and an optional
      // help text. For example, WAVES ranges over 0..3 in steps of 0.05 and starts at 1.05.
      def(WAVES, "ondas", "Forca das ondas", group, 0f, 3f, 0.05f, 1.05f, null);
      def(WAVE_SIZE, "ondas.tamanho", "Tamanho das ondas", group, 0.25f, 4f, 0.05f, 1.4f, null);
      def(WAVE_SPEED, "ondas.velocidade", "Velocidade das ondas", group, 0f, 3f, 0.05f, 1.3f, null);
      def(CLEAR, "transparencia", "Transparencia de perto", group, 0f, 1f, 0.05f, 0.55f,
        "Quanto da superficie some de perto para ver o fundo (0 = agua opaca).");
      def(REFLECT, "reflexo", "Reflexo maximo", group, 0f, 1f, 0.05f, 0.5f, "Reflexo nos angulos rasantes (Fresnel).");
      def(WARP, "reflexo.ondas", "Reflexo seguindo as ondas", group, 0f, 3f, 0.05f, 1f,
        "Quanto as ondas deformam o reflexo da margem, arvores e ceu.");
      def(SUN, "sol", "Brilho do sol na agua", group, 0f, 4f, 0.05f, 1f, null);
      // Default 0.1 keeps pools nearly flat. The shader multiplies PP_WAVES by this value only for
      // kind 2 (pool).
      def(POOL_WAVES, "ondas.piscina", "Ondas: piscina", group, 0f, 2f, 0.05f, 0.1f, "Piscina: agua bem calma.");
      // Also drives kind 4 in the shader at half strength, so with the 0.3 default that water gets
      // 0.15.
      def(LAKE_WAVES, "ondas.lago", "Ondas: lago", group, 0f, 3f, 0.05f, 0.3f, null);
      def(RIVER_WAVES, "ondas.rio", "Ondas: rio", group, 0f, 4f, 0.05f, 0.15f,
        "Rio: mais agitado (e as ondas andam com a correnteza).");
      // Multiplies the ripple texture, the drop rings in poolSlope, and their height term used for
      // glints.
      def(RIPPLES, "ondas.acoes.v2", "Ondas de acoes", group, 0f, 5f, 0.05f, 0.95f,
        "Ondas de quem anda/nada na agua, tiros e bolhas estourando.");
      // Absorption per metre. With the defaults ABS = (0.32, 0.07, 0.03) and DIRT = 0.25, ppExtK
      // gives extinction (0.32 + 0.55·0.25, 0.07 + 0.75·0.25, 0.03 + 0.95·0.25) = (0.4575, 0.2575,
      // 0.2675); pools ignore these and use a fixed vector.
      group = "Pool Pit/Agua";
      def(ABS_R, "agua.abs.r", "Absorcao: vermelho", group, 0f, 1f, 0.005f, 0.32f,
        "Quanto a agua absorve por metro (mais vermelho = agua mais azul-esverdeada).");
      def(ABS_G, "agua.abs.g", "Absorcao: verde", group, 0f, 1f, 0.005f, 0.07f, null);
      def(ABS_B, "agua.abs.b", "Absorcao: azul", group, 0f, 1f, 0.005f, 0.03f, null);
      // Also sets scattering: ppScatK returns DIRT·0.22, so 0.25 gives 0.055, and kind 4 uses only
      // 40% of the dirt.
      def(DIRT, "agua.barro", "Barro na agua", group, 0f, 1f, 0.01f, 0.25f,
        "Particulas na agua: deixam a agua turva e esverdeada e espalham a luz (0 = cristalina).");
      // Multiplies the body colour ppBodyK = min(scatter / extinction · BRIGHT, 1). With the
      // defaults that is 0.055 / (0.4575, 0.2575, 0.2675) ≈ (0.120, 0.214, 0.206), a green-blue
      // tint.
      def(BRIGHT, "brilho", "Brilho da agua", group, 0f, 4f, 0.05f, 1f, "Luz espalhada dentro da agua.");
      def(SHAFTS, "raios", "Raios de luz", group, 0f, 2f, 0.05f, 0.6f, "Feixes de luz do sol debaixo d'agua.");
      def(WOBBLE, "ondulacao", "Ondulacao da imagem (debaixo d'agua)", group, 0f, 3f, 0.05f, 0.6f, null);
      group = "Pool Pit/Fundo";
      def(CAUSTICS, "causticas", "Causticas", group, 0f, 3f, 0.05f, 0.3f, "Manchas de luz das ondas no fundo.");
      def(SLIME, "lodo", "Manchas de lodo", group, 0f, 1f, 0.05f, 0.6f, null);
      def(BED_LIGHT, "fundo.luz", "Luz do fundo", group, 0f, 3f, 0.05f, 1.45f, null);
      def(BED_ABS, "fundo.agua", "Agua cobrindo o fundo (visto de fora)", group, 0f, 4f, 0.05f, 2.95f, null);
      // The minimum is 0.05 rather than 0, so submerged plants can never be darkened to full black
      // by this slider.
      def(PLANT_LIGHT, "fundo.plantas", "Luz das plantas debaixo d'agua", group, 0.05f, 1f, 0.05f, 0.3f,
        "Grama e plantas submersas nao pegam a sombra do fundo e ficavam claras demais (1 = sem escurecer).");
      group = "Pool Pit/Bolhas";
      def(BUB_SIZE, "bolhas.tamanho", "Tamanho", group, 0.25f, 3f, 0.05f, 1f, null);
      def(BUB_RIM, "bolhas.borda", "Brilho da borda", group, 0f, 3f, 0.05f, 1f, null);
      def(BUB_ALPHA, "bolhas.opacidade", "Opacidade", group, 0f, 1f, 0.05f, 0.6f, null);
      def(BUB_RATE, "bolhas.quantidade", "Quantidade", group, 0f, 3f, 0.05f, 1f, null);
      group = "Pool Pit/Piscinas";
      // Pool slots are read only where the shader identifies kind 2 water.
      def(POOL_CLEAR, "piscina.transparencia", "Transparencia", group, 0f, 1f, 0.05f, 0.9f, null);
      def(POOL_TINT, "piscina.cor", "Cor turquesa", group, 0f, 1f, 0.05f, 0.45f, "0 = so a textura dos azulejos.");
      group = "Pool Pit/Ao longe";
      def(FAR_REFLECT, "longe.reflexo", "Reflexo ao longe", group, 0f, 1f, 0.05f, 0.7f, null);
      def(FAR_BRIGHT, "longe.brilho", "Brilho da agua ao longe", group, 0f, 3f, 0.05f, 1f, null);
      // The ice look slots below feed ppIceColour, ppIceClear, ppIceNormal and ppIceFar.
      group = "Pool Pit/Gelo";
      // The default equals the minimum (-0.1), so out of the box the value is below 0 and the help
      // text's "follow the weather" case applies.
      def(ICE_FORCE, "gelo.congelamento", "Congelamento (teste)", group, -0.1f, 1f, 0.05f, -0.1f,
        "Abaixo de 0 = segue o clima. 0 = descongelado; 0.5 = meio congelado (beiras dos lagos, piscinas); 1 = tudo congelado. So no singleplayer.");
      def(ICE_CLEAR, "gelo.transparencia", "Transparencia", group, 0f, 1f, 0.05f, 0.45f,
        "Quanto do fundo aparece atraves do gelo (0 = opaco). A neve por cima nunca fica transparente.");
      def(ICE_WHITE, "gelo.leitoso", "Gelo leitoso (branco)", group, 0f, 2f, 0.05f, 0.85f,
        "0 = gelo escuro e limpo; 2 = bem branco.");
      // In ppSnowBody the drift threshold is thr = 1.02 − 0.42·clamp(snow, 0, 2) − thickness·0.04.
      // The default 0.8 on ice of thickness 1 gives 1.02 − 0.336 − 0.04 = 0.644, and noise above
      // that turns into snow.
      def(ICE_SNOW, "gelo.neve", "Neve: quantidade", group, 0f, 2f, 0.05f, 0.8f,
        "Quanto do gelo a neve cobre (0 = sem neve).");
      def(SNOW_SCALE, "gelo.neve.tamanho", "Neve: tamanho dos montes", group, 0.3f, 3f, 0.05f, 0.65f, null);
      // Edge width in ppSnowBody is 0.012 + SNOW_SOFT·0.16, so the default 1 blends over ±0.172
      // around the threshold and 0 gives a hard ±0.012 edge.
      def(SNOW_SOFT, "gelo.neve.borda", "Neve: borda suave", group, 0f, 1f, 0.05f, 1f,
        "0 = borda bem marcada; 1 = se espalhando aos poucos.");
      // ppSnowCoords divides the along-wind coordinate by 1 + SNOW_WIND·2.5. The default 0.1
      // stretches drifts by 1.25 along direction (0.8, 0.6).
      def(SNOW_WIND, "gelo.neve.vento", "Neve: arrastada pelo vento", group, 0f, 2f, 0.05f, 0.1f,
        "Montes compridos na direcao do vento.");
      def(SNOW_DUST, "gelo.neve.poeira", "Neve: poeira fina", group, 0f, 1f, 0.05f, 0.15f,
        "Po de neve fino e falhado por cima do gelo.");
      def(SNOW_SPARKLE, "gelo.neve.brilho", "Neve: cintilar", group, 0f, 2f, 0.05f, 0.6f, "Cristais que brilham no sol.");
      def(SNOW_TONE, "gelo.neve.azul", "Neve: tom azulado", group, 0f, 1f, 0.05f, 0.5f,
        "Neve um pouco azulada nas partes finas/sombra.");
      def(SNOW_HEIGHT, "gelo.neve.relevo", "Neve: relevo dos montes", group, 0f, 2f, 0.05f, 0.55f,
        "Quanto os montes parecem altos (luz e sombra).");
      // The crack lines in ppIceColour are multiplied by PP_ICE_CRACKS, so with this default of 0
      // they are not drawn.
      def(ICE_CRACKS, "gelo.rachaduras", "Rachaduras", group, 0f, 2f, 0.05f, 0f, null);
      // With the default 0, mix() picks the grey ends: dark ice (0.20, 0.22, 0.24) and milky ice
      // (0.78, 0.78, 0.78).
      def(ICE_BLUE, "gelo.azul", "Tom azulado", group, 0f, 1f, 0.05f, 0f, "0 = cinza; 1 = bem azul.");
      def(ICE_REFLECT, "gelo.reflexo", "Reflexo do ceu", group, 0f, 1f, 0.05f, 1f, null);
      // The 0.3 minimum keeps ice from being scaled to near black, since ppIceColour multiplies
      // its result by this value.
      def(ICE_BRIGHT, "gelo.brilho2", "Brilho", group, 0.3f, 2f, 0.05f, 1f, null);
      def(ICE_DETAIL, "gelo.manchas", "Tamanho das manchas", group, 0.25f, 4f, 0.05f, 0.85f,
        "Mais = manchas e rachaduras maiores.");
      def(ICE_SLIDE, "gelo.escorregar", "Jogador: escorregar", group, 0.2f, 3f, 0.05f, 0.95f,
        "Mais = menos aderencia (demora mais para arrancar e para parar).");
      def(ICE_ZOMBIE_SLIP, "gelo.zumbis", "Zumbis: chance de cair", group, 0f, 4f, 0.05f, 1.65f, null);
      // The order of def() calls does not matter: ICE_CAR_BRAKE (43) is registered before
      // ICE_CAR_GRIP (42) and each still lands in its own slot.
      def(ICE_CAR_BRAKE, "gelo.carros.freio", "Carros: freio no gelo", group, 0f, 1f, 0.01f, 1f,
        "Fracao da forca do freio no gelo (1 = freio normal; perto de 0 = escorrega muito).");
      def(ICE_CAR_GRIP, "gelo.carros", "Carros: aderencia dos pneus", group, 0.02f, 1f, 0.01f, 1f, "1 = como no asfalto.");
      def(ICE_FAR_SEE, "gelo.longe.tom", "Gelo longe: mesmo tom do de perto", group, 0f, 1f, 0.05f, 1f,
        "Longe o fundo nem e desenhado e o gelo fica opaco: isto imita a transparencia do gelo de perto (0 = gelo longe opaco e mais claro).");
      // The break slots here have no shader macros except BRK_JAG and BRK_RIM.
      group = "Pool Pit/Gelo quebrando";
      def(ICE_STRENGTH, "gelo.resistencia", "Resistencia ao peso", group, 0.2f, 4f, 0.05f, 0.95f,
        "Quanto peso o gelo aguenta antes de rachar e quebrar (cresce com a espessura). 1 = gelo grosso aguenta carro, gelo novo quebra com gente.");
      def(BRK_PEOPLE, "gelo.quebra.pessoas", "Peso de pessoas e zumbis", group, 0f, 3f, 0.05f, 1f,
        "Multiplica o peso de quem anda no gelo (0 = gente e zumbis nunca quebram o gelo).");
      def(BRK_WARN, "gelo.quebra.aviso", "Aviso: tempo ate quebrar", group, 0.2f, 5f, 0.05f, 1f,
        "Quanto o gelo aguenta estalando e rachando antes de ceder (mais = da mais tempo para sair de cima).");
      def(BRK_CRACKS, "gelo.quebra.rachaduras", "Aviso: rachaduras", group, 0f, 2f, 0.05f, 1f,
        "Tamanho das rachaduras que aparecem quando o gelo esta perto de quebrar (0 = sem rachaduras).");
      def(BRK_CAR_AREA, "gelo.quebra.carro", "Carro: area quebrada", group, 0.5f, 2f, 0.05f, 1f,
        "Tamanho do buraco que o carro abre em volta dele.");
      // ppBreakJag shifts the sample by noise in −0.5..0.5 times this value, so the default 0.25
      // moves the edge by at most ±0.125 tile off the 1/8-tile cell grid.
      def(BRK_JAG, "gelo.quebra.recorte", "Borda recortada", group, 0f, 1f, 0.05f, 0.25f,
        "Quanto a borda da quebra fica torta e irregular (0 = segue a grade de 1/8 de tile).");
      // In poolIce the rim is this value beside open water on whole ice, and 0.6 times it inside a
      // refreezing break, so the default gives 0.85 or 0.51.
      def(BRK_RIM, "gelo.quebra.borda", "Borda branca (gelo moido)", group, 0f, 1f, 0.05f, 0.85f,
        "Faixa branca de gelo moido na beira do buraco.");
      // Range 0.1..10 with step 0.1, wider than most slots.
      def(ICE_REFREEZE, "gelo.recongelar", "Recongelar", group, 0.1f, 10f, 0.1f, 1f,
        "Velocidade com que o gelo quebrado volta a congelar e se junta ao gelo grande. So no singleplayer.");
      // Unlike most slots this one is in seconds: 2 to 30, default 8.
      def(SHARD_LIFE, "gelo.pedacos.tempo", "Pedacos: tempo ate sumir (s)", group, 2f, 30f, 0.5f, 8f, null);
      def(SHARD_AMOUNT, "gelo.pedacos.quantidade", "Pedacos: quantidade", group, 0f, 2f, 0.05f, 1f,
        "0 = sem pedacos (o buraco abre e pronto); acima de 1 = mais lascas.");
      def(SHARD_SIZE, "gelo.pedacos.tamanho", "Pedacos: tamanho", group, 0.5f, 2f, 0.05f, 1.1f,
        "Menos = gelo esfarelando em pedacinhos; mais = placas grandes.");
      def(SHARD_POP, "gelo.pedacos.pulo", "Pedacos: forca do pulo", group, 0f, 3f, 0.05f, 1f,
        "Quanto os pedacos pulam e se espalham quando o gelo quebra.");
      def(SHARD_SINK, "gelo.pedacos.afundar", "Pedacos: afundar", group, 0f, 2f, 0.05f, 0.85f,
        "Quanto os pedacos afundam enquanto somem (0 = ficam boiando ate sumir).");
      def(SHARD_THICK, "gelo.pedacos.espessura", "Pedacos: espessura", group, 0.3f, 3f, 0.05f, 1.05f, null);
    } catch (Throwable t) {
      // Registration stops at the first failure, but the class stays usable through DEFAULTS.
      SyleVex.log("ajustes (Delete) indisponiveis: " + t);
    }
  }

  /**
   * Only static members; no instances.
   */
  private Tune() {
  }

  /**
   * Stores only the default into its slot. A second call with the same idx overwrites the earlier
   * default.
   */
  private static void def(int idx, String key, String name, String group, float min, float max, float step, float def, String description) {
    DEFAULTS[idx] = def;
  }

  /**
   * Calling any static method runs the static initialiser first, so calling this early makes sure
   * the defaults are filled before the first frame.
   */
  static void init() {
  }

  /**
   * Returns the live value when ready and a setting exists for the slot, otherwise the registered
   * default. An idx outside 0..COUNT-1 throws ArrayIndexOutOfBoundsException.
   */
  static float get(int idx) {
    // Reads ready once, so a slot does not check the flag again between the test and the lookup.
    LiveSettings.Number s = ready ? settings[idx] : null;
    return s != null ? s.get() : DEFAULTS[idx];
  }

  /**
   * Single shared array reused by values(). Every call overwrites it and returns the same
   * reference, so a caller that keeps the array sees the next frame's numbers.
   */
  private static final float[] snapshot = new float[COUNT];

  /** Copia dos ajustes para o uPP (com LAKE_DROP e UNDER do quadro); tambem atende o botao de resetar tudo. */
  static float[] values() {
    // The reset is handled before the copy, so the restored defaults already appear in the
    // snapshot returned by this same call.
    if (ready && reset != null && reset.take())
      for (int i = 0; i < COUNT; i++) if (settings[i] != null) settings[i].set(DEFAULTS[i]);
    // LAKE_DROP and UNDER get 0 here, because they have no setting and no registered default.
    for (int i = 0; i < COUNT; i++) snapshot[i] = get(i);
    // These two per-frame slots must be written after the loop, otherwise the loop would put their
    // zero defaults back.
    snapshot[LAKE_DROP] = SyleVex.lakeDrop;
    snapshot[UNDER] = SyleVex.under;
    // Returns the shared snapshot, not a copy.
    return snapshot;
  }

  // localizacoes dos uniforms por programa, resolvidas uma vez
  private static final Map<Integer, int[]> locs = new ConcurrentHashMap<>();

  /** Esquece as localizacoes dos uniforms guardadas. */
  static void forgetLocs() { locs.clear(); }

  /**
   * Written by bind() whenever a program has both uEngineLight and uPoolWater, and read by
   * litActive(). It is volatile because bind and the reader may run on different threads; 0 means
   * never seen.
   */
  static volatile long litSeen; // relogio do ultimo programa do passe de luz visto com o patch do mod
  /**
   * Time of the first litActive() call. It starts the 10-second grace period before the warning,
   * and 0 means not asked yet.
   */
  static long litFirstAsk;

  /** O passe de luz tem o patch do mod (visto nos ultimos 2 s)? Se nao aparecer em 10 s, avisa uma vez no log. */
  static boolean litActive() {
    // Wall-clock milliseconds, the same clock bind() stores in litSeen.
    long now = System.currentTimeMillis();
    // Reads the volatile once so both tests below use the same value.
    long seen = litSeen;
    if (litFirstAsk == 0L) litFirstAsk = now;
    // The patched lighting pass counts as present if it was seen in the last 2 s. For example, now
    // = 12 000 and seen = 10 500 gives 1 500 < 2 000, so it is on; seen = 0 is always off.
    boolean on = seen > 0 && now - seen < 2000;
    // Only after 10 s without a sighting, counted from the first call, so a pass that shows up
    // during the first frames does not trigger the message.
    if (!on && now - litFirstAsk > 10000)
      SyleVex.once("passe de luz sem o patch do mod: agua opaca no g-buffer (outro pacote de shaders?)");
    // bind() sends this result to uPoolLit as 1 or 0.
    return on;
  }

  /**
   * Native float buffer of COUNT floats, allocated on the first upload and reused for every later
   * one.
   */
  private static FloatBuffer buf;
  /**
   * GL texture name of the noise. It is 0 until bindNoise creates it, and glGenTextures never
   * returns 0, so 0 safely means "not created".
   */
  private static int noiseTex;
  /**
   * Set by the catch in bind(). From then on bind returns at once for every program.
   */
  private static volatile boolean broken;

  /** Envia os ajustes, o relogio (segundos, volta a cada hora) e os mapas do mod para os uniforms do programa. */
  static void bind(int program) {
    // Once a GL call has failed, no further uploads are attempted.
    if (broken) return;
    // Looks up the uniform locations once per program id, in fixed positions: 0 uPP, 1 noise, 2 T,
    // 3 Base, 4 World, 5 SurfY, 6 SunDir, 7 SunCol, 8 Water, 9 Map, 10 BloodTex, 11 Blood, 12 Ice,
    // 13 ReliefG, 14 IceAny, 15 IceMarks, 16 IceMarkCount, 17 Break, 18 BreakMap, 19 LineTop, 20
    // FloraTex, 21 Flora, 22 Sky, 23 EngineLight, 24 Lit. GL returns -1 for a name that is absent
    // or optimised away.
    int[] l = locs.computeIfAbsent(program, p -> new int[]{
      glGetUniformLocation(p, "uPP"), glGetUniformLocation(p, "uPoolNoise"),
      glGetUniformLocation(p, "uPoolT"), glGetUniformLocation(p, "uPoolBase"),
      glGetUniformLocation(p, "uPoolWorld"), glGetUniformLocation(p, "uPoolSurfY"),
      glGetUniformLocation(p, "uPoolSunDir"), glGetUniformLocation(p, "uPoolSunCol"),
      glGetUniformLocation(p, "uPoolWater"), glGetUniformLocation(p, "uPoolMap"),
      glGetUniformLocation(p, "uPoolBloodTex"), glGetUniformLocation(p, "uPoolBlood"),
      glGetUniformLocation(p, "uPoolIce"), glGetUniformLocation(p, "uPoolReliefG"),
      glGetUniformLocation(p, "uPoolIceAny"), glGetUniformLocation(p, "uPoolIceMarks"),
      glGetUniformLocation(p, "uPoolIceMarkCount"), glGetUniformLocation(p, "uPoolBreak"),
      glGetUniformLocation(p, "uPoolBreakMap"), glGetUniformLocation(p, "uPoolLineTop"),
      glGetUniformLocation(p, "uPoolFloraTex"), glGetUniformLocation(p, "uPoolFlora"),
      glGetUniformLocation(p, "uPoolSky"), glGetUniformLocation(p, "uEngineLight"),
      glGetUniformLocation(p, "uPoolLit")});
    // A program that uses both uEngineLight and uPoolWater is taken to be the patched lighting
    // pass. This test runs before the early return so the pass is detected even when nothing is
    // uploaded to it.
    if (l[23] >= 0 && l[8] >= 0) litSeen = System.currentTimeMillis(); // programa do passe de luz com o patch do mod
    // Programs with none of uPP, the noise, the water map or the blood uniform get nothing more.
    // For example, a program that uses only uPoolT is skipped entirely.
    if (l[0] < 0 && l[1] < 0 && l[9] < 0 && l[11] < 0) return;
    // Every glUniform call below affects the program currently in use, so the caller must have
    // made this program current first.
    try {
    // values() is called only when the program has uPP, so the reset button is polled only by such
    // programs.
    if (l[0] >= 0) {
      if (buf == null) buf = MemoryUtil.memAllocFloat(COUNT);
      // clear then put then flip leaves position 0 and limit COUNT, and LWJGL takes the element
      // count from the remaining floats, so all 68 values are sent.
      buf.clear();
      buf.put(values()).flip();
      glUniform1fv(l[0], buf);
    }
      // The sampler is set to NOISE_UNIT after bindNoise has bound the texture there. bindNoise
      // restores the active unit, so the caller's texture state is left as it was.
      if (l[1] >= 0) {
        bindNoise();
        glUniform1i(l[1], NOISE_UNIT);
      }
      // Seconds since START, wrapping every hour: 3 601.5 s is sent as 1.5. Keeping the value
      // below 3 600 keeps float precision for the animation math, and poolTime() computes the same
      // value on the CPU.
      if (l[2] >= 0) glUniform1f(l[2], (float) ((System.nanoTime() - START) / 1_000_000_000.0 % 3600.0));
      // Also updates the warning timer in litActive().
      if (l[24] >= 0) glUniform1f(l[24], litActive() ? 1f : 0f);
      if (l[12] >= 0) glUniform1f(l[12], Ice.farThickness()); // gelo dos lagos fora do mapa da agua
      if (l[13] >= 0) glUniform1f(l[13], Relief.base()); // relevo do Viewpoint
      if (l[14] >= 0) glUniform1f(l[14], Ice.forming() ? 1f : 0f); // tem gelo em algum lugar
      // The scene object is checked with instanceof further down, so any other type just skips the
      // sun and sky uniforms.
      Object s = Ripples.scene();
      // Null means no camera yet. In that case every camera-relative uniform, including the water,
      // flora and blood maps, is left untouched this call.
      double[] cam = Ripples.camera();
      if (cam != null) {
        // Snaps the base to a 512-tile grid with floor, so negative positions round down as well:
        // x = 1300.7 gives 1024, and x = -10 gives -512. The shader then works with offsets below
        // 512 instead of large world coordinates.
        double bx = Math.floor(cam[0] / 512.0) * 512.0, by = Math.floor(cam[1] / 512.0) * 512.0;
        // Saved so waveAt() can rebuild the same base on the CPU.
        baseCamX = cam[0]; baseCamY = cam[1];
        if (l[3] >= 0) glUniform2f(l[3], (float) bx, (float) by);
        // Camera position relative to the base. The shaders form world-relative positions as
        // uPoolWorld - pos.xz.
        if (l[4] >= 0) glUniform2f(l[4], (float) (cam[0] - bx), (float) (cam[1] - by));
        // Ice marks and breaks are given the same base so their positions line up with uPoolBase.
        IceMarks.bind(l[15], l[16], bx, by);
        IceBreaks.bind(l[17], l[18], bx, by);
        // linha d'agua relativa a camera (z do jogo -> y da cena); sem ela, bem longe
        float sy = surfaceZ;
        // NaN means there is no surface, and 10000 puts the line far away. Otherwise the height is
        // taken relative to the camera in game z and scaled by STOREY: surface 2.0 with camera z
        // 1.5 gives 0.5·STOREY.
        if (l[5] >= 0) glUniform1f(l[5], Float.isNaN(sy) ? 10000f : (float) ((sy - cam[2]) * SyleVex.STOREY));
        // mapa da agua (unidade 59)
        if (l[8] >= 0 && l[9] >= 0) {
          // The return value says whether the map texture is bound. It controls the size sent in
          // z, and the shader treats z <= 0 as "no map" everywhere.
          boolean wm = WaterMap.bind();
          glUniform1i(l[8], WaterMap.UNIT);
          // x, y give the map origin relative to the base; z is 160, the side in tiles that
          // poolWaterAt and the other lookups use for bounds tests; w is the camera z that
          // poolWaterAt subtracts from stored water lines.
          glUniform4f(l[9], (float) (WaterMap.pubX - bx), (float) (WaterMap.pubY - by),
            wm ? 160f : -1f, (float) cam[2]);
        }
        // linha d'agua mais alta do mapa
        if (l[19] >= 0) glUniform1f(l[19], WaterMap.pubTop);
        // plantas (unidade 56)
        if (l[20] >= 0 && l[21] >= 0) {
          boolean fl = WaterMap.bindFlora();
          glUniform1i(l[20], Flora.UNIT);
          // w = 1 only when the flora texture was bound, so the shader can tell a live flora map
          // from a stale one.
          glUniform4f(l[21], Flora.presence, Flora.autumn, Flora.flowers, fl ? 1f : 0f);
        }
        // sangue na agua (unidade 58)
        if (l[10] >= 0 && l[11] >= 0) {
          // When this returns false, w is -1 below and ppBloodCell returns vec4(0) without
          // sampling.
          boolean bl = Blood.bind();
          glUniform1i(l[10], Blood.UNIT);
          // The blood origin is halved to tile units. With z = 2 and w = 128 the shader's uv =
          // offset·2/128 reaches 1 at 64 tiles from that origin.
          glUniform4f(l[11], (float) (Blood.pubX * 0.5f - bx), (float) (Blood.pubY * 0.5f - by),
            2f, bl ? 128f : -1f);
        }
      }
      if (s instanceof SceneData) {
        SceneData d = (SceneData) s;
        if (l[6] >= 0) glUniform3f(l[6], d.sunX, d.sunY, d.sunZ);
        // The sun colour is sent already multiplied by its strength, so the shader needs no
        // separate strength uniform for it.
        if (l[7] >= 0) glUniform3f(l[7], d.sunR * d.sunStrength, d.sunG * d.sunStrength, d.sunB * d.sunStrength);
        // luz do ceu do quadro
        if (l[22] >= 0) glUniform3f(l[22], d.skyR, d.skyG, d.skyB);
      }
    } catch (Throwable t) {
      // A single failure disables all later uploads; the message is logged from here.
      broken = true;
      SyleVex.log("ajustes nos shaders desligados: " + t);
    }
  }

  // textura de ruido de valor (256 x 256, repete nas bordas): 3 oitavas (16, 32 e 64 celulas), cada uma com
  // metade da amplitude da anterior; a faixa achada fica em noiseLo/noiseHi
  static byte[] makeNoise() {
    // Value noise with three octaves (16, 32 and 64 lattice cells over 256 px) with amplitudes 1,
    // 0.5 and 0.25, normalised to bytes. It also stores the raw minimum and maximum in noiseLo and
    // noiseHi. The lattice comes from a fixed hash, so every call produces the same table.
    final int W = 256;
    float[] noise = new float[W * W];
    float amp = 1f, sum = 0f;
    for (int cells = 16; cells <= 64; cells *= 2) { // 16,32,64 celulas sobre 256 px: multiplo do periodo, fecha sem costura
      float[] grid = new float[cells * cells];
      // Lattice values are the low 16 bits of Lakes.hash scaled to 0..1. The GLSL fallback ppLat
      // computes its own hash and is meant to reproduce this, so both must change together.
      for (int i = 0; i < grid.length; i++) grid[i] = (Lakes.hash(i * 7 + cells, i * 13 - cells * 3) & 0xffff) / 65535f;
      // Cells per pixel: 16 cells gives 0.0625, so one cell spans 16 px, and 64 cells gives 4 px
      // per cell.
      float step = cells / (float) W;
      for (int y = 0; y < W; y++) {
        float gy = y * step;
        int iy = (int) gy;
        // The quintic fade smooths the interpolation weight so the joins between cells show no
        // creases.
        float fy = fade(gy - iy);
        for (int x = 0; x < W; x++) {
          float gx = x * step;
          int ix = (int) gx;
          float fx = fade(gx - ix);
          // The far neighbour wraps modulo cells, so the last column blends toward column 0 and
          // the texture tiles without a seam.
          int ix1 = (ix + 1) % cells, iy1 = (iy + 1) % cells;
          float a = grid[iy * cells + ix], b = grid[iy * cells + ix1];
          float c = grid[iy1 * cells + ix], d = grid[iy1 * cells + ix1];
          // Bilinear blend of the four corners, using the faded weights.
          float top = a + (b - a) * fx, bot = c + (d - c) * fx;
          noise[y * W + x] += amp * (top + (bot - top) * fy);
        }
      }
      sum += amp;
      amp *= 0.5f; // oitavas mais finas valem metade
    }
    // Takes the actual range of the summed noise instead of assuming a fixed one, so the full byte
    // range is used.
    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
    for (float v : noise) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
    // Published for noiseRange(), whose values feed the fallback's PP_NOISE_LO and PP_NOISE_HI
    // normalisation.
    noiseHi = hi; noiseLo = lo;
    byte[] pixels = new byte[noise.length];
    // Maps lo..hi to 0..255. The 1e-6 floor avoids dividing by zero if every sample were equal.
    for (int i = 0; i < noise.length; i++) pixels[i] = (byte) Math.round((noise[i] - lo) / Math.max(hi - lo, 1e-6f) * 255f);
    return pixels;
  }
  /**
   * Quintic 6t⁵ − 15t⁴ + 10t³: fade(0) = 0, fade(1) = 1 and fade(0.5) = 0.125·(0.5·(−12) + 10) =
   * 0.5, with flat first and second derivatives at both ends.
   */
  static float fade(float t) { return t * t * t * (t * (t * 6f - 15f) + 10f); }
  /**
   * NaN marks "not computed yet", which noiseRange checks before returning. noiseRange returns a
   * new two-element array on each call.
   */
  private static volatile float noiseLo = Float.NaN, noiseHi;
  /** Faixa do ruido achada em makeNoise (gera o ruido se ainda nao foi gerado). */
  static float[] noiseRange() { if (Float.isNaN(noiseLo)) makeNoise(); return new float[]{noiseLo, noiseHi}; }

  /**
   * Captured when the class initialises. uPoolT and poolTime() both count from it, so the CPU and
   * GPU wave clocks agree.
   */
  private static final long START = System.nanoTime();

  /** Mesmo relogio do uPoolT (segundos, volta a cada hora). */
  static float poolTime() {
    // Same expression as the uPoolT upload; change the two together.
    return (float) ((System.nanoTime() - START) / 1_000_000_000.0 % 3600.0);
  }

  /** Ruido de valor na CPU: a mesma textura de ruido, com interpolacao bilinear e repetindo a cada 1 uv. */
  static float nz(float x, float y) {
    // Builds the CPU table on first use, separately from the texture upload.
    byte[] tbl = noiseData != null ? noiseData : (noiseData = makeNoise());
    // The -0.5 shift matches GL texel centres: texel i holds the value at (i + 0.5)/256. For
    // example, x = 0.5/256 gives px = 0, which returns texel 0 exactly.
    float px = x * 256f - 0.5f, py = y * 256f - 0.5f;
    int ix = (int) Math.floor(px), iy = (int) Math.floor(py);
    float tx = px - ix, ty = py - iy;
    // floorMod wraps negative indices the way GL_REPEAT does: ix = -1 becomes 255, so nz(x + 1, y)
    // equals nz(x, y).
    int x0 = Math.floorMod(ix, 256), x1 = Math.floorMod(ix + 1, 256);
    int y0 = Math.floorMod(iy, 256), y1 = Math.floorMod(iy + 1, 256);
    // Bytes are signed in Java; masking with 0xff recovers 0..255.
    float a = tbl[y0 * 256 + x0] & 0xff, b = tbl[y0 * 256 + x1] & 0xff;
    float c = tbl[y1 * 256 + x0] & 0xff, d = tbl[y1 * 256 + x1] & 0xff;
    // Bilinear blend scaled back to 0..1, matching the red channel the shader reads from the R8
    // texture.
    return ((a + (b - a) * tx) * (1 - ty) + (c + (d - c) * tx) * ty) / 255f;
  }

  /**
   * One wave octave: rotates (x, y) by (c, s), scales by f, drifts by (dx, dy)·t, and centres the
   * result around 0. It matches ppOct in GLSL_WAVES.
   */
  private static float oct(float x, float y, float c, float s, float f, float dx, float dy, float t) {
    return nz((c * x + s * y) * f + dx * t, (-s * x + c * y) * f + dy * t) - 0.5f;
  }

  /** Altura das ondas na CPU, a mesma conta do ppWaterH do shader. */
  static float waterH(float x, float y) {
    // Elapsed time scaled by WAVE_SPEED, as in ppWaterH, so speed 0 freezes the waves.
    float t = poolTime() * get(Tune.WAVE_SPEED);
    // The same 0.05 floor as the PP_WAVE_SIZE macro, so the CPU never divides by a smaller size
    // than the GPU.
    float s = Math.max(get(Tune.WAVE_SIZE), 0.05f);
    x /= s; y /= s;
    // The five rotations, frequencies, drifts and weights must stay identical to ppWaterH.
    // Frequency roughly doubles each step (0.021 up to 0.31) while weight falls (0.05 down to
    // 0.0045).
    float h = oct(x, y, 1f, 0f, 0.021f, 0.0126f, 0.0071f, t) * 0.05f
      + oct(x, y, 0.80f, 0.6f, 0.039f, -0.0195f, 0.013f, t) * 0.03f
      + oct(x, y, 0.28f, -0.96f, 0.078f, 0.031f, -0.024f, t) * 0.017f
      + oct(x, y, -0.69f, -0.72f, 0.156f, -0.051f, -0.037f, t) * 0.009f
      + oct(x, y, 0.96f, -0.28f, 0.31f, 0.084f, 0.066f, t) * 0.0045f;
    // A very low-frequency gust factor between 0.55 and 1.45 that slowly swells and calms the
    // whole pattern.
    float gust = 0.55f + 0.9f * nz(x * 0.0011f + t * 0.0002f, y * 0.0011f + t * 0.0002f);
    return h * gust;
  }

  /** Forca das ondas de rio ou de lago. */
  static float waveMul(boolean flow) {
    // Only rivers and lakes; the shader's ppWaveMul also has cases for pools and kind 4.
    return flow ? get(Tune.RIVER_WAVES) : get(Tune.LAKE_WAVES);
  }

  // posicao da camera do ultimo bind (a base das ondas)
  static volatile double baseCamX, baseCamY;
  /**
   * Water-line height in game z for the SurfY uniform. NaN means none, and bind() then sends
   * 10000.
   */
  static volatile float surfaceZ = Float.NaN;

  /** Ondas do shader no ponto bx,by (mundo): out vira {altura (z do jogo), d altura / dx, d altura / dy}. */
  static float[] waveAt(float bx, float by, boolean flow, float[] out) {
    // Rebuilds the 512-tile base from the camera of the last bind(), so CPU samples share the
    // shader's grid.
    float cx = (float) (Math.floor(baseCamX / 512.0) * 512.0);
    float cy = (float) (Math.floor(baseCamY / 512.0) * 512.0);
    // Matches the shader's p = uPoolWorld - pos.xz - uPoolFlow.xy: the point relative to the base,
    // minus the drift offset.
    float x = bx - cx - Ripples.driftX, y = by - cy - Ripples.driftY;
    // The amplitude combines the global WAVES strength with the per-kind multiplier. The step e =
    // 0.08 equals ppWaveSlope's step at distance 0.
    float amp = get(Tune.WAVES) * waveMul(flow), e = 0.08f;
    float h0 = waterH(x, y);
    // Height uses the same 2.5·amp scale as the shader slope, then is divided by STOREY to convert
    // to game z. The two slopes below are not divided.
    out[0] = h0 * 2.5f * amp / SyleVex.STOREY;
    // Forward differences along x and y, as in ppWaveSlope. Each call to waterH reads the clock
    // again, so the three samples may come from slightly different times.
    out[1] = (waterH(x + e, y) - h0) / e * 2.5f * amp;
    out[2] = (waterH(x, y + e) - h0) / e * 2.5f * amp;
    // Returns the caller's array, filled in place, so one buffer can be reused.
    return out;
  }

  /**
   * Side length of the noise texture. makeNoise, nz and the upload write 256 literally.
   */
  static final int NOISE = 256; // lado da textura de ruido
  private static byte[] noiseData;
  /**
   * Fixed texture unit for the noise. The other maps named in bind's comments use units 56, 58 and
   * 59.
   */
  static final int NOISE_UNIT = 60;
  /** Textura de ruido (criada e ligada na unidade NOISE_UNIT se preciso). */
  static int noiseTexture() {
    // Creates the texture on first use and leaves it bound on NOISE_UNIT.
    bindNoise();
    return noiseTex;
  }
  // liga a textura de ruido na unidade NOISE_UNIT (cria na primeira vez) e volta a unidade ativa de antes
  private static void bindNoise() {
    // Saves the active unit so it can be restored on both exit paths.
    int prev = glGetInteger(GL_ACTIVE_TEXTURE);
    glActiveTexture(GL_TEXTURE0 + NOISE_UNIT);
    // Already created: bind it on the noise unit, restore the unit and return.
    if (noiseTex != 0) {
      glBindTexture(GL_TEXTURE_2D, noiseTex);
      glActiveTexture(prev);
      return;
    }
    // The texture is built from its own makeNoise call, separately from the nz table.
    byte[] pix = makeNoise();
    // Native memory for the upload. It is freed right after glTexImage2D, which has copied the
    // data by the time it returns.
    ByteBuffer b = MemoryUtil.memAlloc(pix.length);
    b.put(pix).flip();
    noiseTex = glGenTextures();
    glBindTexture(GL_TEXTURE_2D, noiseTex);
    // envio sem PBO ligado, alinhamento de 1 byte e sem row length; depois volta o estado de antes
    int pbo = glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);
    // Alignment and row length are saved too, so the caller's pixel-store state is left as it was.
    int align = glGetInteger(GL_UNPACK_ALIGNMENT), rowLen = glGetInteger(GL_UNPACK_ROW_LENGTH);
    if (pbo != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
    // Alignment 1 and row length 0 make GL read tightly packed 256-byte rows, whatever the
    // previous state was.
    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
    glPixelStorei(GL_UNPACK_ROW_LENGTH, 0);
    // Single-channel 8-bit texture; the shader reads .r.
    glTexImage2D(GL_TEXTURE_2D, 0, GL_R8, 256, 256, 0, GL_RED, GL_UNSIGNED_BYTE, b);
    glPixelStorei(GL_UNPACK_ALIGNMENT, align);
    glPixelStorei(GL_UNPACK_ROW_LENGTH, rowLen);
    // Restores the previous unpack buffer only if one was bound before.
    if (pbo != 0) glBindBuffer(GL_PIXEL_UNPACK_BUFFER, pbo);
    MemoryUtil.memFree(b);
    // Mipmaps are generated after the upload and before the trilinear minification filter is set.
    glGenerateMipmap(GL_TEXTURE_2D);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    // Repeat wrapping matches nz's floorMod and the 1-uv period the shader relies on.
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
    // Restores the saved unit; the texture stays bound on NOISE_UNIT.
    glActiveTexture(prev);
    SyleVex.once("ruido das ondas (textura)");
  }

  /**
   * Shared GLSL declarations. uPP[68] must equal COUNT. The noise comes from the uPoolNoise
   * texture, or under PP_NO_NOISE from ppNzOct, which rebuilds makeNoise's three octaves, shifts
   * uv by half a texel, and normalises with PP_NOISE_LO/HI from noiseRange. poolWaterAt, poolIceAt
   * and poolBedY treat uPoolMap.z <= 0 or an out-of-range tile as "no water". ppIceFront freezes a
   * floe when its field passes −0.5·h², so a field of −0.125 admits about half of them.
   * poolBloodSegment integrates a Gaussian layer with an erf approximation.
   */
  static final String GLSL_DECL = """
    uniform float uPP[68];
    #ifndef PP_NO_NOISE
    uniform sampler2D uPoolNoise;
    float ppNz(vec2 uv) { return texture(uPoolNoise, uv).r; }
    #else
    // plano B do link (SyleVex.levelDefines: placa sem unidade de textura sobrando): o mesmo ruido
    // de Tune.makeNoise calculado aqui (3 oitavas de ruido de valor, mesmo sorteio Lakes.hash)
    float ppLat(int i, int cells) {
      uint h = (uint(i) * 7u + uint(cells)) * 374761393u + (uint(i) * 13u - uint(cells) * 3u) * 668265263u;
      h = (h ^ (h >> 13u)) * 1274126177u;
      return float((h ^ (h >> 16u)) & 65535u) / 65535.0;
    }
    float ppNzOct(vec2 uv, int cells) {
      vec2 p = uv * float(cells), i = floor(p), t = p - i;
      t = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
      ivec2 a = ivec2(mod(i, float(cells))), b = (a + 1) % cells;
      return mix(mix(ppLat(a.y * cells + a.x, cells), ppLat(a.y * cells + b.x, cells), t.x),
                 mix(ppLat(b.y * cells + a.x, cells), ppLat(b.y * cells + b.x, cells), t.x), t.y);
    }
    float ppNz(vec2 uv) {
      uv -= 0.5 / 256.0; // o texel x da textura guarda o ruido em x / 256 (o centro dele fica meio texel depois)
      float v = ppNzOct(uv, 16) + 0.5 * ppNzOct(uv, 32) + 0.25 * ppNzOct(uv, 64);
      return clamp((v - PP_NOISE_LO) / (PP_NOISE_HI - PP_NOISE_LO), 0.0, 1.0);
    }
    #endif
    uniform float uPoolT;
    uniform vec2 uPoolBase;
    uniform vec2 uPoolWorld;
    uniform vec3 uPoolSunDir;
    uniform vec3 uPoolSunCol;
    uniform vec3 uPoolSky; // luz do ceu do quadro (o uSkyLevel do Viewpoint, em todo shader com o patch)
    uniform float uPoolLit; // > 0.5: o passe de luz tem o patch do mod (senao a agua fica opaca no g-buffer)
    #define PP_WAVES uPP[0]
    #define PP_WAVE_SIZE max(uPP[1], 0.05)
    #define PP_WAVE_SPEED uPP[2]
    #define PP_CLEAR uPP[3]
    #define PP_REFLECT uPP[4]
    #define PP_WARP uPP[5]
    #define PP_SUN uPP[6]
    #define PP_ABS vec3(uPP[7], uPP[8], uPP[9])
    #define PP_DIRT uPP[10]
    #define PP_BRIGHT uPP[11]
    #define PP_SHAFTS uPP[12]
    #define PP_WOBBLE uPP[13]
    #define PP_CAUSTICS uPP[14]
    #define PP_SLIME uPP[15]
    #define PP_BED_LIGHT uPP[16]
    #define PP_BED_ABS uPP[17]
    #define PP_BUB_RIM uPP[19]
    #define PP_BUB_ALPHA uPP[20]
    #define PP_POOL_CLEAR uPP[22]
    #define PP_POOL_TINT uPP[23]
    #define PP_FAR_REFLECT uPP[24]
    #define PP_FAR_BRIGHT uPP[25]
    #define PP_POOL_WAVES uPP[26]
    #define PP_LAKE_WAVES uPP[27]
    #define PP_RIVER_WAVES uPP[28]
    #define PP_RIPPLES uPP[29]
    #define PP_UNDER uPP[31]
    #define PP_ICE_CLEAR uPP[32]
    #define PP_ICE_WHITE uPP[33]
    #define PP_ICE_SNOW uPP[34]
    #define PP_ICE_CRACKS uPP[35]
    #define PP_ICE_BLUE uPP[36]
    #define PP_ICE_REFLECT uPP[37]
    #define PP_ICE_BRIGHT uPP[38]
    #define PP_ICE_DETAIL max(uPP[39], 0.05)
    #define ICE_MATERIAL 0.55 // alfa do g-buffer do gelo (SyleVex.ICE_MATERIAL)
    // alfa do g-buffer das plantas boiando: 0.58 (148/255), livre. Era 0.45, dentro da faixa da pele
    // molhada (Wet: 0.39..0.49): pele com esse brilho virava "planta" no passe de luz, pulava a agua e
    // ganhava brilho de sol (listras claras no corpo debaixo d'agua)
    #define FLORA_MATERIAL 0.58
    #define PP_ICE_NEAR 36.0 // tiles: ate aqui o gelo e transparente (o Viewpoint desenha o fundo); depois opaco
    #define PP_ICE_RISE 0.05 // cena: quanto a placa de gelo fica acima da agua (a borda aparece em 3D)
    #define PP_SNOW_SCALE max(uPP[44], 0.05)
    #define PP_SNOW_SOFT uPP[45]
    #define PP_SNOW_WIND uPP[46]
    #define PP_SNOW_DUST uPP[47]
    #define PP_SNOW_SPARKLE uPP[48]
    #define PP_SNOW_TONE uPP[49]
    #define PP_SNOW_HEIGHT uPP[50]
    #define PP_BRK_JAG uPP[58]
    #define PP_BRK_RIM uPP[59]
    #define PP_ICE_FAR_SEE uPP[66]
    #define PP_PLANT_LIGHT uPP[67]
    uniform sampler2D uPoolWater;
    uniform vec4 uPoolMap;
    // relevo do Viewpoint: o mapa guarda a parte fixa; menos a referencia do quadro = altura desenhada
    uniform float uPoolReliefG;
    // agua no ponto da cena (mapa WaterMap): x = linha d'agua (y da cena), y = tipo
    // (0 = seco, 1 = lago, 2 = piscina, 3 = rio, 4 = reservatorio)
    vec2 poolWaterAt(vec3 pos) {
      if (uPoolMap.z <= 0.0) return vec2(0.0);
      vec2 t = floor(uPoolWorld - pos.xz - uPoolMap.xy);
      if (any(lessThan(t, vec2(0.0))) || any(greaterThanEqual(t, vec2(uPoolMap.z)))) return vec2(0.0);
      vec2 v = texelFetch(uPoolWater, ivec2(t), 0).rg;
      if (v.y < 0.5) return vec2(0.0);
      return vec2((v.x - uPoolMap.w - uPoolReliefG) * 2.4494896, v.y);
    }
    // gelo (canal a): 0 = agua aberta (ou buraco); senao a espessura 0.15..1. Fora do mapa da
    // agua vale o gelo dos lagos do mundo (uPoolIce)
    uniform float uPoolIce;
    uniform float uPoolIceAny; // > 0: tem gelo em algum lugar (algum tipo de agua congelou)
    uniform float uPoolLineTop; // linha d'agua mais alta do mapa (andares, como o canal r)
    // y da cena da linha d'agua mais alta do mapa (abaixo disso um ponto pode estar debaixo d'agua)
    float poolLineTop() { return (uPoolLineTop - uPoolMap.w - uPoolReliefG) * 2.4494896 + 0.05; }
    // cor media do gelo de longe (terreno distante, casca): segue os ajustes de cor, leitoso e neve
    vec3 ppIceFar() {
      vec3 dark = mix(vec3(0.20, 0.22, 0.24), vec3(0.10, 0.28, 0.36), PP_ICE_BLUE);
      vec3 milk = mix(vec3(0.78, 0.78, 0.78), vec3(0.62, 0.80, 0.88), PP_ICE_BLUE);
      vec3 c = mix(dark, milk, clamp(0.55 * PP_ICE_WHITE, 0.0, 1.0));
      c = mix(c, vec3(0.92, 0.94, 0.97), clamp(uPP[34] * 0.35, 0.0, 0.8));
      return c * uPP[38];
    }
    // ponto dentro do mapa da agua (com folga de 1 tile): ali o gelo e desenhado transparente no
    // pos-processamento (poolIceOverlay); fora dele fica o gelo opaco do g-buffer
    bool poolIceInMap(vec3 pos) {
      if (uPoolMap.z <= 0.0) return false;
      vec2 t = floor(uPoolWorld - pos.xz - uPoolMap.xy);
      return all(greaterThanEqual(t, vec2(1.0))) && all(lessThan(t, vec2(uPoolMap.z - 1.0)));
    }
    // canal a do tile: gelo 0.15..1; agua aberta negativa (-0.02 quase congelando .. -0.5 longe disso;
    // -0.6 buraco ou agua que nunca congela; Ice.mapValue); -1 = sem agua do mod
    float ppIceTile(ivec2 c) {
      if (any(lessThan(c, ivec2(0))) || any(greaterThanEqual(c, ivec2(int(uPoolMap.z))))) return -1.0;
      vec4 v = texelFetch(uPoolWater, c, 0);
      return v.y < 0.5 ? -1.0 : v.a;
    }
    // valor do tile no campo da borda do gelo: gelo +1; agua aberta -0.5 (longe de congelar) .. 0
    // (quase congelando); buraco/rio correndo -1
    float ppIceS(float a) {
      if (a > 0.0) return 1.0;
      if (a < -0.55) return -1.0;
      return -0.5 * clamp((-a - 0.02) / 0.48, 0.0, 1.0);
    }
    // campo continuo entre os centros dos tiles (so tiles com agua do mod entram na media): a frente
    // do gelo anda aos poucos de um tile para o outro em vez de pular de quadrado em quadrado
    float ppIceField(vec2 f) {
      vec2 g = f - 0.5, i = floor(g), s = g - i;
      ivec2 c = ivec2(i);
      float sum = 0.0, wsum = 0.0;
      for (int k = 0; k < 4; k++) {
        ivec2 o = ivec2(k & 1, k >> 1);
        float a = ppIceTile(c + o);
        if (a < -0.9) continue;
        float w = (o.x == 1 ? s.x : 1.0 - s.x) * (o.y == 1 ? s.y : 1.0 - s.y) + 1.0e-4;
        sum += ppIceS(a) * w;
        wsum += w;
      }
      return wsum > 0.0 ? sum / wsum : -1.0;
    }
    // espessura media dos tiles congelados em volta (nenhum: gelo novo e fino)
    float ppIceThickNear(vec2 f) {
      vec2 g = f - 0.5, i = floor(g), s = g - i;
      ivec2 c = ivec2(i);
      float sum = 0.0, wsum = 0.0;
      for (int k = 0; k < 4; k++) {
        ivec2 o = ivec2(k & 1, k >> 1);
        float a = ppIceTile(c + o);
        if (a <= 0.0) continue;
        float w = (o.x == 1 ? s.x : 1.0 - s.x) * (o.y == 1 ? s.y : 1.0 - s.y) + 1.0e-4;
        sum += a * w;
        wsum += w;
      }
      return wsum > 0.0 ? sum / wsum : 0.15;
    }
    // sorteio inteiro (celulas ancoradas no mundo: o mesmo pedaco no mesmo lugar sempre)
    uint ppHashU(ivec2 p) {
      uint h = uint(p.x) * 1597334677u ^ uint(p.y) * 3812015801u;
      h = (h ^ (h >> 16)) * 2246822519u;
      return h ^ (h >> 13);
    }
    float ppHashI(ivec2 p) { return float(ppHashU(p) & 16777215u) / 16777216.0; }
    // Pedacos de gelo (Voronoi de s tiles, ancorado no mundo; 512 / s inteiro): x = distancia ate a
    // borda do pedaco (tiles), y = sorteio do pedaco, zw = centro (tiles do mundo - uPoolBase)
    const float PP_FLOE = 0.32, PP_FLOE_BIG = 0.8;
    vec2 ppFloeJit(ivec2 id) { return vec2(ppHashI(id), ppHashI(id + ivec2(7919, 104729))) * 0.8 + 0.1; }
    vec4 ppFloeCell(vec2 w, float s, int salt) {
      vec2 p = w / s;
      vec2 ip = floor(p), fp = p - ip;
      ivec2 base = ivec2(ip) + ivec2(floor(uPoolBase / s + 0.5)) + ivec2(salt * 7717, salt * 3301);
      ivec2 mg = ivec2(0);
      vec2 mr = vec2(0.0);
      float md = 8.0;
      for (int j = -1; j <= 1; j++)
        for (int i = -1; i <= 1; i++) {
          ivec2 g = ivec2(i, j);
          vec2 r = vec2(g) + ppFloeJit(base + g) - fp;
          float d = dot(r, r);
          if (d < md) { md = d; mr = r; mg = g; }
        }
      float ed = 8.0;
      for (int j = -1; j <= 1; j++)
        for (int i = -1; i <= 1; i++) {
          ivec2 g = mg + ivec2(i, j);
          if (g == mg) continue;
          vec2 r = vec2(g) + ppFloeJit(base + g) - fp;
          vec2 dr = r - mr;
          ed = min(ed, dot(0.5 * (mr + r), dr / max(length(dr), 1.0e-4)));
        }
      return vec4(ed * s, ppHashI(base + mg + ivec2(31337, 7)), (p + mr) * s);
    }
    // Borda do gelo se formando (S = campo no ponto). Pedacos inteiros decidem juntos (a borda e
    // quebrada em poligonos, nao em quadrados): cada um congela quando o campo no centro dele passa
    // do seu limite sorteado. Na frente so alguns (placas soltas boiando, balancando, separadas por
    // agua e com a beira branca de gelo moido); atras dela todos, emendados (o gelo inteiro).
    // inclinacao da ultima placa solta achada por poolIce (cada placa boia um pouco torta e pega a luz
    // de um jeito); zero no gelo inteiro
    vec2 ppIceTiltG = vec2(0.0);
    float ppIceFront(vec2 w, float S, out float rim) {
      rim = 0.0;
      float loose = 1.0 - smoothstep(0.0, 0.45, S);
      vec2 drift = (vec2(ppNz(w * 0.09 + vec2(uPoolT * 0.004, 0.13)),
                         ppNz(w * 0.08 + vec2(0.71, -uPoolT * 0.0035))) - 0.5) * 0.12 * loose;
      // borda de gelo quebrado de verdade: o contorno das placas nao e reto (ruido fino no ponto)
      vec2 wq = w - drift + (vec2(ppNz(w * 1.7 + 0.31), ppNz(w * 1.9 + 0.77)) - 0.5) * 0.07;
      // placas grandes (inteiras ou quebradas em pedacos menores): tamanhos misturados
      vec4 big = ppFloeCell(wq, PP_FLOE_BIG, 1);
      bool whole = fract(big.y * 5.37) < 0.4;
      vec4 cell = whole ? big : ppFloeCell(wq, PP_FLOE, 0);
      vec2 fc = cell.zw + drift - uPoolMap.xy; // centro do pedaco no mapa (sem o balanco)
      float h = cell.y;
      float Sc = ppIceField(fc) + (fract(h * 7.31) - 0.5) * 0.12;
      // limite sorteado -0.5 h^2: no campo 0 todos os pedacos; -0.125 metade; -0.45 uns 5%
      if (Sc <= -0.5 * h * h) return 0.0;
      // agua entre os pedacos perto da frente (gelo quebrado); longe dela o gelo e inteiro
      float gap = 0.045 * (1.0 - smoothstep(-0.05, 0.55, Sc));
      if (cell.x < gap) return 0.0;
      // beira so um pouco mais clara (gelo moido); quem marca a borda e a lateral em 3D da placa
      if (gap > 0.002) rim = (1.0 - smoothstep(gap, gap + 0.03, cell.x)) * 0.3;
      // placa grande inteira: trincas finas por dentro (sem agua)
      if (whole && gap > 0.002) {
        float inner = ppFloeCell(wq, PP_FLOE, 0).x;
        rim = max(rim, (1.0 - smoothstep(0.0, 0.01, inner)) * 0.3 * smoothstep(0.0, 0.03, gap));
      }
      ppIceTiltG = (vec2(fract(h * 3.71), fract(h * 5.33)) - 0.5) * 0.22 * loose;
      // placas soltas finas (escuras ou leitosas); perto do gelo inteiro vai engrossando
      return mix(0.1 + 0.12 * fract(h * 13.7), ppIceThickNear(fc), smoothstep(0.0, 0.6, Sc));
    }
    // gelo quebrado (IceBreaks): 8 x 8 celulas por tile; x, y = origem (tiles - uPoolBase), z = tiles (<= 0: nada)
    #ifndef PP_NO_BREAK
    uniform sampler2D uPoolBreak;
    #endif
    uniform vec4 uPoolBreakMap;
    // celula no ponto w (tiles do mundo - uPoolBase): -1 = gelo inteiro; senao quanto ja recongelou (0..1)
    float ppBreakCell(vec2 w) {
    #ifdef PP_NO_BREAK
      return -1.0; // plano B do link: sem as quebras neste passe
    #else
      vec2 c = (w - uPoolBreakMap.xy) * 8.0;
      if (any(lessThan(c, vec2(0.0))) || any(greaterThanEqual(c, vec2(uPoolBreakMap.z * 8.0)))) return -1.0;
      float v = texelFetch(uPoolBreak, ivec2(c), 0).r * 255.0;
      return v < 0.5 ? -1.0 : (v - 1.0) / 200.0;
    #endif
    }
    // a borda da quebra nao segue a grade das celulas: o ponto anda um pouco por um ruido (pedacos tortos)
    float ppBreakJag(vec2 w) {
      vec2 j = vec2(ppNz(w * 0.31 + 0.21), ppNz(w * 0.29 + 0.67)) - 0.5;
      return ppBreakCell(w + j * PP_BRK_JAG);
    }
    // gelo da celula quebrada: 0 = agua aberta; depois da casca, gelo fino 0.02..0.14 (abaixo do gelo
    // normal, 0.15..1: escuro, quase transparente e sem neve, engrossando ate se juntar)
    float ppBreakIce(float b) { return b < 0.5 ? 0.0 : 0.02 + 0.12 * (b - 0.5) / 0.5; }
    float poolIceAt(vec3 pos) {
      if (uPoolMap.z <= 0.0) return uPoolIce;
      vec2 t = floor(uPoolWorld - pos.xz - uPoolMap.xy);
      if (any(lessThan(t, vec2(0.0))) || any(greaterThanEqual(t, vec2(uPoolMap.z)))) return uPoolIce;
      float ice = max(ppIceTile(ivec2(t)), 0.0);
      if (ice > 0.0 && uPoolBreakMap.z > 0.0) {
        float b = ppBreakCell(uPoolWorld - pos.xz);
        if (b >= 0.0) ice = ppBreakIce(b);
      }
      return ice;
    }
    // espessura suave entre os centros dos tiles (cada tile congela pela propria fundura: sem a
    // media apareciam degraus quadrados de cor); vizinho sem gelo conta como este tile
    float ppIceSmooth(vec2 f, float ice) {
      vec2 g = f - 0.5, i = floor(g), s = g - i;
      ivec2 c = ivec2(i);
      float a = ppIceTile(c), b = ppIceTile(c + ivec2(1, 0)), d = ppIceTile(c + ivec2(0, 1)), e = ppIceTile(c + ivec2(1, 1));
      a = a > 0.0 ? a : ice; b = b > 0.0 ? b : ice; d = d > 0.0 ? d : ice; e = e > 0.0 ? e : ice;
      return mix(mix(a, b, s.x), mix(d, e, s.x), s.y);
    }
    // gelo no ponto e a borda quebrada (0..1) perto de agua aberta (frente do gelo, buraco, rio
    // correndo, quebra)
    float poolIce(vec3 pos, out float rim) {
      rim = 0.0;
      ppIceTiltG = vec2(0.0);
      if (uPoolMap.z <= 0.0) return uPoolIce;
      vec2 f = uPoolWorld - pos.xz - uPoolMap.xy;
      vec2 t = floor(f);
      if (any(lessThan(t, vec2(0.0))) || any(greaterThanEqual(t, vec2(uPoolMap.z)))) return uPoolIce;
      ivec2 c = ivec2(t);
      float a = ppIceTile(c);
      // agua do mapa ainda nao cavada pelo mod (tile sem agua do mod): congela com os lagos
      if (a < -0.9) return uPoolIce;
      if (uPoolIceAny <= 0.0) return 0.0;
      float S = ppIceField(f);
      if (S < -0.495) return 0.0; // longe de qualquer gelo (verao, meio do lago, buraco, rio correndo)
      float ice;
      if (S > 0.6 && a > 0.0) {
        ice = ppIceSmooth(f, a); // gelo inteiro
      } else {
        ice = ppIceFront(uPoolWorld - pos.xz, S, rim); // borda se formando e placas soltas
        if (ice <= 0.0) return 0.0;
      }
      // perto da borda do mapa vai para a espessura de longe (a do terreno distante): sem linha
      if (uPoolIce > 0.0) {
        float edge = min(min(f.x, f.y), min(uPoolMap.z - f.x, uPoolMap.z - f.y));
        ice = mix(uPoolIce, ice, smoothstep(2.0, 14.0, edge));
      }
      if (a > 0.0 && uPoolBreakMap.z > 0.0) {
        vec2 w = uPoolWorld - pos.xz;
        float b = ppBreakJag(w);
        float here = b >= 0.0 ? ppBreakIce(b) : ice;
        if (here <= 0.0) { rim = 0.0; return 0.0; }
        // vizinhos: encostado em agua aberta = gelo moido branco (perto, 0.06); gelo grosso encostado
        // no gelo novo = emenda clara e suave que some quando ele engrossa. A emenda e a media de 8
        // amostras ate 0.16 tile: uma linha fina seguia a escadinha das celulas (virava "contas")
        float open = 0.0, seam = 0.0;
        for (int k = 0; k < 8; k++) {
          float r = k < 4 ? 0.06 : 0.16;
          float ang = float(k) * 1.5707963 + (k < 4 ? 0.0 : 0.7853982);
          float nb = ppBreakJag(w + vec2(cos(ang), sin(ang)) * r);
          if (nb < 0.0) continue;
          if (nb < 0.5) { if (k < 4) open = 1.0; }
          else if (b < 0.0) seam += (1.0 - smoothstep(0.5, 1.0, nb)) * (k < 4 ? 1.0 : 0.6);
        }
        rim = max(rim, max(open * (b < 0.0 ? PP_BRK_RIM : PP_BRK_RIM * 0.6), clamp(seam / 6.4, 0.0, 1.0) * 0.3));
        return here;
      }
      return ice;
    }
    // Quanto o gelo cobre o ponto f do mapa (0..1), sem os recortes do desenho: a fracao de placas da
    // frente (a mesma regra do ppIceFront, em media) e as celulas quebradas (agua aberta ou casca fina)
    float ppIceCoverAt(vec2 f) {
      float far = uPoolIce > 0.0 ? 1.0 : 0.0;
      if (any(lessThan(f, vec2(0.0))) || any(greaterThanEqual(f, vec2(uPoolMap.z)))) return far;
      float a = ppIceTile(ivec2(floor(f)));
      if (a < -0.9) return far;
      float S = ppIceField(f);
      float cover = S >= 0.0 ? 1.0 : S <= -0.5 ? 0.0 : 1.0 - sqrt(-2.0 * S);
      if (cover > 0.0 && a > 0.0 && uPoolBreakMap.z > 0.0) {
        float b = ppBreakCell(f + uPoolMap.xy);
        if (b >= 0.0) cover *= b < 0.5 ? 0.0 : 0.6;
      }
      return cover;
    }
    // Sombra do gelo em quem esta debaixo dele (fundo, plantas, nadador): a luz atravessa o gelo e se
    // espalha na agua, entao a sombra de buracos, quebras e placas soltas chega embacada, mais quanto
    // mais fundo (wd = agua por cima, unidades da cena). 0 = ceu aberto, 1 = gelo inteiro por cima.
    float poolIceShade(vec3 pos, float wd) {
      if (uPoolMap.z <= 0.0) return uPoolIce > 0.0 ? 1.0 : 0.0;
      if (uPoolIceAny <= 0.0) return 0.0;
      vec2 f = uPoolWorld - pos.xz - uPoolMap.xy;
      float r = clamp(0.25 + wd * 0.3, 0.25, 1.0); // raio da media (tiles)
      float sum = ppIceCoverAt(f) * 2.0;
      for (int k = 0; k < 8; k++) {
        float ang = float(k) * 0.7853982 + 0.39;
        float rr = r * (k % 2 == 0 ? 1.0 : 0.5);
        sum += ppIceCoverAt(f + vec2(cos(ang), sin(ang)) * rr);
      }
      return sum / 10.0;
    }
    // fundo de lago no ponto (y da cena; < -9000 = sem fundo de lago): bilinear dos cantos (canal b)
    float poolBedY(vec2 xz) {
      if (uPoolMap.z <= 0.0) return -1.0e4;
      vec2 f = uPoolWorld - xz - uPoolMap.xy;
      vec2 i = floor(f), t = f - i;
      if (any(lessThan(i, vec2(0.0))) || any(greaterThanEqual(i, vec2(uPoolMap.z - 1.0)))) return -1.0e4;
      ivec2 c = ivec2(i);
      float a = texelFetch(uPoolWater, c, 0).b, b = texelFetch(uPoolWater, c + ivec2(1, 0), 0).b;
      float d = texelFetch(uPoolWater, c + ivec2(0, 1), 0).b, e = texelFetch(uPoolWater, c + ivec2(1, 1), 0).b;
      if (min(min(a, b), min(d, e)) < -100.0) return -1.0e4;
      return (mix(mix(a, b, t.x), mix(d, e, t.x), t.y) - uPoolMap.w - uPoolReliefG) * 2.4494896;
    }
    #ifndef PP_NO_BLOOD
    uniform sampler2D uPoolBloodTex;
    #endif
    uniform vec4 uPoolBlood;
    vec4 ppBloodCell(vec3 pos) {
    #ifdef PP_NO_BLOOD
      return vec4(0.0); // plano B do link: sem o sangue neste passe (a nuvem continua no pos)
    #else
      if (uPoolBlood.w <= 0.0) return vec4(0.0);
      vec2 uv = (uPoolWorld - pos.xz - uPoolBlood.xy) * uPoolBlood.z / uPoolBlood.w;
      if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) return vec4(0.0);
      return texture(uPoolBloodTex, uv);
    #endif
    }
    // sangue na agua no ponto da cena, somado na vertical (0 = nada, 1 = vermelho forte, ate 3)
    float poolBloodAt(vec3 pos) { return ppBloodCell(pos).r; }
    // fiapos da nuvem de sangue: ruido 3D que anda devagar (z em andares do jogo)
    float ppBloodWisp(vec3 pos, float z, float t) {
      vec2 w = uPoolWorld - pos.xz;
      float n1 = ppNz(w * 0.11 + vec2(z * 0.23, t * 0.004));
      float n2 = ppNz(w.yx * 0.19 - vec2(t * 0.003, z * 0.31) + 0.37);
      return 0.25 + 1.5 * smoothstep(0.18, 0.62, n1 * 0.6 + n2 * 0.6 - 0.1);
    }
    float ppErf(float x) {
      float x2 = x * x;
      return sign(x) * sqrt(1.0 - exp(-x2 * (1.2732395 + 0.147 * x2) / (1.0 + 0.147 * x2)));
    }
    // Sangue somado no trecho da cena pa..pb (densidade * comprimento). A nuvem e um perfil
    // gaussiano em volta da altura media da celula (z do jogo: a posicao desenhada menos o relevo
    // da agua guardado no alfa); integrado na vertical de verdade (com pontos soltos a camada fina
    // caia entre dois passos e virava fatias serrilhadas), recortado pelos fiapos.
    float poolBloodSegment(vec3 pa, vec3 pb, float t) {
      vec3 pm = (pa + pb) * 0.5;
      vec4 b = ppBloodCell(pm);
      if (b.r < 0.004) return 0.0;
      float h = b.g / b.r, s = max(b.b / b.r, 0.05);
      float off = uPoolMap.w + uPoolReliefG - b.a;
      float za = pa.y / 2.4494896 + off, zb = pb.y / 2.4494896 + off;
      float len = length(pb - pa), dz = abs(zb - za);
      float g = dz > 1.0e-3
          ? 0.5 * abs(ppErf((zb - h) * 0.70710678 / s) - ppErf((za - h) * 0.70710678 / s)) * len / dz
          : exp(-0.5 * (za - h) * (za - h) / (s * s)) / (s * 2.5066) * len;
      return b.r * g * ppBloodWisp(pm, (za + zb) * 0.5, t);
    }
    // o sangue absorve verde e azul: a agua fica vermelha
    vec3 ppBloodExt(float b) { return vec3(0.03, 0.9, 0.85) * b; }
    // forca das ondas por tipo: piscina calma, lago um pouco agitado, rio mais
    float ppWaveMul(float kind) {
      if (kind > 3.5) return PP_LAKE_WAVES * 0.5;
      if (kind > 2.5) return PP_RIVER_WAVES;
      if (kind > 1.5) return PP_POOL_WAVES;
      return PP_LAKE_WAVES;
    }
    // volume de agua por metro: agua pura + barro em suspensao (o barro tira mais o azul que a
    // agua pura, puxando para o verde/marrom); piscina: agua limpa; reservatorio: pouco barro
    vec3 ppExtK(float kind) {
      if (kind > 1.5 && kind < 2.5) return vec3(0.09, 0.035, 0.025);
      float dirt = kind > 3.5 ? PP_DIRT * 0.4 : PP_DIRT;
      return max(PP_ABS + vec3(0.55, 0.75, 0.95) * dirt, vec3(1.0e-3));
    }
    float ppScatK(float kind) {
      if (kind > 1.5 && kind < 2.5) return 0.004;
      return (kind > 3.5 ? PP_DIRT * 0.4 : PP_DIRT) * 0.22;
    }
    // cor da agua funda: so a luz que a agua espalha de volta (multiplica a luz do lugar)
    vec3 ppBodyK(float kind) { return min(vec3(ppScatK(kind)) / ppExtK(kind) * PP_BRIGHT, vec3(1.0)); }
    vec3 ppExt() { return ppExtK(1.0); }
    float ppScat() { return ppScatK(1.0); }
    vec3 ppBody() { return ppBodyK(1.0); }
    // gelo bem longe (terreno distante): a agua aparecendo pelas partes claras, na media (como o
    // gelo de perto e o opaco no passe de luz)
    vec3 ppIceFarSeen() {
      return mix(ppIceFar(), ppBody(), PP_ICE_CLEAR * (1.0 - clamp(uPP[34] * 0.35, 0.0, 0.8)) * PP_ICE_FAR_SEE);
    }
    """;
  /**
   * Wave GLSL. ppOct and ppWaterH must match oct() and waterH(). ppWaveSlope widens its step with
   * distance, e = 0.08 + min(dist/300, 2): 150 gives 0.58, and anything beyond 600 is capped at
   * 2.08. ppCaustic draws bright lines where two drifting noises nearly agree, returning 0.55
   * off-line up to 2.15 on a line.
   */
  static final String GLSL_WAVES = """
    // ppNz (o ruido) fica no GLSL_DECL: textura ou calculado (plano B do link)
    // uma oitava: ruido girado (c, s), na escala k e andando v (uv por segundo)
    float ppOct(vec2 p, float c, float s, float k, vec2 v, float t) {
      return ppNz(vec2(c * p.x + s * p.y, -s * p.x + c * p.y) * k + v * t) - 0.5;
    }
    float ppWaterH(vec2 p) {
      float t = uPoolT * PP_WAVE_SPEED;
      p /= PP_WAVE_SIZE;
      float h = ppOct(p, 1.0, 0.0, 0.021, vec2(0.0126, 0.0071), t) * 0.050
              + ppOct(p, 0.80, 0.60, 0.039, vec2(-0.0195, 0.0130), t) * 0.030
              + ppOct(p, 0.28, -0.96, 0.078, vec2(0.031, -0.024), t) * 0.017
              + ppOct(p, -0.69, -0.72, 0.156, vec2(-0.051, -0.037), t) * 0.009
              + ppOct(p, 0.96, -0.28, 0.31, vec2(0.084, 0.066), t) * 0.0045;
      float gust = 0.55 + 0.9 * ppNz(p * 0.0011 + vec2(t * 0.0002));
      return h * gust;
    }
    // inclinacao das ondas (d altura / d tile); de longe a amostra e mais larga (menos ruido)
    vec2 ppWaveSlope(vec2 p, float dist) {
      float e = 0.08 + min(dist / 300.0, 2.0);
      float h0 = ppWaterH(p);
      return vec2(ppWaterH(p + vec2(e, 0.0)) - h0, ppWaterH(p + vec2(0.0, e)) - h0) / e * 2.5 * PP_WAVES;
    }
    // causticas: dois padroes de ruido andando em direcoes diferentes; onde os dois quase se
    // igualam ficam linhas finas de luz (a luz focada pelas ondas), o resto fica um pouco escuro
    float ppCaustic(vec2 p) {
      float t = uPoolT * 0.4 * PP_WAVE_SPEED;
      p /= PP_WAVE_SIZE;
      vec2 w = vec2(ppNz(p * 0.05 + vec2(t * 0.01)), ppNz(p * 0.05 - vec2(t * 0.012) + 0.5)) * 2.0;
      float a = ppNz(p * 0.11 + w * 0.05 + vec2(t * 0.013, t * 0.007));
      float b = ppNz(p * 0.13 - w * 0.05 + vec2(-t * 0.009, t * 0.011) + 0.37);
      float line = 1.0 - smoothstep(0.0, 0.06, abs(a - b));
      return 0.55 + line * 1.6;
    }
    """;
  // gelo: marcas de tiro, neve por cima, cor, transparencia e normal
  static final String GLSL_ICE = """
    // marcas de tiro (IceMarks): x, y (tiles - uPoolBase), idade (s), raio (tiles)
    uniform vec4 uPoolIceMarks[16];
    uniform int uPoolIceMarkCount;
    float ppMarkHash(float n) { return fract(sin(n) * 43758.5453); }
    // x = rachaduras (0..1), y = furinho no meio (0..1); w = tiles do mundo - uPoolBase
    vec2 ppIceMarks(vec2 w) {
      float crack = 0.0, pit = 0.0;
      for (int i = 0; i < uPoolIceMarkCount; i++) {
        vec4 m = uPoolIceMarks[i];
        vec2 o = w - m.xy;
        // raio negativo: gelo estalando com peso (so rachaduras compridas, sem furo nem anel)
        bool shot = m.w > 0.0;
        float r = length(o), R = abs(m.w);
        if (r > R * 1.15) continue;
        float fade = 1.0 - smoothstep(4.0, 10.0, m.z);
        float seed = ppMarkHash(dot(m.xy, vec2(12.9898, 78.233)));
        // rachaduras radiais finas, tortas, de comprimentos diferentes
        float k = shot ? 7.0 : 5.0;
        float ang = atan(o.y, o.x) / 6.2831853 * k + seed * 7.0 + (ppNz(o * (shot ? 2.7 : 1.3) + seed) - 0.5) * 0.9;
        float fa = min(fract(ang), 1.0 - fract(ang));
        float width = (shot ? 0.006 : 0.009) / max(r, 0.006) * k / 6.2831853;
        float len = R * (0.45 + 0.55 * ppMarkHash(floor(ang) + seed * 13.0));
        float rad = (1.0 - smoothstep(0.0, width, fa)) * (1.0 - smoothstep(len * 0.6, len, r));
        // anel quebrado em volta do furo
        float ring = 1.0 - smoothstep(0.0, 0.008, abs(r - R * (0.3 + 0.12 * ppNz(o * 5.0 + seed))));
        ring *= step(0.5, ppNz(o * 11.0 + seed * 3.0)) * (shot ? 1.0 : 0.0);
        crack = max(crack, max(rad, ring * 0.8) * fade);
        if (shot) pit = max(pit, (1.0 - smoothstep(0.012, 0.04, r)) * fade);
      }
      return vec2(clamp(crack, 0.0, 1.0), pit);
    }
    // neve por cima: montes arrastados pelo vento (alongados numa direcao), com a borda recortada
    // por ruido fino; x = cobertura (0..1), y = "altura" do monte (para luz e sombra)
    vec2 ppSnowCoords(vec2 w) {
      vec2 dir = vec2(0.8, 0.6), across = vec2(-0.6, 0.8);
      return vec2(dot(w, dir) / (1.0 + PP_SNOW_WIND * 2.5), dot(w, across)) / PP_SNOW_SCALE;
    }
    float ppSnowField(vec2 q) {
      return ppNz(q * 0.055 + 0.13) * 0.55 + ppNz(q * 0.16 + 0.71) * 0.28 + ppNz(q * 0.55 + 0.37) * 0.17;
    }
    vec2 ppSnowBody(vec2 w, float th) {
      vec2 q = ppSnowCoords(w);
      float n = ppSnowField(q) + (ppNz(w * 3.1 + 0.5) - 0.5) * 0.05; // borda recortada
      float thr = 1.02 - 0.42 * clamp(PP_ICE_SNOW, 0.0, 2.0) - th * 0.04;
      float soft = 0.012 + PP_SNOW_SOFT * 0.16;
      float drift = PP_ICE_SNOW <= 0.001 ? 0.0 : smoothstep(thr - soft, thr + soft, n);
      float height = clamp((n - thr) / 0.18, 0.0, 1.0);
      // poeira fina: falhada e rala, so onde nao ha monte
      float dust = PP_SNOW_DUST * smoothstep(0.42, 0.75, ppNz(q * 1.4 + 3.1) * 0.7 + ppNz(w * 1.9 + 7.7) * 0.4) * 0.55;
      return vec2(clamp(max(drift, dust), 0.0, 1.0), drift * height);
    }
    vec2 ppSnow(vec2 w, float th) {
      if (PP_ICE_SNOW <= 0.001 && PP_SNOW_DUST <= 0.001) return vec2(0.0);
      // gelo novo de uma quebra recongelando (< 0.15): sem neve, que volta quando ele engrossa
      if (th < 0.15) return ppSnowBody(w, th) * smoothstep(0.1, 0.15, th);
      return ppSnowBody(w, th);
    }
    // manchas de neve por cima (0..1)
    float ppIceSnow(vec2 w, float th) { return ppSnow(w, th).x; }
    vec3 ppIceColour(vec3 pos, float th, float rim, bool pool) {
      vec2 w = (uPoolWorld - pos.xz) / PP_ICE_DETAIL;
      float n1 = ppNz(w * 0.07 + 0.13), n3 = ppNz(w * 1.3 + 0.37);
      float cloud = clamp((0.2 + th * 0.85 + (n1 - 0.5) * 0.9 + (n3 - 0.5) * 0.25) * PP_ICE_WHITE, 0.0, 1.0);
      if (th < 0.15) cloud *= 0.25 + 0.75 * smoothstep(0.02, 0.15, th); // gelo novo de uma quebra: escuro
      vec3 dark = mix(vec3(0.20, 0.22, 0.24), vec3(0.10, 0.28, 0.36), PP_ICE_BLUE);
      vec3 milk = mix(vec3(0.78, 0.78, 0.78), vec3(0.62, 0.80, 0.88), PP_ICE_BLUE);
      vec3 col = mix(dark, milk, cloud);
      vec2 sn = ppSnow(w, th);
      float snow = sn.x;
      // neve: branca no alto dos montes, azulada onde e fina; luz e sombra pela inclinacao do monte
      vec2 sq = ppSnowCoords(w);
      float e = 0.35;
      float sh = (ppSnowField(sq + vec2(e, 0.0)) - ppSnowField(sq - vec2(e, 0.0))) * 6.0 * PP_SNOW_HEIGHT;
      vec3 snowCol = mix(vec3(0.80, 0.86, 0.95), vec3(0.95, 0.96, 0.98), clamp(sn.y * 1.5 + (1.0 - PP_SNOW_TONE), 0.0, 1.0));
      snowCol *= 0.93 + 0.07 * ppNz(w * 4.3 + 1.1);
      snowCol *= clamp(1.0 - sh * 0.5, 0.75, 1.15);
      // cristais que brilham (pontinhos fixos no mundo)
      float glint = step(0.93, ppNz(w * 23.0 + 0.3)) * step(0.6, ppNz(w * 7.0 + 2.2));
      snowCol += vec3(0.35) * glint * PP_SNOW_SPARKLE * snow;
      // a borda do monte faz uma sombrinha no gelo do lado
      float lip = smoothstep(0.0, 0.25, snow) * (1.0 - smoothstep(0.25, 0.6, snow));
      col *= 1.0 - lip * 0.18 * PP_SNOW_HEIGHT;
      col = mix(col, snowCol, snow);
      float c1 = 1.0 - smoothstep(0.0, 0.010, abs(ppNz(w * 0.17 + 0.29) - 0.5));
      float c2 = 1.0 - smoothstep(0.0, 0.007, abs(ppNz(w * 0.43 + 0.83) - 0.5));
      col = mix(col, vec3(0.86, 0.92, 0.96), clamp(max(c1, c2 * 0.8) * (1.0 - snow) * 0.75 * PP_ICE_CRACKS, 0.0, 1.0));
      col = mix(col, vec3(0.94, 0.96, 0.97), rim * 0.85);
      vec2 mk = ppIceMarks(uPoolWorld - pos.xz);
      col = mix(col, vec3(0.92, 0.95, 0.97), mk.x * 0.85); // gelo trincado fica branco
      col = mix(col, vec3(0.10, 0.12, 0.13), mk.y * 0.8);  // furo da bala
      if (pool) col *= vec3(0.94, 1.0, 1.03);
      return col * PP_ICE_BRIGHT;
    }
    // quanto deste ponto do gelo deixa ver o que esta embaixo (neve e borda quebrada: nada)
    float ppIceClear(vec3 pos, float th, float rim) {
      vec2 w = (uPoolWorld - pos.xz) / PP_ICE_DETAIL;
      vec2 mk = ppIceMarks(uPoolWorld - pos.xz);
      // gelo novo de uma quebra (< 0.15): uma pelicula quase transparente que vai embacando
      float clear = th < 0.15 ? mix(max(0.85, PP_ICE_CLEAR), PP_ICE_CLEAR, smoothstep(0.02, 0.15, th)) : PP_ICE_CLEAR;
      return clear * (1.0 - ppIceSnow(w, th)) * (1.0 - rim) * (1.0 - mk.x);
    }
    vec3 ppIceNormal(vec3 pos, float rim) {
      vec2 w = (uPoolWorld - pos.xz) / PP_ICE_DETAIL;
      float h0 = ppNz(w * 0.9 + 0.11);
      vec2 g = vec2(ppNz(w * 0.9 + vec2(0.124, 0.11)) - h0, ppNz(w * 0.9 + vec2(0.11, 0.124)) - h0) * (1.0 + rim * 3.0);
      // montes de neve: a superficie inclina com o monte (luz de um lado, sombra do outro)
      float cover = ppSnow(w, 0.5).x;
      if (cover > 0.01 && PP_SNOW_HEIGHT > 0.0) {
        vec2 sq = ppSnowCoords(w);
        float e = 0.35;
        vec2 sg = vec2(ppSnowField(sq + vec2(e, 0.0)) - ppSnowField(sq - vec2(e, 0.0)),
                       ppSnowField(sq + vec2(0.0, e)) - ppSnowField(sq - vec2(0.0, e)));
        g += sg * 2.5 * PP_SNOW_HEIGHT * cover;
      }
      return normalize(vec3(g.x, 1.0, g.y));
    }
    """;
  /**
   * Surface GLSL. poolSlope samples the ripple texture only inside uv 0.01..0.99 and fades it out
   * toward the edges. Each drop adds a ring whose front sits at 0.25 + 1.7·d.z and that fades with
   * exp(−1.6·d.z). The per-kind wave slope is added last. poolShoreFoam returns 0 for pools, kind
   * 4 and depths beyond width + 0.1, and fades foam out between 35 and 80 units from the eye.
   */
  static final String GLSL_SURFACE = """
    uniform sampler2D uPoolRipple;
    uniform vec4 uPoolRipA;
    uniform vec2 uPoolRipB;
    uniform vec4 uPoolFlow;
    uniform vec4 uPoolDrops[8];
    uniform int uPoolDropCount;
    float poolRipH(vec2 uv) { return texture(uPoolRipple, uv).r; }
    // g = inclinacao, h = altura das ondinhas (para o brilho); kind < 0 = tipo do mapa da agua
    void poolSlope(vec3 pos, float kind, out vec2 g, out float h) {
      vec2 w = uPoolRipA.xy - pos.xz;
      float dist = length(pos - uEye);
      if (kind < 0.0) kind = poolWaterAt(pos).y;
      g = vec2(0.0);
      h = 0.0;
      vec2 uv = w * uPoolRipA.z;
      if (uPoolRipA.w > 0.0 && uv.x > 0.01 && uv.y > 0.01 && uv.x < 0.99 && uv.y < 0.99) {
        float e = 1.0 / 128.0; // um texel da grade
        h = poolRipH(uv) * PP_RIPPLES;
        g = vec2(poolRipH(uv + vec2(e, 0.0)) - poolRipH(uv - vec2(e, 0.0)),
                 poolRipH(uv + vec2(0.0, e)) - poolRipH(uv - vec2(0.0, e))) * uPoolRipA.w * PP_RIPPLES;
        float edge = min(min(uv.x, uv.y), min(1.0 - uv.x, 1.0 - uv.y));
        float fade = smoothstep(0.01, 0.1, edge);
        g *= fade;
        h *= fade;
      }
      for (int i = 0; i < uPoolDropCount; i++) {
        vec4 d = uPoolDrops[i];
        vec2 o = w - d.xy;
        float r = length(o);
        float front = 0.25 + d.z * 1.7;
        if (r > front + 0.3) continue;
        float a = d.w * exp(-d.z * 1.6) * exp(-(front - r) * 1.1) * smoothstep(front + 0.3, front - 0.2, r);
        float k = 10.0;
        g += (o / max(r, 0.001)) * (-sin(k * (r - front))) * a * 0.9 * PP_RIPPLES;
        h += cos(k * (r - front)) * a * 0.25 * PP_RIPPLES;
      }
      // ondas por tipo de agua (andam com a correnteza do rio); de longe a amostra fica mais larga
      vec2 p = uPoolWorld - pos.xz - uPoolFlow.xy;
      g += ppWaveSlope(p, dist) * ppWaveMul(kind);
    }
    // espuma na beira de lagos e rios (pos = ponto da superficie): faixa onde o fundo chega perto
    // da superficie, com ondinhas de espuma chegando na margem, recortada por ruido; uma linha
    // mais firme bem no encontro com a terra. Rio: mais espuma, e ela anda com a correnteza.
    float poolShoreFoam(vec3 pos, float kind) {
      if (kind < 0.5 || kind > 1.5 && kind < 2.5 || kind > 3.5) return 0.0; // piscina e reservatorio: nao
      float bed = poolBedY(pos.xz);
      if (bed < -9000.0) return 0.0;
      float d = pos.y - bed; // fundura sob a superficie (cena)
      bool river = kind > 2.5;
      float width = river ? 0.5 : 0.36;
      if (d > width + 0.1) return 0.0;
      vec2 w = uPoolWorld - pos.xz - (river ? uPoolFlow.xy : vec2(0.0));
      float t = uPoolT;
      float n1 = ppNz(w * 0.23 + vec2(t * 0.011, -t * 0.007));
      float n2 = ppNz(w * 0.71 - vec2(t * 0.019, t * 0.013) + 0.31);
      float n3 = ppNz(w * 1.9 + vec2(-t * 0.03, t * 0.021) + 0.67);
      float lap = sin(d * 15.0 + t * 1.5 + n1 * 6.0) * 0.5 + 0.5;
      float band = 1.0 - smoothstep(0.0, width, d);
      float lace = smoothstep(0.42, 0.78, n2 * 0.65 + n3 * 0.5 + band * 0.3 - 0.1);
      float f = band * mix(0.3, 1.0, smoothstep(0.5, 0.95, lap)) * lace;
      float line = 1.0 - smoothstep(0.0, 0.06, d + (n2 - 0.5) * 0.08);
      f = max(f, line * (0.55 + 0.45 * n3));
      float fade = 1.0 - smoothstep(35.0, 80.0, length(pos - uEye));
      return clamp(f * (river ? 1.2 : 1.0) * fade, 0.0, 1.0);
    }
    """;
  /**
   * Reflection GLSL. It uses a Schlick Fresnel term with base 0.02: facing the eye (ndv = 1) gives
   * 0.02, and ndv = 0.5 gives 0.02 + 0.98·0.03125 ≈ 0.051. The blend is capped by most and scaled
   * by open. A ray below the horizon takes the darker shore tint of the fog colour. The sun adds a
   * sharp lobe (power 260) and a broad one (power 40), scaled by PP_SUN.
   */
  static final String GLSL_REFLECT = """
    vec3 poolSkyReflection(vec3 r) {
      vec3 shore = uFogColor * vec3(0.32, 0.38, 0.36);
      vec3 sky = mix(uFogColor * 0.85, uFogColor * vec3(0.55, 0.72, 0.95), smoothstep(0.2, 0.8, r.y));
      return mix(shore, sky, smoothstep(0.02, 0.22, r.y));
    }
    vec3 poolReflect(vec3 c, vec3 pos, vec3 n, float open, float most) {
      vec3 v = uEye - pos;
      v /= max(length(v), 1.0e-4);
      float ndv = dot(n, v);
      if (ndv <= 0.0) return c; // olhando de baixo (debaixo d'agua)
      float fres = 0.02 + 0.98 * pow(1.0 - ndv, 5.0);
      vec3 r = reflect(-v, n);
      open = clamp(open, 0.0, 1.0);
      vec3 col = mix(c, poolSkyReflection(r), min(fres, most) * open);
      float sd = max(dot(r, uSunDir), 0.0);
      col += uSunColor * (pow(sd, 260.0) * 4.0 + pow(sd, 40.0) * 0.12) * uSunStrength * open * PP_SUN;
      return col;
    }
    """;
}

package sylevex;

/**
 * Holds GLSL source pieces as Java strings for building shaders. In ppIceCorner, 3 modded water
 * tiles with 1 frozen give 1/3, while tiles below -0.9 are skipped. A plant is hidden whole when
 * its top reaches 0.03 below the iced waterline.
 */
public class SyleVex {
    /**
     * Only %d is filled by formatted, with 4194304 (1 << 22), excluded from the shift like
     * FLAG_WATER, so any literal percent sign in the GLSL must be written as %%. ppLift and
     * ppBedLift share one factor, so bed and waterline compare at drawn height. A bed below -9000
     * means no bed and gives no shift. The slope is clamped to ±0.6. Each shore corner takes the
     * max of its 4 tiles, so a lone water tile ringed by shore blends fully to ground.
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
     * Declares neither vUv nor ppD, so the shader it is spliced into must already define both
     * before this line.
     */
    static final String LIGHT_WET_AT = """
        vec3 ppP = scenePos(vUv, ppD);
        """;

    /**
     * Spliced into shader source as text, so it must stay a valid GLSL float literal with its
     * decimal point.
     */
    static final String ICE_MATERIAL = "0.55";
}

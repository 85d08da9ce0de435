package sylevex;

/**
 * String constants that carry GLSL shader source and related fragments for water, ice, and
 * submerged surfaces.
 */
public class SyleVex {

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

    static final int WATER_MARK = 212313;
    /**
     * An incomplete expression that stops after the first branch of the conditional, with no
     * semicolon. It only exists as exact text, so any change to spacing or to how the numbers are
     * written gives a different string.
     */
    static final String FAR_ALBEDO = "vec3 albedo = uInterior > 0.5 ? vec3(0.07, 0.065, 0.06)";
    /**
     * Also a fragment, ending right after the first argument of shade and its comma. The same
     * exact-text rule applies.
     */
    static final String FAR_SHADE = "vec3 color = shade(albedo,";
    /**
     * The texel index is floor(local) clamped to 0–255 on both axes, so the lookup never leaves a
     * 256 × 256 range. For example, local (300.5, -2.0) reads texel (255, 0). Channels are scaled
     * back to 0–255 and must each lie within 0.6 of the target, so only the exact byte triple
     * matches: a channel off by one (difference 1.0) already fails.
     */
    static final String FAR_DECL = "bool poolFarWater(vec2 local) {\n" +
        "  vec3 t = texelFetch(uTop, ivec2(clamp(floor(local), vec2(0.0), vec2(255.0))), 0).rgb * 255.0;\n" +
        "  return all(lessThan(abs(t - vec3(3.0, 61.0, 89.0)), vec3(0.6)));\n" +
        "}\n";
    /**
     * A full statement including its semicolon. The argument order and names are part of the text.
     */
    static final String SHELL_RESOLVE = "Surface s = resolve(c, vLocal, vNormal, vFill, vFlags, vPos, uEye);";
    /**
     * Starts with a newline and two spaces of indent. ppW is nonzero only on baked-floor cells and
     * fades out as the brightest channel rises. A channel maximum of 0.025 gives smoothstep 0.5,
     * so ppW is 0.5. Black gives 1.0, and 0.05 or more gives 0.0.
     */
    static final String SHELL_WATER =
        "\n" +
        "  float ppW = (vFlags & FLAG_BAKED_FLOOR) != 0 ? 1.0 - smoothstep(0.0, 0.05, max(c.r, max(c.g, c.b))) : 0.0;";
    /**
     * In wireframe mode 2 only the rgb is forced to white, while the alpha still comes from
     * s.light.a.
     */
    static final String SHELL_GLIGHT = "gLight = vec4(uWireframe == 2 ? vec3(1.0) : s.light.rgb, s.light.a);";
    /**
     * Foliage passes 0.0 to wetGround in place of the light alpha.
     */
    static final String SHELL_COLOR = "vec3 color = wetGround(shade(s.albedo, s.light, n, lit), s.normal, s.foliage ? 0.0 : s.light.a, uWet);";
    /**
     * The wave position is relative to uPoolBase, built from the cell origin plus the local xz.
     * The slope is scaled by half of PP_LAKE_WAVES, so a zero setting or a zero slope yields the
     * straight-up normal (0, 1, 0).
     */
    static final String SHELL_DECL =
        "vec3 ppShellNormal() {\n" +
        "  vec2 p = vCellWorld + vLocal.xz - uPoolBase;\n" +
        "  vec2 g = ppWaveSlope(p, length(vPos - uEye)) * PP_LAKE_WAVES * 0.5;\n" +
        "  return normalize(vec3(g.x, 1.0, g.y));\n" +
        "}\n";
    /**
     * These post-pass strings are all fragments: a declaration, an expression, a statement, an
     * unclosed if condition and an unfinished call. Each must stay character-for-character as
     * written to remain the same text.
     */
    static final String POST_DECL = "in vec2 vUv;";
    static final String POST_COLOR = "texture(uColor, ppUv).rgb";
    static final String POST_VOLUME = "color = color * volume.a + volume.rgb;";
    static final String POST_BLOOM = "if (uBloomStrength > 0.0";
    static final String POST_TONE = "color = shoulder(";
}

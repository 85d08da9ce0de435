package sylevex;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Random;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

import viewpoint.render.SceneData;

import zombie.iso.IsoCell;

// Pedacos de gelo que saltam de um buraco no gelo: cada um e' um prisma de contorno
// irregular (sorteado pelo shader a partir de uma semente), com cima, baixo e lados de
// cores proprias. A thread do jogo simula (tick): sobem, caem, batem no gelo ou flutuam
// na agua, afundam aos poucos, encolhem e somem ao fim da vida. O render (afterFrame)
// desenha o instantaneo publicado por cima da cena, fraco quando debaixo d'agua.
public final class IceShards {

	static final int MAX = 900;

	static final float STOREY = 2.4494896f;   // unidades da cena por andar
	static final float GRAVITY = 3.8f; // andares/s^2
	// Contorno: SIDES pontos em volta (angulo e raio sorteados, fica convexo); topo e
	// base = leque desse contorno (2*SIDES triangulos); lados = uma quebra por aresta
	// (entre baixo e o bordo de cima, um pouco para dentro) = 2 triangulos por aresta.
	static final int SIDES = 7;
	/**
	 * Top and bottom are fans of SIDES triangles each, and the sides take 2 triangles per edge, so
	 * there are 4*SIDES triangles. With SIDES = 7 that is 3*14 + 6*7 = 84 vertices per instance,
	 * and the vertex shader relies on exactly this count.
	 */
	static final int VERTS = 3 * 2 * SIDES + 6 * SIDES; // = 84
	// Formato da instancia (48 bytes): centro xyz + alfa, rotacao (yaw + 2 inclinacoes
	// + semente), meias medidas x/z, espessura (andares), linha d'agua.
	static final int FLOATS = 12;

	// --- particulas, SoA -----------------------------------------------------
	// x,y = centro; z = altura do centro (andares); vx,vy = celulas/s; vz = andares/s;
	// yaw + inclinacoes (rad) com velocidades angulares; meias medidas x/z e espessura;
	// waterLine = linha d'agua; age/seed = vida e semente; restA/B = inclinacao de
	// repouso na agua; relief = altura da agua no ponto de nascimento; wet = ja tocou a
	// agua; floor = andar da celula de onde saiu.
	private static final float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
	private static final float[] vx = new float[MAX], vy = new float[MAX], vz = new float[MAX];
	private static final float[] yaw = new float[MAX];
	private static final float[] tiltA = new float[MAX], tiltB = new float[MAX];
	private static final float[] spinY = new float[MAX];
	private static final float[] spinA = new float[MAX], spinB = new float[MAX];
	private static final float[] halfX = new float[MAX], halfY = new float[MAX], thick = new float[MAX];
	private static final float[] waterLine = new float[MAX], age = new float[MAX];
	private static final float[] seed = new float[MAX];
	private static final float[] restA = new float[MAX], restB = new float[MAX];
	private static final float[] relief = new float[MAX];
	private static final boolean[] wet = new boolean[MAX];
	private static final int[] floor = new int[MAX];
	private static int count;

	private static final Random rnd = new Random();
	private static long lastNanos;

	// Instantaneo publicado pela thread do jogo (tick) e lido pelo render (afterFrame).
	static volatile float[] published = new float[0];

	// --- OpenGL ---------------------------------------------------------------
	static final String VERT = """
			#version 330
			layout(location = 0) in vec4 aPos;  // centro (cena), alfa
			layout(location = 1) in vec4 aRot;  // giro, inclinacao a, inclinacao b, semente
			layout(location = 2) in vec4 aSize; // meia medida x, meia medida z, espessura (cena), linha d'agua (y da cena)
			uniform mat4 uViewProj;
			out vec3 vPos;
			out vec3 vNormal;
			out float vAlpha;
			out float vSeed;
			out float vWater;
			out float vTop;
			flat out int vFace; // 0 = cima, 1 = baixo, 2 = lado
			const int N = %d;
			float ppH(float n) { return fract(sin(n) * 43758.5453); }
			// contorno: N pontos em volta, angulo e raio sorteados (fica convexo: raio 0.8..1)
			vec2 corner(int k) {
			  int i = k - (k / N) * N;
			  float s = aRot.w * 1.731 + float(i) * 3.7;
			  float a = (float(i) + (ppH(s) - 0.5) * 0.5) / float(N) * 6.2831853;
			  float r = 0.8 + 0.2 * ppH(s + 1.3);
			  return vec2(cos(a) * aSize.x, sin(a) * aSize.y) * r;
			}
			// contorno de cima um pouco para dentro em alguns pontos (borda lascada)
			vec2 topCorner(int k) {
			  int i = k - (k / N) * N;
			  return corner(k) * (0.88 + 0.12 * ppH(aRot.w * 0.37 + float(i) * 1.9));
			}
			mat3 rotY(float a) { float c = cos(a), s = sin(a); return mat3(c, 0.0, -s, 0.0, 1.0, 0.0, s, 0.0, c); }
			mat3 rotX(float a) { float c = cos(a), s = sin(a); return mat3(1.0, 0.0, 0.0, 0.0, c, s, 0.0, -s, c); }
			mat3 rotZ(float a) { float c = cos(a), s = sin(a); return mat3(c, s, 0.0, -s, c, 0.0, 0.0, 0.0, 1.0); }
			void main() {
			  int t = gl_VertexID / 3, c = gl_VertexID - t * 3;
			  float hh = aSize.z * 0.5;
			  vec3 p, n;
			  if (t < N) {
			    // cima: leque do meio
			    vec2 q = c == 0 ? vec2(0.0) : topCorner(c == 1 ? t : t + 1);
			    p = vec3(q.x, hh, q.y);
			    n = vec3(0.0, 1.0, 0.0);
			    vFace = 0;
			  } else if (t < 2 * N) {
			    int i = t - N;
			    vec2 q = c == 0 ? vec2(0.0) : corner(c == 1 ? i + 1 : i);
			    p = vec3(q.x, -hh, q.y);
			    n = vec3(0.0, -1.0, 0.0);
			    vFace = 1;
			  } else {
			    // lados: a quebra (dois triangulos por aresta), de baixo ate o contorno de cima
			    int e = (t - 2 * N) / 2, h = (t - 2 * N) - ((t - 2 * N) / 2) * 2;
			    vec2 a = corner(e), b = corner(e + 1), at = topCorner(e), bt = topCorner(e + 1);
			    vec3 A0 = vec3(a.x, -hh, a.y), B0 = vec3(b.x, -hh, b.y);
			    vec3 B1 = vec3(bt.x, hh, bt.y), A1 = vec3(at.x, hh, at.y);
			    if (h == 0) p = c == 0 ? A0 : c == 1 ? B0 : B1;
			    else p = c == 0 ? A0 : c == 1 ? B1 : A1;
			    // normal da face (para fora): inclinada pelo contorno de cima mais para dentro
			    n = normalize(cross(B0 - A0, A1 - A0));
			    vec2 mid = (a + b) * 0.5;
			    if (dot(n.xz, mid) < 0.0) n = -n;
			    vFace = 2;
			  }
			  mat3 R = rotY(aRot.x) * rotX(aRot.y) * rotZ(aRot.z);
			  vec3 w = aPos.xyz + R * p;
			  vPos = w;
			  vNormal = R * n;
			  vAlpha = aPos.w;
			  vSeed = aRot.w;
			  vWater = aSize.w;
			  vTop = p.y / max(hh, 1.0e-4);
			  gl_Position = uViewProj * vec4(w, 1.0);
			}
			""".formatted(IceShards.SIDES);

	static final String FRAG = """
			#version 330
			in vec3 vPos;
			in vec3 vNormal;
			in float vAlpha;
			in float vSeed;
			in float vWater;
			in float vTop;
			flat in int vFace;
			out vec4 fragColor;
			uniform sampler2D uScene;
			uniform sampler2D uDepth;
			uniform mat4 uInvViewProj;
			uniform vec3 uEye;
			uniform vec4 uScreen;
			uniform vec3 uSunDir;
			uniform float uLight;
			float ppH(float n) { return fract(sin(n) * 43758.5453); }
			void main() {
			  vec3 n = normalize(vNormal);
			  vec3 toEye = uEye - vPos;
			  float dist = length(toEye);
			  vec3 v = toEye / max(dist, 1.0e-4);
			  if (dot(n, v) < 0.0) discard; // face de tras (o prisma e convexo)
			  vec2 uv = (gl_FragCoord.xy - uScreen.xy) / uScreen.zw;
			  float d = texture(uDepth, uv).r;
			  float sceneDist = 1.0e6;
			  if (d < 1.0) {
			    vec4 sp = uInvViewProj * vec4(uv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);
			    sceneDist = distance(sp.xyz / sp.w, uEye);
			  }
			  float under = vWater - vPos.y; // > 0: debaixo d'agua
			  float vis = 1.0;
			  float behind = dist - sceneDist;
			  if (behind > 0.03) {
			    // atras da superficie da agua: aparece fraco logo abaixo dela; atras de outra coisa, nao
			    if (under <= 0.0) discard;
			    vis = exp(-behind * 4.0) * 0.55;
			    if (vis < 0.02) discard;
			  }
			  float h = ppH(vSeed * 0.917);
			  bool snow = h < 0.5;
			  vec3 base;
			  float opaque;
			  if (vFace == 0) {
			    base = snow ? vec3(0.90, 0.93, 0.97) : vec3(0.52, 0.62, 0.68);
			    opaque = snow ? 0.95 : 0.6;
			  } else if (vFace == 1) {
			    base = vec3(0.32, 0.42, 0.47);
			    opaque = 0.55;
			  } else {
			    // quebra fresca: branca-azulada, mais clara perto do topo
			    base = mix(vec3(0.55, 0.70, 0.78), vec3(0.85, 0.92, 0.96), clamp(vTop * 0.5 + 0.5, 0.0, 1.0));
			    opaque = 0.75;
			  }
			  vec3 sun = normalize(uSunDir);
			  float ndl = max(dot(n, sun), 0.0);
			  vec3 lit = base * uLight * (0.55 + 0.55 * ndl);
			  vec3 bg = texture(uScene, clamp(uv + n.xz * 0.008 / max(dist * 0.1, 1.0), vec2(0.001), vec2(0.999))).rgb;
			  float fres = pow(1.0 - max(dot(n, v), 0.0), 3.0);
			  vec3 col = mix(bg * vec3(0.85, 0.95, 1.0), lit, opaque) + vec3(0.2) * uLight * fres;
			  vec3 hv = normalize(sun + v);
			  col += vec3(1.0) * pow(max(dot(n, hv), 0.0), 64.0) * 0.5 * uLight * step(0.0, sun.y);
			  if (under > 0.0) {
			    // debaixo d'agua: tinge de agua e escurece com a fundura (andares * cena)
			    float k = exp(-under * 2.2);
			    col = mix(vec3(0.05, 0.11, 0.12) * uLight, col * vec3(0.7, 0.9, 0.95), k);
			    vis *= 0.35 + 0.65 * k;
			  }
			  float a = vAlpha * vis * clamp(1.0 - dist / 80.0, 0.0, 1.0);
			  if (a < 0.003) discard;
			  fragColor = vec4(col, a);
			}
			""";

	private static int program;
	private static int vao, vbo;
	private static int capacity;
	private static int tex, texW, texH;
	private static int locViewProj, locEye, locScene, locDepth, locInv, locScreen,
			locSun, locLight;
	private static volatile boolean broken;
	private static FloatBuffer data;

	// Reflexao na cadeia do draw (Iris ou nao).
	private static Field frameField, irisDrawnF, targetsF, depthF;
	private static Field vpF, invF, plainF, drawFbo, viewportF, sceneF;
	private static Field eyeXF, eyeYF, eyeZF;
	private static final org.joml.Matrix4f viewProj = new org.joml.Matrix4f();
	private static final org.joml.Matrix4f inv = new org.joml.Matrix4f();

	private IceShards() {
	}

	// --- Emissao ---------------------------------------------------------------

	/** Solta pedacos do buraco na celula [cellX,cellY] (andar [level]): 'mask' diz em quais
	 *  blocos de 8x8 (bit = y*8+x) havia gelo; 'lineZ' e' a linha d'agua; 'srcX/Y' o ponto
	 *  do impacto, que guia a direcao; 'force' a forca do estouro; 'strength' (0..1) a
	 *  espessura das pecas. */
	static void burst(IsoCell cell, int cellX, int cellY, int level, long mask, float lineZ,
			float srcX, float srcY, float force, float strength) {
		if (mask == 0L) return;
		float density = Tune.get(61); // fracao das pecas que nascem
		float sizeMul = Tune.get(62); // escala do sorteio de tamanhos
		float q = Math.max(0.1f, Math.min(strength, 1f));
		// For strength 1 the thickness is 0.25 / 2.449, about 0.102 storeys, times the tune
		// factor. strength is clamped to 0.1..1 first.
		float targetThick = (0.05f + 0.20f * q) / STOREY * Tune.get(65);
		boolean[] taken = new boolean[64];
		// Varredura com salto 37 (impar: passa pelos 64 blocos) a partir de um inicio sorteado.
		int start = rnd.nextInt(64);
		for (int t = 0; t < 64; t++) {
			// Written as !(density > 0f) so that a zero, negative or NaN density emits nothing.
			if (!(density > 0f)) break;
			// 37 is odd and so coprime with 64, so idx takes every value in 0..63 exactly once.
			// The random start only changes which block is tried first, which decides who claims
			// shared blocks.
			int idx = (t * 37 + start) & 63;
			if ((mask >>> idx & 1L) == 0L) continue;
			if (taken[idx]) continue;
			int gx = idx % 8, gy = idx / 8;
			// Tamanho em blocos (1..4): sorteio por faixas, os grandes mais raros.
			float roll = rnd.nextFloat();
			// The bands give size 1 at 20%, size 2 at 40%, size 3 at 30% and size 4 at 10%.
			// sizeMul then scales the size and the result is clamped back to 1..4.
			int baseSize = roll < 0.20f ? 1 : roll < 0.60f ? 2 : roll < 0.90f ? 3 : 4;
			int size = Math.max(1, Math.min(4, Math.round(baseSize * sizeMul)));
			// Encolhe ate caber em blocos com gelo ainda livres.
			while (size > 1 && !fits(mask, taken, gx, gy, size)) size--;
			// Blocks are marked as taken even when the density roll below drops the piece. A
			// skipped piece therefore still leaves a hole that no neighbour fills.
			for (int dy = 0; dy < size; dy++)
				for (int dx = 0; dx < size; dx++) taken[(gy + dy) * 8 + gx + dx] = true;
			// Densidade abaixo de 1 sorteia quais blocos viram pedaco.
			if (density < 1f && rnd.nextFloat() > density) continue;
			// This is the centre of the size x size group, in cells. For gx = 3 and size = 2, the
			// x offset is (3 + 1) / 8 = 0.5 cell.
			float x0 = cellX + (gx + 0.5f * size) / 8f;
			float y0 = cellY + (gy + 0.5f * size) / 8f;
			// One block is 1/8 cell, so half of size blocks is size/16. For size 4 that gives a
			// half extent of 0.25 cell.
			float blockHalf = size / 16f; // meia medida do bloco em celulas
			// Cada peca com tamanho proprio (+-15% em volta de 1).
			float shrink = blockHalf * (0.85f + rnd.nextFloat() * 0.30f);
			float hx = shrink * (0.85f + rnd.nextFloat() * 0.30f);
			float hy = shrink * (0.85f + rnd.nextFloat() * 0.30f);
			piece(x0, y0, level, lineZ, hx, hy, targetThick, srcX, srcY, force, false);
			// Lascas pequenas em volta da peca, cada vez menos provaveis.
			float nFine = 0.35f * density;
			// Each try has chance nFine, and nFine drops by 0.5 after every try. At density 1
			// there is one try at 35%, so a piece gets at most one chip.
			while (nFine > 0f) {
				if (rnd.nextFloat() >= nFine) break;
				float sx = 0.015f + rnd.nextFloat() * 0.03f;
				piece(x0 + (rnd.nextFloat() - 0.5f) * shrink, y0 + (rnd.nextFloat() - 0.5f) * shrink,
						level, lineZ, sx, sx * (0.6f + rnd.nextFloat() * 0.6f),
						Math.min(targetThick, sx * 1.5f / STOREY + 0.01f), srcX, srcY,
						force * 1.3f, true);
				nFine -= 0.5f;
			}
		}
		Particles.iceBurst(cellX + 0.5f, cellY + 0.5f, lineZ, Math.min(2.4f, force));
		SyleVex.once("pedacos de gelo");
	}

	/** Os 'size'x'size' blocos a partir de (gx,gy) cabem na grade, tem gelo e estao livres? */
	private static boolean fits(long mask, boolean[] taken, int gx, int gy, int size) {
		if (gx + size > 8 || gy + size > 8) return false;
		for (int dy = 0; dy < size; dy++)
			for (int dx = 0; dx < size; dx++) {
				int idx = (gy + dy) * 8 + gx + dx;
				if (taken[idx] || (mask >>> idx & 1L) == 0L) return false;
			}
		return true;
	}

	private static void piece(float px, float py, int level, float lineZ, float hx, float hy,
			float targetThick, float srcX, float srcY, float force, boolean fine) {
		// Once MAX pieces are alive, new pieces are dropped without any notice.
		if (count >= MAX) return;
		int i = count++;
		float dx = px - srcX, dy = py - srcY, d = (float) Math.hypot(dx, dy);
		// Without this guard, dx/d below would divide by almost zero.
		if (d < 0.01f) {
			// Nasceu no ponto do impacto: direcao sorteada.
			double ang = rnd.nextDouble() * Math.PI * 2;
			dx = (float) Math.cos(ang);
			dy = (float) Math.sin(ang);
			d = 1f;
		}
		float f = Math.max(0.3f, Math.min(force, 2.5f));
		float speedMul = Tune.get(63); // escala das velocidades
		// Pecas (nao lascas) perto do impacto saem para baixo e giram mais.
		boolean backlash = !fine && d < 0.35f * f + 0.2f;
		// Outward speed falls off with distance. For f = 1, d = 1 and a roll of 0.5, the speed is
		// 0.325 / 1.6, about 0.2 cell/s times speedMul.
		float out = f * (0.10f + rnd.nextFloat() * 0.45f) / (1f + d * 0.6f) * speedMul;
		x[i] = px;
		y[i] = py;
		floor[i] = level;
		// The piece starts with its centre half a thickness below the water line, so its top sits
		// at the line.
		z[i] = lineZ - targetThick * 0.5f;
		vx[i] = dx / d * out;
		vy[i] = dy / d * out;
		vz[i] = backlash ? -(0.1f + rnd.nextFloat() * 0.3f) * f
				: Math.min(fine ? 1.8f : 1.1f, f * (0.15f + rnd.nextFloat() * 0.7f) * (fine ? 1.4f : 1f)) * speedMul;
		yaw[i] = rnd.nextFloat() * 6.2831855f;
		tiltA[i] = 0f; tiltB[i] = 0f;
		float spin = (backlash ? 3.5f : 2f) * f;
		spinA[i] = (rnd.nextFloat() - 0.5f) * spin;
		spinB[i] = (rnd.nextFloat() - 0.5f) * spin;
		spinY[i] = (rnd.nextFloat() - 0.5f) * 1.2f;
		restA[i] = (rnd.nextFloat() - 0.5f) * 0.35f; // ~ +/- 10 graus de repouso
		restB[i] = (rnd.nextFloat() - 0.5f) * 0.35f;
		halfX[i] = hx;
		halfY[i] = hy;
		thick[i] = targetThick;
		waterLine[i] = lineZ;
		age[i] = 0;
		seed[i] = rnd.nextFloat() * 1000f;
		// Altura da agua no ponto de nascimento.
		relief[i] = Relief.waterRaw(px, py, WaterMap.kindAt(px, py) == 2f);
		wet[i] = false;
	}

	static float smooth(float a, float b, float t) {
		float u = Math.max(0f, Math.min(1f, (t - a) / (b - a)));
		return u * u * (3f - 2f * u);
	}

	// --- Simulacao ---------------------------------------------------------------

	static void tick(IsoCell cell) {
		long now = System.nanoTime();
		// The first tick gets dt 0, and long pauses are clamped to 0.1 s so pieces cannot jump
		// through ice.
		float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) * 1.0e-9f);
		lastNanos = now;
		if (count == 0) {
			// The snapshot is emptied so the renderer stops drawing pieces that no longer exist.
			if (published.length != 0) published = new float[0];
			return;
		}
		int splashes = 0; // teto de marolas por tick
		float lifetime = Math.max(1f, Tune.get(60));
		float sink = Tune.get(64); // quanto afunda ao fim da vida
		float calmAt = lifetime * 0.25f;   // comeca a afundar
		// For lifetime 8: sinking starts at 2, shrinking at 2.5, fading at 6.5 and removal at 8.
		// The minimum lifetime is 1, which puts the fade start at 0.7.
		float meltAt = lifetime * 0.3125f, fadeAt = lifetime - Math.min(1.5f, lifetime * 0.3f); // encolhe / some
		int ai = 0;
		while (ai < count) {
			age[ai] += dt;
			// remove() moves the last piece into slot ai, so ai must not advance here or that
			// piece would skip this tick.
			if (age[ai] >= lifetime) { remove(ai); continue; }

			float sinkK = smooth(calmAt, lifetime, age[ai]) * 0.45f * sink; // andares
			float evapK = smooth(meltAt, lifetime, age[ai]);
			float waterTop = waterLine[ai] - thick[ai] * 0.40f - sinkK;
			boolean stuck = cell != null && iceAt(cell, x[ai], y[ai], floor[ai]);
			// Sobre gelo descansa em cima dele; na agua, flutua em waterTop.
			float rest = stuck ? waterLine[ai] + thick[ai] * 0.5f : waterTop;
			// In water, a piece that has never touched the water and is still rising stays
			// airborne even below the line. This lets freshly launched pieces climb out.
			boolean airborne = stuck ? z[ai] > rest + 0.002f
					: z[ai] > waterLine[ai] + thick[ai] * 0.5f || (!wet[ai] && vz[ai] > 0f);
			if (airborne) {
				vz[ai] -= GRAVITY * dt;
			}else if (stuck) {
				// Hard landings bounce back at a quarter of their speed, and slow ones stop dead.
				if (vz[ai] < -0.3f) vz[ai] *= -0.25f; // quique fraco
				else vz[ai] = 0f;
				z[ai] = Math.max(z[ai], rest);
				vx[ai] *= 1f - 2.5f * dt;
				vy[ai] *= 1f - 2.5f * dt;
				// This is a damped spring that pulls the tilt back to flat while resting on ice.
				spinA[ai] += (-tiltA[ai] * 14f - spinA[ai] * 5f) * dt;
				spinB[ai] += (-tiltB[ai] * 14f - spinB[ai] * 5f) * dt;
			}else{
				// Only the first hard entry makes a ripple, and the splashes counter allows at
				// most 8 per tick.
				if (!wet[ai] && vz[ai] < -0.4f) { // primeiro toque na agua: uma marola
					wet[ai] = true;
					if (splashes++ < 8) Ripples.impulse(x[ai], y[ai], Math.min(0.12f,
							0.02f + halfX[ai] * halfY[ai] * 2f));
				}
				wet[ai] = true;
				// Mola amortecida ate a linha de flutuacao.
				vz[ai] += ((waterTop - z[ai]) * 14f - vz[ai] * 4.5f) * dt;
				vx[ai] *= 1f - 1.6f * dt;
				vy[ai] *= 1f - 1.6f * dt;
				spinY[ai] *= 1f - 1.2f * dt;
				// The resting tilt grows up to 5x as the piece melts, so it lists more before
				// vanishing.
				float a0 = restA[ai] * (1f + 4f * evapK), b0 = restB[ai] * (1f + 4f * evapK);
				spinA[ai] += ((a0 - tiltA[ai]) * 9f - spinA[ai] * 3f) * dt;
				spinB[ai] += ((b0 - tiltB[ai]) * 9f - spinB[ai] * 3f) * dt;
			}
			// Fora do gelo e baixo demais: bater no gelo vizinho devolve o pedaco.
			float nx = x[ai] + vx[ai] * dt, ny = y[ai] + vy[ai] * dt;
			// The next position is tested before moving. A piece low enough to hit ice reverses at
			// 30% speed and stays where it was this tick.
			if (!stuck && cell != null && z[ai] < waterLine[ai] + thick[ai] && iceAt(cell, nx, ny, floor[ai])) {
				vx[ai] *= -0.3f;
				vy[ai] *= -0.3f;
			} else {
				x[ai] = nx;
				y[ai] = ny;
			}
			z[ai] += vz[ai] * dt;
			tiltA[ai] += spinA[ai] * dt;
			tiltB[ai] += spinB[ai] * dt;
			yaw[ai] += spinY[ai] * dt;
			ai++;
		}

		// Publica o instantaneo: altura e linha d'agua somam a altura da agua local.
		float[] out = new float[count * FLOATS];
		for (int i = 0; i < count; i++) {
			int k = i * FLOATS;
			// At the end of its life a piece shrinks to 15% of its size. Halfway through the
			// shrink window, smooth gives 0.5 and the scale is 0.575.
			float scale = 1f - 0.85f * smooth(meltAt, lifetime, age[i]); // encolhe ate 15% ao sumir
			out[k] = x[i];
			out[k + 1] = y[i];
			out[k + 2] = z[i] + relief[i];
			out[k + 3] = 1f - smooth(fadeAt, lifetime, age[i]);
			out[k + 4] = yaw[i];
			out[k + 5] = tiltA[i];
			out[k + 6] = tiltB[i];
			out[k + 7] = seed[i];
			out[k + 8] = halfX[i] * scale;
			out[k + 9] = halfY[i] * scale;
			out[k + 10] = thick[i] * scale;
			out[k + 11] = waterLine[i] + relief[i];
		}
		// A new array is published each tick and never mutated afterwards, so the render thread
		// can read it without locking.
		published = out;
	}

	/** Ha gelo na celula sob (px,py) no andar [level]? */
	private static boolean iceAt(IsoCell cell, float px, float py, int level) {
		// A plain (int) cast would send -0.5 to cell 0 instead of -1.
		int ix = (int) Math.floor(px), iy = (int) Math.floor(py); // floor: certo tambem para negativos
		return IceBreaks.cellIce(px, py, Ice.of(cell.getGridSquare(ix, iy, level))) > 0f;
	}

	private static void remove(int i) {
		int last = --count;
		x[i] = x[last];
		y[i] = y[last];
		z[i] = z[last];
		vx[i] = vx[last];
		vy[i] = vy[last];
		vz[i] = vz[last];
		yaw[i] = yaw[last];
		tiltA[i] = tiltA[last];
		tiltB[i] = tiltB[last];
		spinY[i] = spinY[last];
		spinA[i] = spinA[last];
		spinB[i] = spinB[last];
		halfX[i] = halfX[last];
		halfY[i] = halfY[last];
		thick[i] = thick[last];
		waterLine[i] = waterLine[last];
		age[i] = age[last];
		seed[i] = seed[last];
		restA[i] = restA[last];
		restB[i] = restB[last];
		relief[i] = relief[last];
		wet[i] = wet[last];
		floor[i] = floor[last];
	}

	// --- Render -------------------------------------------------------------------

	public static void afterFrame() {
		if (broken) return;
		// The volatile field is read once, so the whole draw uses one consistent snapshot.
		float[] snap = published;
		if (snap.length == 0) return;
		try {
			draw(snap);
		} catch (Throwable t) {
			broken = true;
			SyleVex.log("pedacos de gelo desligados: " + t);
		}
	}

	static void reflect() throws Exception {
		Class<?> wr = Class.forName("viewpoint.render.WorldRenderer");
		frameField = IrisWater.field(wr, "frame");
		irisDrawnF = IrisWater.field(wr, "irisDrawn");
		targetsF = IrisWater.field(wr, "targets");
		depthF = IrisWater.field(Class.forName("viewpoint.render.Targets"), "depth");
		Class<?> fc = Class.forName("viewpoint.render.FrameContext");
		vpF = IrisWater.field(fc, "viewProjection");
		invF = IrisWater.field(fc, "invViewProjection");
		try {
			plainF = IrisWater.field(fc, "plainViewProjection");
		} catch (Exception e) {
			// plainViewProjection is optional. When it is absent, viewProjection is used instead.
			plainF = null; // campo ausente: usa viewProjection
		}
		drawFbo = IrisWater.field(fc, "outputDrawFbo");
		viewportF = IrisWater.field(fc, "viewport");
		sceneF = IrisWater.field(fc, "scene");
		eyeXF = IrisWater.field(fc, "eyeX");
		eyeYF = IrisWater.field(fc, "eyeY");
		eyeZF = IrisWater.field(fc, "eyeZ");
	}

	static void draw(float[] snap) throws Exception {
		if (frameField == null) reflect();
		Object frame = frameField.get(null);
		if (frame == null) return;
		int targetFbo = drawFbo.getInt(frame);
		int[] vp = (int[]) viewportF.get(frame);
		int w = vp[2], h = vp[3];
		if (w <= 0 || h <= 0) return;
		float[] eye = { eyeXF.getFloat(frame), eyeYF.getFloat(frame), eyeZF.getFloat(frame) };
		int depthTex;
		if (irisDrawnF.getBoolean(null)) {
			int[] dt = new int[1];
			if (!IrisWater.irisMatrices(frame, viewProj, inv, dt)) return;
			depthTex = dt[0];
		} else {
			Object targets = targetsF.get(null);
			if (targets == null) return;
			depthTex = depthF.getInt(targets);
			Matrix4f vpUse = (Matrix4f) (plainF != null ? plainF.get(frame) : vpF.get(frame));
			viewProj.set(vpUse);
			inv.set((Matrix4f) invF.get(frame));
		}
		if (depthTex == 0) return;
		if (program == 0 && !build()) return;
		double[] camSnap = Ripples.camera();
		if (camSnap == null) return;
		// The cap keeps the copy inside the data buffer, which holds MAX instances.
		int n = Math.min(MAX, snap.length / FLOATS);
		// Posicoes relativas a camera, com a altura convertida de andares para a cena.
		float base = Relief.base();
		final float EXT = STOREY; // andares -> unidades da cena
		float[] px = new float[n], py = new float[n], pz = new float[n];
		Integer[] ord = new Integer[n];
		float[] dist = new float[n];
		for (int i = 0; i < n; i++) {
			int k = i * FLOATS;
			// Positions become relative to the camera. World x and y go to scene x and z, with
			// signs flipped, and height in storeys goes to scene y. The eye is compared in this
			// same frame.
			px[i] = (float) (camSnap[0] - snap[k]);
			pz[i] = (float) ((snap[k + 2] - base - camSnap[2]) * EXT);
			py[i] = (float) (camSnap[1] - snap[k + 1]);
			float ex = px[i] - eye[0], ey = pz[i] - eye[1], ez = py[i] - eye[2];
			// Squared distance is enough, because it is only used for sorting.
			dist[i] = ex * ex + ey * ey + ez * ez;
			ord[i] = i;
		}
		// De tras para frente, para a mistura alfa.
		Arrays.sort(ord, (a, b) -> Float.compare(dist[b], dist[a]));
		// The buffer is allocated once, at full size, and reused every frame.
		if (data == null) data = MemoryUtil.memAllocFloat(MAX * FLOATS);
		data.clear();
		for (int i : ord) {
			int k = i * FLOATS;
			data.put(px[i]).put(pz[i]).put(py[i]).put(snap[k + 3]);
			data.put(snap[k + 4]).put(snap[k + 5]).put(snap[k + 6]).put(snap[k + 7]);
			data.put(snap[k + 8]).put(snap[k + 9]).put(snap[k + 10] * EXT)
					.put((float) ((snap[k + 11] - base - camSnap[2]) * EXT));
		}
		data.flip();

		SceneData scene = (SceneData) sceneF.get(frame);
		// --- Guarda de estado: leitura + try/finally ---
		int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		int prevActiveTex = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		int prevVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int prevVbo = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		int[] prevVp = new int[4];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, prevVp);
		boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
		boolean cullWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean scissorWas = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		boolean stencilWas = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		boolean depthMaskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		int blendSrcWas = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
		int blendDstWas = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
		int blendAsWas = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
		int blendAdWas = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
		int blendOpRgbWas = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
		int blendOpAWas = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
		GL13.glActiveTexture(GL13.GL_TEXTURE1);
		int prevTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		try {
			// Pending errors are cleared so the check after the draw reports only errors from this
			// pass.
			GL11.glGetError(); // limpa erros pendentes
		// Copia a cena para a textura lida pelo shader.
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, targetFbo);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
		// The copy texture is reallocated only when the viewport size changes.
		if (texW != w || texH != h) {
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0,
					GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
			texW = w;
			texH = h;
		}
		// The scene is copied into tex before the same framebuffer is bound for drawing. The
		// shader samples this copy, never the target it is writing to.
		GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, vp[0], vp[1], w, h);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);

		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, targetFbo);
		GL11.glViewport(vp[0], vp[1], w, h);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		// Culling stays off because the shader discards back faces itself.
		GL11.glDisable(GL11.GL_CULL_FACE); // as faces de tras sao descartadas no shader
		GL11.glDisable(GL11.GL_SCISSOR_TEST);
		GL11.glDisable(GL11.GL_STENCIL_TEST);
		// The pieces are translucent and read depth from a texture, so they neither test nor write
		// depth.
		GL11.glDepthMask(false);
		GL11.glEnable(GL11.GL_BLEND);
		GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
		// Colour is blended normally, while the alpha already in the target is left untouched.
		GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
				GL11.GL_ZERO, GL11.GL_ONE); // mantem o alfa de destino

		GL20.glUseProgram(program);
		FloatBuffer matBuf = MemoryUtil.memAllocFloat(16);
		try {
			GL20.glUniformMatrix4fv(locViewProj, false, viewProj.get(matBuf));
			matBuf.clear();
			GL20.glUniformMatrix4fv(locInv, false, inv.get(matBuf));
		} finally {
			MemoryUtil.memFree(matBuf);
		}
		GL20.glUniform3f(locEye, eye[0], eye[1], eye[2]);
		GL20.glUniform1i(locScene, 0);
		GL20.glUniform1i(locDepth, 1);
		GL20.glUniform4f(locScreen, vp[0], vp[1], w, h);
		if (scene != null) {
			GL20.glUniform3f(locSun, scene.sunX, scene.sunY, scene.sunZ);
			float ambient = (scene.fogR + scene.fogG + scene.fogB) / 3f; // media da cor da neblina como luz ambiente
			GL20.glUniform1f(locLight, Math.max(0.12f, Math.min(1f, ambient * 1.6f)));
		} else {
			GL20.glUniform3f(locSun, 0.3f, 0.8f, 0.5f);
			GL20.glUniform1f(locLight, 0.8f);
		}

		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		// The buffer is sized once to MAX instances, and each later frame only uploads data.
		if (capacity < MAX) {
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) MAX * FLOATS * 4, GL15.GL_STREAM_DRAW);
			capacity = MAX;
		}
		GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);
		// There is no vertex buffer for the shape: each instance draws VERTS vertices, and the
		// shader builds them from gl_VertexID.
		GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, VERTS, n);
		int err = GL11.glGetError();
		if (err != 0) throw new IllegalStateException("GL erro " + err);
			SyleVex.once("pedacos de gelo desenhados");
		} finally {
			// This restores every binding and setting read above, even when the draw throws.
			GL30.glBindVertexArray(prevVao);
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, prevVbo);
			GL20.glUseProgram(prevProgram);
			GL13.glActiveTexture(GL13.GL_TEXTURE1);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex1);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex0);
			GL13.glActiveTexture(prevActiveTex);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
			GL11.glViewport(prevVp[0], prevVp[1], prevVp[2], prevVp[3]);
			GL20.glBlendEquationSeparate(blendOpRgbWas, blendOpAWas);
			GL14.glBlendFuncSeparate(blendSrcWas, blendDstWas, blendAsWas, blendAdWas);
			if (blendWas) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
			if (depthTestWas) GL11.glEnable(GL11.GL_DEPTH_TEST);
			if (cullWas) GL11.glEnable(GL11.GL_CULL_FACE);
			if (scissorWas) GL11.glEnable(GL11.GL_SCISSOR_TEST);
			if (stencilWas) GL11.glEnable(GL11.GL_STENCIL_TEST);
			GL11.glDepthMask(depthMaskWas);
		}
	}

	static boolean build() {
		int vs = Lens.shader(GL20.GL_VERTEX_SHADER, VERT);
		int fs = Lens.shader(GL20.GL_FRAGMENT_SHADER, FRAG);
		// A failed build sets broken, so it is never retried.
		if (vs == 0 || fs == 0) {
			broken = true;
			return false;
		}
		int prog = GL20.glCreateProgram();
		GL20.glAttachShader(prog, vs);
		GL20.glAttachShader(prog, fs);
		GL20.glLinkProgram(prog);
		// The shaders can be deleted once linked, because the program keeps its own copy.
		GL20.glDeleteShader(vs);
		GL20.glDeleteShader(fs);
		if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == 0) {
			SyleVex.log("pedacos de gelo: " + GL20.glGetProgramInfoLog(prog));
			GL20.glDeleteProgram(prog);
			broken = true;
			return false;
		}
		locViewProj = GL20.glGetUniformLocation(prog, "uViewProj");
		locEye = GL20.glGetUniformLocation(prog, "uEye");
		locScene = GL20.glGetUniformLocation(prog, "uScene");
		locDepth = GL20.glGetUniformLocation(prog, "uDepth");
		locInv = GL20.glGetUniformLocation(prog, "uInvViewProj");
		locScreen = GL20.glGetUniformLocation(prog, "uScreen");
		locSun = GL20.glGetUniformLocation(prog, "uSunDir");
		locLight = GL20.glGetUniformLocation(prog, "uLight");

		int priorVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
		int priorBuf = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
		vao = GL30.glGenVertexArrays();
		vbo = GL15.glGenBuffers();
		GL30.glBindVertexArray(vao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		int stride = FLOATS * 4;
		for (int a = 0; a < 3; a++) {
			GL20.glEnableVertexAttribArray(a);
			// The three vec4 attributes sit at byte offsets 0, 16 and 32 of each 48-byte instance.
			// Divisor 1 advances them once per instance.
			GL20.glVertexAttribPointer(a, 4, GL11.GL_FLOAT, false, stride, a * 16L);
			GL33.glVertexAttribDivisor(a, 1);
		}
		// The previous VAO and buffer are restored so that building inside a frame leaves no stray
		// bindings.
		GL30.glBindVertexArray(priorVao);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, priorBuf);

		int priorTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		tex = GL11.glGenTextures();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
		GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, priorTex);

		program = prog;
		return true;
	}
}

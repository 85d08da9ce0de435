package sylevex;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Random;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

import viewpoint.render.SceneData;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.weather.ClimateManager;

/**
 * Insetos dos lagos: libélulas, mosquitinhos e vaga-lumes.
 *
 * Uma simulação na CPU ({@link #tick}) publica uma foto dos bichos, e {@link #afterFrame} a desenha depois do quadro.
 * As condições (estação, temperatura, chuva, luz e hora) dizem quantos de cada um devem existir perto do jogador.
 *
 * Cada libélula tem estados de comportamento (pairando, voando, mergulhando, indo embora), direção de voo e uma
 * silhueta desenhada no shader, que usa a profundidade da cena para ficar atrás do relevo e das plantas.
 *
 * O dado por instância fica compacto: `xyz` em coordenada da cena, meio tamanho, direção de voo, brilho, tipo e
 * semente. Mosquitinhos vivem em enxames que passeiam devagar sobre a água e somem com o tempo ou longe demais.
 * Vaga-lumes vivem ao longo das margens, acendendo e apagando.
 */
public final class Insects {
    private Insects() {
    }

    static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // ==========================================================================================================
    // I. o ecossistema: a lagoa, o tempo e o relevo mandam.
    // ==========================================================================================================

    // ---- espécies -------------------------------------------------------------------------------------------
    static final int DRAGONFLY = 0;
    static final int GNAT = 1;
    static final int FIREFLY = 2;
 
    static final int MAX = 360; // teto de instâncias vivas
    static final int SWARMS = 8; // enxames de mosquito ao mesmo tempo
    static final float STOREY = 2.4494896f; // escala vertical de um andar na cena
    static final float RANGE = 22f; // raio de nascimento em volta do jogador
 
    // dado publicado por instância, 10 floats pra cada: [x y z] [vx vy vz] [tipo direção brilho semente]
    static final int DATA = 10;
 
    // ---- a simulação da CPU ---------------------------------------------------------------------------------
    // tudo em coordenada do mundo; rel guarda o relevo sob o bicho
    private static final float[] x = new float[MAX], y = new float[MAX], z = new float[MAX];
    private static final float[] vx = new float[MAX], vy = new float[MAX], vz = new float[MAX];
    private static final float[] homeX = new float[MAX], homeY = new float[MAX]; // ponto de origem (mosquito: geração do enxame)
    private static final float[] line = new float[MAX]; // linha da superfície sob o bicho
    private static final float[] height = new float[MAX]; // altura de voo acima da linha
    private static final float[] tx = new float[MAX], ty = new float[MAX], tz = new float[MAX]; // alvo da libélula
    private static final float[] timer = new float[MAX]; // tempo do comportamento atual
    private static final float[] seed = new float[MAX]; // 0..1 -- varia forma, piscada, fase
    private static final float[] rel = new float[MAX]; // relevo onde ela está (cacheado)
    private static final float[] heading = new float[MAX]; // pra onde aponta
    private static final float[] glow = new float[MAX]; // brilho do vaga-lume
    private static final float[] relAge = new float[MAX]; // temporizador pra reler rel
    private static final float[] fade = new float[MAX]; // aparecendo / sumindo
    private static final int[] type = new int[MAX];
    private static final int[] state = new int[MAX]; // comportamento / enxame de origem
    private static int count;
 
    // enxames de mosquito: [x y altura relevo idade vida vivo geração]
    private static final float[][] swarm = new float[SWARMS][8];
    private static float swarmGen;
 
    private static final Random rnd = new Random();
    private static long lastNanos;
    private static long lastCond, lastSpawn;
 
    // quantos de cada um as condições atuais pedem (recalculado de segundo em segundo)
    private static int wantDragon, wantFirefly, wantSwarms;
 
    // ---- a foto que o desenho lê; a velocidade deixa o desenho adiantar a posição até o momento do quadro
    static volatile float[] published = new float[0]; // xyz, vel xyz, tipo, direção, brilho, semente -- 10 por bicho
    static volatile long publishedAt;
 
    private static final float[] col = new float[3]; // cor de retorno de Lakes.column, reaproveitada

    // ==========================================================================================================
    // II. as condições: de quantos de cada um, agora. recalculado de segundo em segundo -- o spawn só olha o teto
    // ==========================================================================================================


    private static void conditions() {
        float temperature = 20f, rain = 0f, sun = 1f;
        try {
            ClimateManager cm = ClimateManager.getInstance();
            temperature = cm.getTemperature();
            rain = cm.getRainIntensity();
            sun = cm.getDayLightStrength();
        } catch (Throwable ignored) {
        }
        float hour = GameTime.getInstance().getTimeOfDay();
        float day = Flora.dayOfYear();
        float estacao = Flora.seasonTemperature();
        // The seasonal temperature from Flora wins over the climate value whenever it is a number.
        if (!Float.isNaN(estacao)) temperature = estacao;
 
        // libélula: começo do verão até meio do outono. vaga-lume: verão até o começo do outono
        float libelula = Flora.ramp(day, 110, 140) * (1 - Flora.ramp(day, 268, 298));
        float vaga = Flora.ramp(day, 145, 165) * (1 - Flora.ramp(day, 228, 248));
        // When ice is forming or the option is off, every count goes to 0. Existing creatures then
        // become excess and leave.
        if (Ice.forming() || !Flora.option("bugs")) libelula = vaga = 0;
 
        // seco reaches 0 at a rain intensity of 1/3.
        float seco = 1f - clamp01(rain * 3f);
        // pico dos enxames: fim de tarde e, mais fraco, a manhã; a noite é dos vaga-lumes
        float pico = Math.max(bump(hour, 16.5f, 19.5f, 21.5f), 0.6f * bump(hour, 5.5f, 7f, 9.5f));
        // Night rises from 20.5h to 21.8h, stays full until 1.5h and fades out by 4h. It is also
        // scaled down by daylight, and daylight of 1/3 or more cancels it.
        float noite = (hour >= 20.5f ? Flora.ramp(hour, 20.5f, 21.8f)
                : hour < 4f ? 1f - Flora.ramp(hour, 1.5f, 4f) : 0f)
                * (1f - clamp01(sun * 3f));
 
        // For example, at 18° with sun 0.5, dry weather and a full season, 10 · 0.5 · 0.5 gives
        // about 3 dragonflies.
        wantDragon = Math.round(
                10f * clamp01((temperature - 15f) / 6f) * clamp01((sun - 0.35f) / 0.3f) * seco * libelula);
        wantSwarms = Math.round(5f * clamp01((temperature - 9f) / 6f) * (0.3f + 0.7f * pico)
                * (1f - clamp01(rain * 4f)) * libelula);
        wantFirefly = Math.round(70f * clamp01((temperature - 14f) / 5f) * noite * vaga * (1f - clamp01(rain * 5f)));
        // registra no log, uma vez, quando as condições pedem algum bicho
        if (wantDragon + wantSwarms + wantFirefly > 0) SyleVex.once("bichos nos lagos");
    }


    /** triângulo: 1 no pico, 0 no começo e no fim. */
    static float bump(float v, float a, float b, float c) {
        // Returns 0 outside (a, c). It rises to 1 at b and falls back to 0 at c.
        if (v <= a || v >= c) return 0f;
        return v < b ? Flora.ramp(v, a, b) : 1f - Flora.ramp(v, b, c);
    }


    // ==========================================================================================================
    // III. a simulação: libélula: pousa, decola, caça. mosquitinho: orbita o centro do enxame.
    //      vaga-lume: deriva acendendo de vez em quando. todos somem sozinhos nas bordas
    // ==========================================================================================================
 
    private static boolean water(float px, float py) {
        float kind = WaterMap.kindAt(px, py);
        return kind == 1 || kind == 3;
    }


    private static boolean nearWater(float px, float py, float d) {
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4;
            // This samples 8 points on a circle of radius d, at 45° steps. Water in between those
            // points can be missed.
            if (water(px + (float) Math.cos(ang) * d, py + (float) Math.sin(ang) * d)) return true;
        }
        return false;
    }


    private static boolean nearLand(float px, float py, float d) {
        for (int a = 0; a < 8; a++) {
            double ang = a * Math.PI / 4;
            if (WaterMap.kindAt(px + (float) Math.cos(ang) * d, py + (float) Math.sin(ang) * d) == 0) return true;
        }
        return false;
    }
 
    
    private static float lineAt(IsoCell cell, float px, float py, float hintZ) {
        float[] c = Lakes.column(cell, px, py, hintZ, col);
        // The result is NaN when Lakes.column finds no column, and spawns skip those points.
        return c == null ? Float.NaN : c[0] - c[2];
    }
 
    static void tick(IsoCell cell, IsoPlayer player) {
        long now = System.nanoTime();
        // dt is 0 on the first call and capped at 0.1 s, so a long pause does not cause a big jump
        // in the simulation.
        float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) * 1e-9f);
        lastNanos = now;
        if (now - lastCond > 1000000000L) {
            lastCond = now;
            conditions();
        }
        float px = player.getX(), py = player.getY();
        // o andar do jogador
        float pz = (float) Math.floor(player.getZ() + 0.001f);
 
        // nascimentos e enxames a cada 250 ms
        if (now - lastSpawn > 250_000_000L) {
            lastSpawn = now;
            spawn(cell, px, py, pz);
        }

        float t = Tune.poolTime();
 
        // enxames: o centro passeia sozinho ao redor do ponto onde nasceu, e some qdo sai do alcance/tempo
        for (int e = 0; e < SWARMS; e++) {
            float[] sw = swarm[e];
            if (sw[6] <= 0) continue;
            sw[4] += dt;
            sw[0] += (float) Math.sin(t * 0.07 + e * 1.7) * 0.08f * dt;
            sw[1] += (float) Math.cos(t * 0.06 + e * 2.3) * 0.08f * dt;
            // A swarm is ended by age or distance. Its gnats notice on their next tick and fade
            // out.
            if (sw[4] > sw[5] || Math.abs(sw[0] - px) > RANGE + 6 || Math.abs(sw[1] - py) > RANGE + 6) sw[6] = 0;
        }
 
        // libs and vags count the creatures in array order. Once the count goes past what
        // conditions ask for, the later ones are told to leave. So the ones beyond the quota, not
        // random ones, are the ones that go. A dragonfly already leaving (state 3) is not counted.
        int libs = 0, vags = 0; // contagem: os que passam do pedido das condições vão embora
        for (int i = 0; i < count; ) {
            boolean gone;
            switch (type[i]) {
                case DRAGONFLY -> {
                    if (state[i] != 3) libs++;
                    gone = dragonfly(i, dt, t, px, py, libs > wantDragon);
                }
                case GNAT -> gone = gnat(i, dt, t);
                default -> {
                    vags++;
                    gone = firefly(i, dt, t, vags > wantFirefly);
                }
            }
            // Anything farther than RANGE + 8 on either axis is removed outright. That margin is
            // larger than the spawn square of ±RANGE, so new spawns are not culled at once.
            if (!gone && (Math.abs(x[i] - px) > RANGE + 8 || Math.abs(y[i] - py) > RANGE + 8)) gone = true;
            if (gone) {
                // remove swaps the last instance into slot i, so i is not advanced and the moved
                // instance is still processed this tick.
                remove(i);
                continue;
            }

            // o relevo sob o bicho é relido a cada 0.5-0.8 s
            relAge[i] -= dt;
            if (relAge[i] <= 0) {
                relAge[i] = 0.5f + rnd.nextFloat() * 0.3f;
                // The relief under the creature is read from water or land depending on the tile.
                // publish adds it to z.
                rel[i] = water(x[i], y[i]) ? Relief.waterRaw(x[i], y[i], false) : Relief.raw(x[i], y[i]);
            }
            i++;
        }
        publish(now);
    }
 

    /**
     * Removal is by swap-with-last, so order is not kept. Every per-instance array has to be
     * copied here; a new array left out would carry stale data.
     */
    private static void remove(int i) {
        int last = --count;
        
        x[i] = x[last]; 
        y[i] = y[last]; 
        z[i] = z[last];
        vx[i] = vx[last]; 
        vy[i] = vy[last]; 
        vz[i] = vz[last];
        homeX[i] = homeX[last]; 
        homeY[i] = homeY[last]; 
        line[i] = line[last];
        height[i] = height[last]; 
        tx[i] = tx[last]; 
        ty[i] = ty[last]; 
        tz[i] = tz[last];
        timer[i] = timer[last]; 
        seed[i] = seed[last]; 
        rel[i] = rel[last];
        heading[i] = heading[last]; 
        glow[i] = glow[last]; 
        relAge[i] = relAge[last];
        fade[i] = fade[last]; 
        type[i] = type[last]; 
        state[i] = state[last];
    }
 

    private static int add(int tipo, float sx, float sy, float li, float h) {
        // Returns -1 when all MAX slots are full, and callers skip that spawn.
        if (count >= MAX) return -1;
        int i = count++;
        type[i] = tipo;
        
        x[i] = sx; 
        y[i] = sy; 
        // z starts on the surface line plus the flight height. tx/ty/tz start as the spawn point,
        // so a dragonfly first hovers where it appeared.
        z[i] = li + h;
        
        vx[i] = vy[i] = vz[i] = 0;
        
        homeX[i] = sx; 
        homeY[i] = sy; 
        line[i] = li; 
        height[i] = h;
        
        tx[i] = sx; 
        ty[i] = sy; 
        tz[i] = li + h;
        
        timer[i] = rnd.nextFloat() * 2f; 
        seed[i] = rnd.nextFloat();
        
        rel[i] = water(sx, sy) ? Relief.waterRaw(sx, sy, false) : Relief.raw(sx, sy);
        
        relAge[i] = 0.5f; 
        heading[i] = rnd.nextFloat() * 6.2831855f; 
        glow[i] = 0;
        
        fade[i] = 0; 
        state[i] = 0;
        return i;
    }
 

    private static void spawn(IsoCell cell, float px, float py, float pz) {
        // Nothing spawns until the water map has been published.
        if (WaterMap.published == null) return;
        int libs = 0, vags = 0;
        for (int i = 0; i < count; i++)
            if (type[i] == DRAGONFLY) libs++;
            else if (type[i] == FIREFLY) vags++;
 
        // libélulas: perto da água, no alcance, até o pedido das condições
        for (int tries = 0; tries < 6 && libs < wantDragon; tries++) {
            float sx = px + (rnd.nextFloat() * 2 - 1) * RANGE;
            float sy = py + (rnd.nextFloat() * 2 - 1) * RANGE;
            if (!water(sx, sy)) continue;
            // água pura não solta libélula -- ela precisa de vida (Flora alta) ou da beira do lago
            if (Math.max(WaterMap.floraAt(sx, sy, 0),
                    Math.max(WaterMap.floraAt(sx, sy, 3), WaterMap.floraAt(sx, sy, 1))) < 0.2f
                    && !nearLand(sx, sy, 2.5f)) continue;
            float li = lineAt(cell, sx, sy, pz);
            if (Float.isNaN(li)) continue;
            int i = add(DRAGONFLY, sx, sy, li, 0.12f + rnd.nextFloat() * 0.3f);
            if (i < 0) continue;
            fade[i] = 0.01f; // começa quase invisível e aparece aos poucos
            libs++;
        }
 
        // enxames: até o pedido, nos slots livres
        int vivos = 0;
        for (float[] sw : swarm)
            if (sw[6] > 0) vivos++;
        for (int tries = 0; tries < 4 && vivos < wantSwarms; tries++) {
            float sx = px + (rnd.nextFloat() * 2 - 1) * RANGE;
            float sy = py + (rnd.nextFloat() * 2 - 1) * RANGE;
            // A swarm needs water with land within 2, so it forms near the shore.
            if (!water(sx, sy) || !nearLand(sx, sy, 2f)) continue;
            float li = lineAt(cell, sx, sy, pz);
            if (Float.isNaN(li)) continue;
            int slot = 0;
            while (slot < SWARMS && swarm[slot][6] > 0) slot++;
            if (slot >= SWARMS) break;
            float[] sw = swarm[slot];
            sw[0] = sx;
            sw[1] = sy;
            sw[2] = li + 0.1f + rnd.nextFloat() * 0.17f; // altura do centro do enxame: 0.1-0.27 acima da linha
            sw[3] = Relief.waterRaw(sx, sy, false); // relevo da água no ponto de nascimento
            sw[4] = 0;
            sw[5] = 40 + rnd.nextFloat() * 80; // vida: 40-120 s
            sw[6] = 1;
            // The generation number lets gnats tell a reused slot apart from their own swarm,
            // because slot indices are recycled.
            sw[7] = ++swarmGen; 
            int n = 18 + rnd.nextInt(18);
            for (int k = 0; k < n; k++) {
                int i = add(GNAT, sx, sy, li, sw[2] - li);
                if (i < 0) break;
                state[i] = slot;
                // homeX is reused to hold the swarm generation. tx/ty/tz hold the wobble amplitude
                // (0.08-0.3), frequency (1.5-4) and phase (0-2π). None of them are positions for
                // gnats.
                homeX[i] = sw[7];
                
                tx[i] = 0.08f + rnd.nextFloat() * 0.22f;
                ty[i] = 1.5f + rnd.nextFloat() * 2.5f; 
                tz[i] = rnd.nextFloat() * 6.2831855f; 
            }
            vivos++;
        }
 
        // vaga-lumes: na beira das lagoas, até o pedido (os excedentes somem no tick)
        for (int tries = 0; tries < 10 && vags < wantFirefly; tries++) {
            float sx = px + (rnd.nextFloat() * 2 - 1) * RANGE;
            float sy = py + (rnd.nextFloat() * 2 - 1) * RANGE;
            boolean na = water(sx, sy);
            // Over water there must be land within 3, and on land there must be water within 3, so
            // fireflies keep to the shoreline.
            if (na ? !nearLand(sx, sy, 3f) : !nearWater(sx, sy, 3f)) continue;
            // sobre a água nasce na linha do lago; na margem, no andar do jogador
            float gz = na ? lineAt(cell, sx, sy, pz) : pz;
            if (Float.isNaN(gz)) continue;
            // cada um começa num ponto diferente do ciclo de piscar
            int i = add(FIREFLY, sx, sy, gz, 0.1f + rnd.nextFloat() * 0.55f);
            if (i < 0) continue;
            timer[i] = rnd.nextFloat() * 3f;
            vags++;
        }
    }


    private static boolean dragonfly(int i, float dt, float t, float px, float py, boolean excess) {
        fade[i] = Math.min(1f, fade[i] + dt * 2f);
        // Only the first excess tick sets the flee target, 12 away and 2 up. State 3 then flies
        // there and returns true within 0.5.
        if (excess && state[i] != 3) { // excedente -> tchau: decola pra longe e some
            state[i] = 3;
            double ang = rnd.nextDouble() * Math.PI * 2;
            tx[i] = x[i] + (float) Math.cos(ang) * 12f;
            ty[i] = y[i] + (float) Math.sin(ang) * 12f;
            tz[i] = z[i] + 2.0f;
        }
        // o jogador passa perto -> decola fugindo dele
        float ddx = x[i] - px, ddy = y[i] - py;
        // Only a hovering dragonfly (state 0) flees. d is floored at 0.3 so a player right on top
        // of it cannot make it divide by a tiny distance.
        if (state[i] == 0 && ddx * ddx + ddy * ddy < 1.6f * 1.6f) {
            float d = Math.max(0.3f, (float) Math.hypot(ddx, ddy));
            pickTarget(i, x[i] + ddx / d * (2.5f + rnd.nextFloat() * 2f),
                    y[i] + ddy / d * (2.5f + rnd.nextFloat() * 2f));
        }
        timer[i] -= dt;
        switch (state[i]) {
            case 0 -> { // pairando sobre o alvo, num círculo pequeno
                float ox = (float) Math.sin(t * 2.3 + seed[i] * 40) * 0.03f;
                float oy = (float) Math.cos(t * 1.9 + seed[i] * 31) * 0.03f;
                float oz = (float) Math.sin(t * 3.1 + seed[i] * 17) * 0.01f;
                vx[i] = (tx[i] + ox - x[i]) * 4;
                vy[i] = (ty[i] + oy - y[i]) * 4;
                vz[i] = (tz[i] + oz - z[i]) * 4;
                if (timer[i] <= 0) {
                    float r = rnd.nextFloat();
                    if (r < 0.15f) { // mergulha até a água
                        state[i] = 2;
                        tz[i] = line[i] + 0.004f; // rés da superfície
                    } else {
                        double ang = rnd.nextDouble() * Math.PI * 2;
                        float d = r < 0.75f ? 1.5f + rnd.nextFloat() * 3f : 0.3f + rnd.nextFloat() * 0.8f; // longe ou bem perto
                        pickTarget(i, x[i] + (float) Math.cos(ang) * d, y[i] + (float) Math.sin(ang) * d);
                    }
                }
            }
            case 1, 3 -> { // voando até o alvo
                float dlx = tx[i] - x[i], dly = ty[i] - y[i], dlz = tz[i] - z[i];
                float d = (float) Math.sqrt(dlx * dlx + dly * dly + dlz * dlz);
                // Speed grows with distance, 1.2 + 4·d, capped at 6. For example, at d = 0.5 it is
                // 3.2.
                float vel = Math.min(6f, 1.2f + d * 4f);
                if (d < 0.06f && state[i] == 1) { // chegou -> paira um pouco
                    state[i] = 0;
                    timer[i] = 0.5f + rnd.nextFloat() * 2.0f;
                } else if (d > 0.0001f) {
                    // The frame-rate-independent blend factor is 1 - e^(-10·dt). At dt = 0.016 it
                    // is about 0.15.
                    float k = 1f - (float) Math.exp(-dt * 10f); // a curva macia -- nada de virar em ângulo reto
                    vx[i] += (dlx / d * vel - vx[i]) * k;
                    vy[i] += (dly / d * vel - vy[i]) * k;
                    vz[i] += (dlz / d * vel - vz[i]) * k;
                }
                // A state 3 dragonfly never switches back to hovering. It vanishes once it is
                // within 0.5 of its exit target.
                if (state[i] == 3 && d < 0.5f) return true; // excedente chegou longe -> some
            }
            default -> { // mergulhando até a superfície
                vx[i] *= 1f - Math.min(1f, dt * 6f);
                vy[i] *= 1f - Math.min(1f, dt * 6f);
                vz[i] = -1.2f; // descida constante
                // The dive ends when the dragonfly reaches the target just above the line. It then
                // climbs back to line + height above the same point.
                if (z[i] <= tz[i]) { // rés da superfície -> ondinha
                    Ripples.impulse(x[i], y[i], 0.03f);
                    state[i] = 1; // e sobe de volta à altura de voo, no mesmo ponto
                    tz[i] = line[i] + height[i];
                    tx[i] = x[i]; 
                    ty[i] = y[i];
                }
            }
        }
        
        x[i] += vx[i] * dt; 
        y[i] += vy[i] * dt;
        // nunca abaixo da linha da água
        z[i] = Math.max(line[i] + 0.003f, z[i] + vz[i] * dt);
        // o corpo vira pra direção do voo quando ela anda rápido
        if ((float) Math.hypot(vx[i], vy[i]) > 0.4f) {
            float want = (float) Math.atan2(vy[i], vx[i]);
            float cur = heading[i];
            // The angle difference is wrapped to -π..π so the turn always takes the shorter way.
            float diff = (float) Math.atan2(Math.sin(want - cur), Math.cos(want - cur));
            heading[i] += diff * Math.min(1f, dt * 12f);
        }
        return false;
    }


    /**
     * The target is limited to 7 from the origin. If it falls on land, it is pulled to 30% of the
     * way from the origin. The result is not checked again for water.
     */
    private static void pickTarget(int i, float tpx, float tpy) {
        // o alvo não passa de 7 do ponto de origem; se cair em terra, encolhe pra perto da origem
        float ox = tpx - homeX[i], oy = tpy - homeY[i];
        float d = (float) Math.hypot(ox, oy);
        if (d > 7f) { 
            tpx = homeX[i] + ox / d * 7f; 
            tpy = homeY[i] + oy / d * 7f; 
        }
        if (!water(tpx, tpy)) {
            tpx = homeX[i] + (tpx - homeX[i]) * 0.3f;
            tpy = homeY[i] + (tpy - homeY[i]) * 0.3f;
        }
        tx[i] = tpx;
        ty[i] = tpy;
        // voo 0.1-0.42 acima da água
        tz[i] = line[i] + 0.1f + rnd.nextFloat() * 0.32f;
        state[i] = 1;
    }


    private static boolean gnat(int i, float dt, float t) {
        float[] sw = swarm[state[i]];
        // enxame acabou ou o slot foi reusado (geração diferente) -> o mosquito some
        if (sw[6] <= 0 || sw[7] != homeX[i]) {
            fade[i] -= dt * 0.8f;
            vx[i] = vy[i] = vz[i] = 0;
            return fade[i] <= 0;
        }
        fade[i] = Math.min(1f, fade[i] + dt * 0.7f);
        // o mosquitinho tremula em volta do centro do enxame: senóides com amplitude, frequência e fase próprias
        float amp = tx[i], freq = ty[i], f0 = tz[i];
        float px = amp * (float) Math.sin(t * freq + f0)
                + 0.04f * (float) Math.sin(t * 13.1 + seed[i] * 50); // zumbido em frequência alta, amplitude mínima
        float py = amp * (float) Math.sin(t * freq * 1.31 + f0 * 1.7)
                + 0.04f * (float) Math.cos(t * 11.7 + seed[i] * 40);
        // The vertical wobble is divided by STOREY because world Z is later multiplied by STOREY
        // in the scene. This keeps the swarm flat on screen.
        float pz = amp * 0.5f * (float) Math.sin(t * freq * 0.83 + f0 * 2.3) / STOREY; // achatado em Z
        float fx = sw[0] + px, fy = sw[1] + py, fz = sw[2] + pz;
        if (dt > 0) {
            // The velocity is recovered from the displacement so the renderer can extrapolate.
            // When dt is 0 (the first tick) the old velocity is kept, which avoids dividing by
            // zero.
            vx[i] = (fx - x[i]) / dt;
            vy[i] = (fy - y[i]) / dt;
            vz[i] = (fz - z[i]) / dt;
        }
        x[i] = fx;
        y[i] = fy;
        z[i] = fz;
        return false;
    }


    private static boolean firefly(int i, float dt, float t, boolean excess) {
        // Excess fireflies fade at 0.5/s and are removed only after fully fading. Others fade in
        // up to 1.
        fade[i] = excess ? fade[i] - dt * 0.5f : Math.min(1f, fade[i] + dt * 0.5f);
        if (fade[i] <= 0 && excess) return true;
        // deriva preguiçosa em torno do ponto de origem -- com uma mola fraca de volta, pra não se afastar demais
        float s = seed[i] * 50;
        float ax = (float) Math.sin(t * 0.7 + s) * 0.25f + (homeX[i] - x[i]) * 0.04f;
        float ay = (float) Math.cos(t * 0.6 + s * 1.3) * 0.25f + (homeY[i] - y[i]) * 0.04f;
        // mola em Z de volta à altura de voo
        float az = (float) Math.sin(t * 0.9 + s * 0.7) * 0.06f + (line[i] + height[i] - z[i]) * 0.5f;
        vx[i] += ax * dt;
        vy[i] += ay * dt;
        vz[i] += az * dt;
        float sp = (float) Math.hypot(vx[i], vy[i]);
        // Horizontal speed is capped at 0.35 and vertical at 0.15, so the weak springs cannot
        // build up speed.
        if (sp > 0.35f) {
            vx[i] *= 0.35f / sp;
            vy[i] *= 0.35f / sp;
        }
        vz[i] = Math.max(-0.15f, Math.min(0.15f, vz[i]));
        x[i] += vx[i] * dt;
        y[i] += vy[i] * dt;
        z[i] = Math.max(line[i] + 0.04f, z[i] + vz[i] * dt); // nunca abaixo da linha da água
 
        timer[i] -= dt;
        if (state[i] == 1) { // brilhando: sobe e desce em senoide ao longo do flash
            float dur = 0.3f + seed[i] * 0.4f;
            // The flash is a half sine over its duration dur (0.3-0.7 s). It peaks at 1 halfway
            // through and is 0 at both ends.
            glow[i] = (float) Math.sin(Math.PI * clamp01(1f - timer[i] / dur));
            if (timer[i] <= 0) {
                state[i] = 0;
                timer[i] = 1f + rnd.nextFloat() * 3f; // apagado por 1-4 s
                glow[i] = 0;
            }
        } else if (timer[i] <= 0) {
            state[i] = 1;
            timer[i] = 0.3f + seed[i] * 0.4f; // acende
        }
        return false;
    }
 
    // ==========================================================================================================
    // IV. a foto pro desenho: posição, velocidade e aparência de cada bicho.
    // ==========================================================================================================

    private static void publish(long now) {
        // A new array is built on each tick and published by a volatile write, so the render
        // thread never sees a snapshot that is only partly filled.
        float[] snap = new float[count * DATA];
        float base = count > 0 ? Relief.base() : 0;
        for (int i = 0; i < count; i++) {
            int o = i * DATA;
            snap[o] = x[i];
            snap[o + 1] = y[i];
            // Z is made relative to the base of the relief, so the renderer works in scene height.
            snap[o + 2] = z[i] + rel[i] - base; // relativo à base do relevo
            snap[o + 3] = vx[i];
            snap[o + 4] = vy[i];
            snap[o + 5] = vz[i];
            snap[o + 6] = type[i];
            snap[o + 7] = heading[i];
            // The brightness slot carries flash × fade for fireflies and fade alone for the other
            // types. The shader reads it as vParam.
            snap[o + 8] = type[i] == FIREFLY ? glow[i] * fade[i] : fade[i]; // vaga-lume: flash vezes fade; os outros, só o fade
            snap[o + 9] = seed[i];
        }
        publishedAt = now;
        published = snap;
    }
 
    // ==========================================================================================================
    // V. o desenho: instâncias depois do quadro, com a profundidade da cena lida de volta (o inseto some atrás
    //    do relevo e das plantas) e a direção do voo no plano.
    // ==========================================================================================================
    
    public static void afterFrame() {
        // Once broken is set, the whole effect stays off for the rest of the session, with no
        // retry.
        if (broken) return;
        float[] snap = published;
        if (snap.length == 0) return;
        try {
            draw(snap);
        } catch (Throwable oops) {
            broken = true;
            SyleVex.log("bichos dos lagos desligados: " + oops);
        }
    }
 

    private static Field frameField, irisDrawnF, targetsF, depthF, vpF, invF, plainF, drawFbo, viewportF,
            sceneF, eyeXF, eyeYF, eyeZF;
    private static final Matrix4f viewProj = new Matrix4f(), inv = new Matrix4f();

    private static void reflect() throws Exception {
        Class<?> wr = Class.forName("viewpoint.render.WorldRenderer");
        frameField = IrisWater.field(wr, "frame");
        irisDrawnF = IrisWater.field(wr, "irisDrawn");
        targetsF = IrisWater.field(wr, "targets");
        depthF = IrisWater.field(Class.forName("viewpoint.render.Targets"), "depth");
        Class<?> fc = Class.forName("viewpoint.render.FrameContext");
        vpF = IrisWater.field(fc, "viewProjection");
        invF = IrisWater.field(fc, "invViewProjection");
 
        // plainViewProjection is optional. When it is missing, draw falls back to viewProjection.
        try { plainF = IrisWater.field(fc, "plainViewProjection"); } catch (Exception e) { plainF = null; }
        drawFbo = IrisWater.field(fc, "outputDrawFbo");
        viewportF = IrisWater.field(fc, "viewport");
        sceneF = IrisWater.field(fc, "scene");
        eyeXF = IrisWater.field(fc, "eyeX");
        eyeYF = IrisWater.field(fc, "eyeY");
        eyeZF = IrisWater.field(fc, "eyeZ");
    }
 
    // um quadrado de 6 vértices por instância (gl_VertexID), virado pra câmera (a libélula fica deitada)
    // e esticado pelo meio-tamanho -- tudo no VP da cena

    static final String VERT = """
        #version 330
        layout(location = 0) in vec4 aPos;   // cena xyz, meio tamanho (cena)
        layout(location = 1) in vec4 aData;  // x = direcao (rad), y = alfa/brilho, z = tipo, w = sorteio
        uniform mat4 uViewProj;
        uniform vec3 uEye;
        uniform vec4 uScreen;
        out vec2 vQuad;
        out float vDist;
        out float vFade;
        out float vParam;
        out float vSeed;
        flat out int vType;
        flat out int vDot;
        const vec2 CORNERS[6] = vec2[6](vec2(-1.0, -1.0), vec2(1.0, -1.0), vec2(1.0, 1.0), vec2(-1.0, -1.0), vec2(1.0, 1.0), vec2(-1.0, 1.0));
        const float MIN_PX = 1.6;
        void main() {
          vec2 c = CORNERS[gl_VertexID];
          vType = int(aData.z + 0.5);
          vParam = aData.y;
          vSeed = aData.w;
          vec3 f = normalize(aPos.xyz - uEye);
          vec3 right = normalize(cross(f, vec3(0.0, 1.0, 0.0)) + vec3(1.0e-4, 0.0, 0.0));
          vec3 up = cross(right, f);
          // tamanho na tela: abaixo de MIN_PX vira um pontinho de MIN_PX (o alfa cai junto)
          vec4 c0 = uViewProj * vec4(aPos.xyz, 1.0), c1 = uViewProj * vec4(aPos.xyz + right * aPos.w, 1.0);
          float px = c0.w > 0.0 && c1.w > 0.0 ? length((c1.xy / c1.w - c0.xy / c0.w) * 0.5 * uScreen.zw) : 100.0;
          float k = max(1.0, MIN_PX / max(px, 1.0e-3));
          // libelula longe: some suave conforme fica pequena na tela (o pontinho colorido parecia
          // um ponto roxo parado no ar); mosquitinho e vaga-lume continuam como pontinho
          vFade = vType == 0 ? smoothstep(2.5, 7.0, px) : 1.0 / (k * k);
          vDot = 0;
          float s = aPos.w * k;
          vec3 p;
          if (vType == 0 && vDot == 0) {
            // libelula: cartao deitado apontando para onde ela voa
            vec3 fwd = vec3(cos(aData.x), 0.0, sin(aData.x)), side = vec3(-fwd.z, 0.0, fwd.x);
            p = aPos.xyz + fwd * c.y * s + side * c.x * s;
          } else {
            p = aPos.xyz + (right * c.x + up * c.y) * s;
          }
          vQuad = c;
          vDist = length(aPos.xyz - uEye);
          gl_Position = uViewProj * vec4(p, 1.0);
        }
        """;

    // a silhueta desenhada no fragment shader: libélula com asas quase transparentes e irisadas,
    // mosquitinho escuro, vaga-lume com halo somado à imagem.

    static final String FRAG = """
        #version 330
        in vec2 vQuad;
        in float vDist;
        in float vFade;
        in float vParam;
        in float vSeed;
        flat in int vType;
        flat in int vDot;
        out vec4 fragColor;
        uniform sampler2D uDepth;
        uniform mat4 uInvViewProj;
        uniform vec3 uEye;
        uniform vec4 uScreen;
        uniform vec3 uSunDir;
        uniform float uLight;
        uniform float uSun;
        uniform float uTime;
        float ellipse(vec2 p, vec2 c, vec2 r) { vec2 d = (p - c) / r; return 1.0 - smoothstep(0.8, 1.0, dot(d, d)); }
        vec3 bodyColour() {
          return vSeed < 0.4 ? vec3(0.10, 0.28, 0.62) : vSeed < 0.7 ? vec3(0.12, 0.42, 0.18) : vSeed < 0.88 ? vec3(0.62, 0.12, 0.08) : vec3(0.35, 0.28, 0.12);
        }
        void main() {
          vec2 uv = (gl_FragCoord.xy - uScreen.xy) / uScreen.zw;
          float d = texture(uDepth, uv).r;
          if (d < 1.0) {
            vec4 sp = uInvViewProj * vec4(uv * 2.0 - 1.0, d * 2.0 - 1.0, 1.0);
            if (distance(sp.xyz / sp.w, uEye) < vDist - 0.03) discard; // atras de algo
          }
          vec2 q = vQuad;
          float r = length(q);
          if (vType == 2) {
            // vaga-lume: nucleo amarelo-esverdeado e halo, somado a imagem
            float g = (exp(-r * r * 10.0) * 1.3 + exp(-r * r * 2.4) * 0.3) * (1.0 - smoothstep(0.55, 1.0, r));
            fragColor = vec4(vec3(0.72, 1.0, 0.32) * g * vParam * min(vFade * 2.0, 1.0), 0.0);
            return;
          }
          if (vType == 1 || vDot == 1) {
            // mosquitinho (ou libelula longe): pontinho escuro
            float a = smoothstep(1.0, 0.35, r) * (vType == 1 ? 0.8 : 0.9) * vFade * vParam;
            vec3 c = (vType == 1 ? vec3(0.06, 0.06, 0.05) : bodyColour() * 0.6) * uLight;
            fragColor = vec4(c * a, a);
            return;
          }
          // libelula vista de cima: q.y = ao longo do corpo (+1 = cabeca), q.x = para o lado
          float flap = abs(sin(uTime * 170.0 + vSeed * 60.0));
          float wl = 0.55 + 0.45 * flap; // asa encurtando ao bater (borrada)
          float wings = 0.0;
          for (int k = 0; k < 4; k++) {
            float side = k < 2 ? -1.0 : 1.0;
            float fore = (k & 1) == 0 ? 1.0 : 0.0;
            vec2 base = vec2(0.0, fore > 0.5 ? 0.30 : 0.12);
            vec2 c = base + vec2(side * 0.48 * wl, -0.05);
            wings = max(wings, ellipse(q, c, vec2(0.48 * wl, 0.085)));
          }
          float abdomen = (1.0 - smoothstep(0.035, 0.055, abs(q.x))) * step(-0.98, q.y) * step(q.y, 0.15);
          float thorax = ellipse(q, vec2(0.0, 0.22), vec2(0.09, 0.14));
          float head = ellipse(q, vec2(0.0, 0.44), vec2(0.10, 0.08));
          float body = max(abdomen, max(thorax, head));
          vec3 bc = bodyColour();
          float seg = 0.75 + 0.25 * step(0.5, fract(q.y * 9.0)); // aneis do abdomen
          vec3 c = bc * (q.y < 0.15 ? seg : 1.0);
          c = mix(c, vec3(0.08, 0.09, 0.10), head * 0.6) * uLight;
          // asas: quase transparentes, irisadas, com o brilho do sol piscando ao bater
          vec3 wc = mix(vec3(0.85, 0.9, 0.95), vec3(0.75, 0.95, 0.85), sin(q.x * 9.0 + vSeed * 6.0) * 0.5 + 0.5) * uLight;
          float glint = pow(flap, 8.0) * uSun;
          wc += vec3(1.0) * glint * 0.45;
          float wa = wings * (0.22 + 0.25 * (1.0 - flap) + glint * 0.25);
          float a = max(body, wa);
          vec3 col = body > 0.5 ? c : wc;
          a *= vParam * vFade;
          if (a < 0.01) discard;
          fragColor = vec4(col * a, a);
        }
        """;
 
    private static int program, vao, vbo, capacity;
    private static int locViewProj, locEye, locDepth, locInv, locScreen, locSun, locLight, locSunK, locTime;
    private static volatile boolean broken;
    private static FloatBuffer data;
 

    private static void draw(float[] snap) throws Exception {
        // The reflected fields are looked up only once. A failure throws up to afterFrame, which
        // disables the effect.
        if (frameField == null) reflect();
        Object frame = frameField.get(null);
        if (frame == null) return;
        int fbo = drawFbo.getInt(frame);
        int[] vp = (int[]) viewportF.get(frame);
        int w = vp[2], h = vp[3];
        if (w <= 0 || h <= 0) return;
        float camX = eyeXF.getFloat(frame), camY = eyeYF.getFloat(frame), camZ = eyeZF.getFloat(frame);
 
        // com Iris, matrizes e profundidade vêm do Iris; senão, dos alvos do renderer
        int depthTex;
        // With Iris, the matrices and depth come from IrisWater.irisMatrices, and a false return
        // skips the frame. Otherwise plainViewProjection is preferred when that field exists, and
        // viewProjection is used when it does not.
        if (irisDrawnF.getBoolean(null)) {
            int[] ds = new int[1];
            if (!IrisWater.irisMatrices(frame, viewProj, inv, ds)) return;
            depthTex = ds[0];
        } else {
            Object targets = targetsF.get(null);
            if (targets == null) return;
            depthTex = depthF.getInt(targets);
            viewProj.set((Matrix4f) (plainF != null ? plainF.get(frame) : vpF.get(frame)));
            inv.set((Matrix4f) invF.get(frame));
        }
        if (depthTex == 0) return;
        if (program == 0 && !build()) return;
        double[] cam = Ripples.camera();
        if (cam == null) return;
 
        // The snapshot may be longer than MAX instances, but the direct buffer only holds MAX * 8
        // floats, so n is capped here. Each instance takes 8 floats for the shader, packed from
        // the 10 published floats.
        int n = Math.min(MAX, snap.length / DATA);
        // cada bicho é desenhado onde estaria agora, adiantado pela velocidade publicada (até 0.1 s)
        float age = Math.min(0.1f, (System.nanoTime() - publishedAt) * 1e-9f);
        // The direct buffer is allocated once and reused for the life of the class, with MAX * 8
        // floats.
        if (data == null) data = MemoryUtil.memAllocFloat(MAX * 8);
        data.clear();
        for (int i = 0; i < n; i++) {
            int o = i * DATA;
            int tipo = Math.round(snap[o + 6]);
            float ix = snap[o] + snap[o + 3] * age;
            float iy = snap[o + 1] + snap[o + 4] * age;
            float iz = snap[o + 2] + snap[o + 5] * age;
            float meio = tipo == DRAGONFLY ? 0.05f : (tipo == GNAT ? 0.006f : 0.06f);
            // Adding π turns the card around so the head (+q.y in the shader) points along the
            // flight direction after the axis mirroring above.
            float dir = snap[o + 7] + 3.1415927f; // a cabeça e o eixo Y do cartão não casam
            // This converts world coordinates to scene coordinates. X and Y are mirrored around
            // the camera, and the world's Y becomes the scene's Z. The height relative to the
            // camera is stretched by STOREY to become the scene's Y. The attribute order (pos xyz,
            // half size, then direction, alpha, type, seed) must match aPos and aData in VERT.
            data.put((float) (cam[0] - ix)).put((float) ((iz - cam[2]) * STOREY)).put((float) (cam[1] - iy))
                    .put(meio);
            data.put(dir).put(snap[o + 8]).put(tipo).put(snap[o + 9]);
        }
        data.flip();
 
        SceneData scene = (SceneData) sceneF.get(frame);
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int oldFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] oldView = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, oldView);
        boolean oldDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean oldCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean oldScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean oldStencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        boolean oldMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int oldSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int oldDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int oldSrcA = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int oldDstA = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int oldBlendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int oldBlendA = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        // The texture bound on unit 1 is saved while unit 1 is active. The finally block restores
        // it the same way, before it restores the original active unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int oldTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
 
        try {
            // Any error left over from earlier code is cleared here. Otherwise the check after the
            // draw would blame this code and switch the bugs off for good through broken.
            GL11.glGetError(); // limpa um erro herdado, pra conferência no fim ser só nossa

            // a profundidade da cena vai na unidade 1
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthTex);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
            GL11.glViewport(vp[0], vp[1], w, h);
 
            // sem teste de profundidade: o shader compara com a profundidade da cena e descarta o que está atrás
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(false);
            GL11.glEnable(GL11.GL_BLEND);
            GL20.glBlendEquationSeparate(GL14.GL_FUNC_ADD, GL14.GL_FUNC_ADD);
            // Colour uses premultiplied alpha (ONE, ONE_MINUS_SRC_ALPHA), which matches the
            // shaders writing col * a. The firefly writes alpha 0, so it adds light. Destination
            // alpha is kept as is (ZERO, ONE).
            GL14.glBlendFuncSeparate(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ZERO, GL11.GL_ONE);
 
            GL20.glUseProgram(program);
            FloatBuffer mat = MemoryUtil.memAllocFloat(16);
            try {
                GL20.glUniformMatrix4fv(locViewProj, false, viewProj.get(mat));
                mat.clear();
                GL20.glUniformMatrix4fv(locInv, false, inv.get(mat));
            } finally {
                MemoryUtil.memFree(mat);
            }
            GL20.glUniform3f(locEye, camX, camY, camZ);
            GL20.glUniform1i(locDepth, 1);
            GL20.glUniform4f(locScreen, vp[0], vp[1], w, h);
            GL20.glUniform1f(locTime, Tune.poolTime());
            if (scene != null) {
                GL20.glUniform3f(locSun, scene.sunX, scene.sunY, scene.sunZ);
                float lx = (scene.fogR + scene.fogG + scene.fogB) / 3f;
                GL20.glUniform1f(locLight, Math.max(0.1f, Math.min(1f, lx * 1.6f)));
                GL20.glUniform1f(locSunK, Math.max(0f, Math.min(1f, scene.sunStrength)));
            } else {
                GL20.glUniform1f(locLight, 0.8f);
                GL20.glUniform1f(locSunK, 0.5f);
            }
 
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            // Storage is allocated once at full MAX * 8 floats. Each frame then only uploads the
            // used prefix with glBufferSubData, so there is no reallocation.
            if (capacity < MAX) {
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) MAX * 8 * 4, GL15.GL_STREAM_DRAW);
                capacity = MAX;
            }
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);
            GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, 6, n);
            // Any GL error turns into an exception. afterFrame catches it, marks broken and stops
            // drawing on later frames.
            int gle = GL11.glGetError();
            if (gle != GL11.GL_NO_ERROR) throw new IllegalStateException("GL erro " + gle);
            SyleVex.once("bichos desenhados");
        } finally {
            GL30.glBindVertexArray(oldVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, oldArray);
            GL20.glUseProgram(oldProgram);
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, oldTex1);
            GL13.glActiveTexture(oldActive);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, oldFbo);
            GL11.glViewport(oldView[0], oldView[1], oldView[2], oldView[3]);
            GL20.glBlendEquationSeparate(oldBlendRgb, oldBlendA);
            GL14.glBlendFuncSeparate(oldSrcRgb, oldDstRgb, oldSrcA, oldDstA);
            if (oldBlend) GL11.glEnable(GL11.GL_BLEND);
            else GL11.glDisable(GL11.GL_BLEND);
            if (oldDepth) GL11.glEnable(GL11.GL_DEPTH_TEST);
            if (oldCull) GL11.glEnable(GL11.GL_CULL_FACE);
            if (oldScissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            if (oldStencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
            GL11.glDepthMask(oldMask);
        }
    }
 

    /**
     * If compile or link fails, broken is set so it is not tried again every frame. The shaders
     * are deleted after linking because the program keeps them.
     */
    private static boolean build() {
        int vs = Lens.shader(GL20.GL_VERTEX_SHADER, VERT);
        int fs = Lens.shader(GL20.GL_FRAGMENT_SHADER, FRAG);
        if (vs == 0 || fs == 0) {
            broken = true;
            return false;
        }
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vs);
        GL20.glAttachShader(p, fs);
        GL20.glLinkProgram(p);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            SyleVex.log("bichos: " + GL20.glGetProgramInfoLog(p));
            GL20.glDeleteProgram(p);
            broken = true;
            return false;
        }
        locViewProj = GL20.glGetUniformLocation(p, "uViewProj");
        locEye = GL20.glGetUniformLocation(p, "uEye");
        locDepth = GL20.glGetUniformLocation(p, "uDepth");
        locInv = GL20.glGetUniformLocation(p, "uInvViewProj");
        locScreen = GL20.glGetUniformLocation(p, "uScreen");
        locSun = GL20.glGetUniformLocation(p, "uSunDir");
        locLight = GL20.glGetUniformLocation(p, "uLight");
        locSunK = GL20.glGetUniformLocation(p, "uSun");
        locTime = GL20.glGetUniformLocation(p, "uTime");
 
        // os dados por instância com divisor 1: um drawcall para todos os bichos
        int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldArray = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        vao = GL30.glGenVertexArrays();
        vbo = GL15.glGenBuffers();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo); // vazio por ora -- o draw sobe os dados com glBufferSubData
        int stride = 8 * 4;
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 4, GL11.GL_FLOAT, false, stride, 0L);
        // A divisor of 1 on both attributes makes them advance per instance. The vertex shader
        // builds the 6 quad corners from gl_VertexID without using buffer data.
        GL33.glVertexAttribDivisor(0, 1);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, stride, 16L);
        GL33.glVertexAttribDivisor(1, 1);
        GL30.glBindVertexArray(oldVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, oldArray);

        program = p;
        return true;
    }
}

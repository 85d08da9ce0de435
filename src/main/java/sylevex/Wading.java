/*
 * Slows characters in water. player() measures how deep the player stands, sets the "PoolPitWade"
 * animation variables, and shortens the next step in shallow water. Swimmers calls wade(), slow()
 * and the zombie* getters for zombies. Each tunable comes from a LiveSettings.Number when that
 * field is set, and otherwise from a constant here. factor() and wadeSpeed() turn depth into speed
 * multipliers.
 */
package sylevex;

import java.util.Map;
import java.util.WeakHashMap;

import viewpoint.platform.LiveSettings;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;

/**
 * Lentidao na agua para jogador e zumbis: andar com agua na cintura,
 * passo mais curto no raso e as variaveis de animacao "PoolPitWade".
 */
public final class Wading {

    static final float WAIST = 0.40f;
    static final float PLAYER_SLOWEST = 0.42f;
    static final float PLAYER_TREES_SPEED = 1.55f;
    static final float ZOMBIE_TREES_SPEED = 0.70f;
    static final float PLAYER_SHALLOW = 1.50f;
    static final float PLAYER_SWIM = 1.0f;
    static final float ZOMBIE_SHALLOW = 1.35f;
    static final float ZOMBIE_BOTTOM = 0.50f;

    // Ultima posicao por personagem, usada por slow().
    private static final Map<Object, float[]> last
            = new WeakHashMap<Object, float[]>();
    // Buffer reutilizado por Lakes.column().
    private static final float[] col = new float[3];

    /**
     * get() returns the matching constant while any of these is null.
     */
    private static LiveSettings.Number pWade;
    private static LiveSettings.Number pShallow;
    private static LiveSettings.Number pSwim;
    private static LiveSettings.Number zWade;
    private static LiveSettings.Number zShallow;
    private static LiveSettings.Number zSwim;
    private static LiveSettings.Number zBottom;
    private static LiveSettings.Number zSink;
    private static boolean settingsTried;

    // Ultimo passo ja reduzido por slowStep().
    private static float doneX = Float.NaN, doneY, doneNX, doneNY;

    static final float WADE_DEEP = 0.78f;

    private Wading() {}

    /**
     * Runs once; later calls return at once on the flag.
     */
    static void settings() {
        if (settingsTried) return;
        settingsTried = true;
    }

    private static LiveSettings.Number num(String key, String label, String group,
            float min, float max, float def, String help) {
        // Keys get the "poolpit.vel." prefix and a step of 0.05.
        LiveSettings.Number n = LiveSettings.number("poolpit.vel." + key,
                label, group, min, max, 0.05f, def);
        if (help != null) n.describe(help);
        return n;
    }

    static float get(LiveSettings.Number n, float def) {
        return n == null ? def : n.get();
    }

    static float zombieSwim() {
        return get(zSwim, Swimmers.SWIM_SLOW);
    }

    static float zombieBottom() {
        return get(zBottom, ZOMBIE_BOTTOM);
    }

    static float zombieSink() {
        return get(zSink, Swimmers.SINK_SPEED);
    }

    static float zombieWade() {
        return get(zWade, ZOMBIE_TREES_SPEED);
    }

    static float zombieShallow() {
        return get(zShallow, ZOMBIE_SHALLOW);
    }

    /* Encurta o deslocamento desde o ultimo tick pelo fator dado. */
    static void slow(IsoGameCharacter character, float speed) {
        // The first call only records the position. Later calls scale the move since the last call
        // by speed. For example, speed 0.25 turns a 0.1 move into 0.025.
        float x = character.getX(), y = character.getY();
        float[] p = last.get(character);
        if (p == null) {
            last.put(character, new float[] { x, y });
            return;
        }
        float dx = x - p[0], dy = y - p[1], d2 = dx * dx + dy * dy;
        // A move longer than 0.5 (squared 0.25) is left alone but still recorded. A speed of about
        // 1 changes nothing.
        if (speed < 0.999f && d2 > 1e-8f && d2 < 0.25f) {
            x = p[0] + dx * speed; y = p[1] + dy * speed;
            character.setX(x); character.setY(y);
        }
        p[0] = x; p[1] = y;
    }

    /* Encurta o proximo passo (NextX/NextY), uma vez por passo. */
    static void slowStep(IsoGameCharacter character, float f) {
        float x = character.getX(), y = character.getY();
        float nx = character.getNextX(), ny = character.getNextY();
        // The done* fields are shared by every character. A call is skipped only when position and
        // next position both match the last call. doneX starts as NaN, which never compares equal,
        // so the first call always runs.
        if (x == doneX && y == doneY && nx == doneNX && ny == doneNY)
            return;
        float dx = nx - x, dy = ny - y, d2 = dx * dx + dy * dy;
        if (f < 0.999f && d2 > 1e-10f && d2 < 0.25f) {
            nx = x + dx * f; ny = y + dy * f;
            character.setNextX(nx); character.setNextY(ny);
        }
        doneX = x; doneY = y; doneNX = nx; doneNY = ny;
    }

    static float factor(float depth, float slowest) {
        return factor(depth, slowest, 1f);
    }

    /* Fator de velocidade pela profundidade, com rampa suave (smoothstep). */
    static float factor(float depth, float slowest, float amount) {
        // Smoothstep from depth 0.03 to 0.53. At depth 0.28, w is 0.5, so slowest 0.42 with amount
        // 1 gives 1 − 0.58·0.5 = 0.71. The result never drops below 0.05.
        float w = Math.max(0f, Math.min(1f, (depth - 0.03f) / 0.5f));
        w = w * w * (3f - 2f * w);
        return Math.max(0.05f, 1f - (1f - slowest) * w * amount);
    }

    static float wadeSpeed(float depth) {
        // Stays at 1 up to WAIST (0.40), then falls in a straight line to WADE_DEEP (0.78) at
        // depth 0.70. At 0.55 it gives 0.89.
        return 1f - (1f - WADE_DEEP) * Math.max(0f, Math.min(1f, (depth - WAIST) / 0.30f));
    }

    /* Variaveis que a animacao consulta; so escreve quando mudam. */
    static void wade(IsoGameCharacter character, boolean wade, float speed) {
        if (character.getVariableBoolean("PoolPitWade") != wade)
            character.setVariable("PoolPitWade", wade);
        // The wade speed is written only while wading, and only when it moves by more than 0.01.
        if (wade && Math.abs(character.getVariableFloat("PoolPitWadeSpeed", 0f) - speed) > 0.01f)
            character.setVariable("PoolPitWadeSpeed", speed);
    }

    static float playerDepth(IsoCell cell, IsoPlayer player) {
        // Depth is 0 unless "PoolPitNoFall" is set, "PoolPitBlock" is not, and the player is not
        // in a vehicle. Otherwise it is the water height above the player's Z, floored at 0.
        if (!player.getVariableBoolean("PoolPitNoFall") || player.getVariableBoolean("PoolPitBlock")
                || player.getVehicle() != null)
            return 0f;
        float[] below = Lakes.column(cell, player.getX(), player.getY(), player.getZ(), col);
        return below == null ? 0f : Math.max(0f, below[0] - below[2] - player.getZ());
    }

    static void player(IsoCell cell, IsoPlayer player) {
        settings();
        float depth = playerDepth(cell, player);
        // Wading starts above waist depth. PoolPitWadeMul applies only in water deeper than 0.03.
        boolean wade = depth > WAIST;
        float wadeMul = depth > 0.03f
                ? player.getVariableFloat("PoolPitWadeMul", 1f) : 1f;
        wade(player, wade, get(pWade, PLAYER_TREES_SPEED) * wadeSpeed(depth) * wadeMul);
        // Passo mais curto so no raso, abaixo da cintura.
        float speed = depth > 0.03f && depth <= WAIST
                ? Wading.factor(depth, PLAYER_SLOWEST, get(pShallow, PLAYER_SHALLOW)) * wadeMul : 1f;
        // The shortened step applies only from 0.03 up to the waist. Deeper water slows the player
        // through the wade animation speed instead.
        slowStep(player, speed);
        float swim = get(pSwim, PLAYER_SWIM);
        // Written only when it differs by more than 0.001.
        if (Math.abs(player.getVariableFloat("PoolPitSwimMul", 1f) - swim) > 0.001f)
            player.setVariable("PoolPitSwimMul", swim);
        if (depth > 0.03f)
            SyleVex.once("jogador mais lento na agua");
    }
}

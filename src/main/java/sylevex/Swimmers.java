/*
 * Runs zombies through lake water each tick. zombie() reads the water column under a zombie and
 * picks one case: solid floor, out of water, ragdoll, shallow under a bridge, on ice, or in water.
 * In water it moves Z toward a target height at capped up and down rates, eases the "PoolPitPitch"
 * variable, and passes pose and speed to waterAnim and Wading. Weak-keyed maps carry per-zombie
 * state between ticks: whether it was on ice last tick, ice-fall time left, smoothed bend, and
 * last position on ice. rescue() lifts a character caught between levels beside pool water, and
 * clean() wears blood and dirt off a swimming player.
 */
package sylevex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameTime;
import zombie.characterTextures.BloodBodyPartType;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.WornItems.WornItems;
import zombie.core.skinnedmodel.visual.HumanVisual;
import zombie.core.skinnedmodel.visual.ItemVisual;
import zombie.inventory.types.Clothing;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;

/**
 * Zumbis na agua: boiar, nadar, afundar, andar no gelo e sair da agua sem
 * cair no vazio. Tambem limpa sangue e sujeira do jogador que nada.
 *
 * Nadador ou nao e sorteado uma vez por zumbi e guardado no modData.
 */
public final class Swimmers {

    /* ---------------- tunables ---------------- */
    static final float ZOMBIE_FLOAT = 0.5f;
    static final float FLOAT_BELOW = 0.42f; // abaixo da superficie da agua
    static final float SHORE_SNAP = 0.05f;
    static final float FLOAT_PITCH = -75f;
    static final float SWIMMER_CHANCE = 0.35f;
    static final float SWIM_SLOW = 0.38f;
    static final float BOTTOM_SLOW = 0.25f;
    static final float DIVE_SPEED = 0.55f;
    static final float SETTLE_SPEED = 0.35f;
    static final float SINK_SPEED = 0.12f;
    static final float SHALLOW_DOWN = 0.6f;
    static final float PITCH_RATE = 110f;   // graus/s
    /* Zumbi que cai no gelo quebrado desce depressa ate perto do fundo. */
    static final float ICE_FALL_SPEED = 1.8f;
    static final float ICE_FALL_DEPTH = 0.62f; // abaixo da superficie da agua
    static final float ICE_FALL_TIME = 1.5f;  // duracao da queda (s)
    static final float BRIDGE_CLEAR = 0.75f; // folga sob o tabuleiro da ponte
    /**
     * Zombies that took the ice branch on their last handled tick. The remove() in zombie()
     * reports whether the zombie has just left the ice. Weak keys mean a zombie that is dropped
     * elsewhere does not stay in the set.
     */
    private static final Set<IsoZombie> onIceNow = Collections.newSetFromMap(new WeakHashMap<IsoZombie, Boolean>());
    // Zumbi que caiu no gelo quebrado: tempo restante da queda.
    private static final Map<IsoZombie, float[]> iceFall = new WeakHashMap<IsoZombie, float[]>();
    /**
     * Scratch buffer passed to Lakes.column. It is static, so every call of zombie() shares it.
     */
    private static final float[] col = new float[3];
    private static final Random rnd = new Random();
    /**
     * Smoothed bend per zombie. waterAnim keeps an entry only while the zombie swims or its bend
     * is still easing back to zero.
     */
    private static final Map<IsoZombie, float[]> bendNow = new WeakHashMap<IsoZombie, float[]>(); // suavizado
    /* Gelo do zumbi: chance de escorregar cresce com a velocidade. */
    static final float SLIP_BASE = 0.015f;
    static final float SLIP_SPEED = 0.035f;  // acrescimo por unidade de velocidade
    /**
     * Last x,y seen on ice for each zombie. onIce uses it to estimate speed for the slip chance.
     */
    private static final Map<IsoZombie, float[]> icePos = new WeakHashMap<IsoZombie, float[]>();
    // Limpeza do banho: sangue e sujeira saem devagar.
    static final float CLEAN_PER_SECOND = 0.12f;
    /**
     * Wall-clock millis of the last clean() pass. Zero means none yet. It is static, so all
     * players share one throttle.
     */
    static long lastClean;

    /**
     * Real seconds since the last update, clamped to 0.001..0.1. A 0.5 s hitch counts as 0.1 s, so
     * Z cannot jump in one step, and the division by dt in onIce never divides by zero.
     */
    static float dt() {
        return Math.max(0.001f, Math.min(0.1f, GameTime.getInstance().getRealworldSecondsSinceLastUpdate()));
    }

    private Swimmers() {}


    /**
     * The draw is a 35% chance. Any value under "ppSwim" that is not a Boolean, including none,
     * triggers a new draw that overwrites it.
     */
    static boolean isSwimmer(IsoZombie zombie) {
        // Sorteio uma vez por zumbi, guardado no modData.
        KahluaTable modData = zombie.getModData();
        Object decided = modData.rawget("ppSwim");
        if (!(decided instanceof Boolean)) {
            decided = rnd.nextFloat() < SWIMMER_CHANCE ? Boolean.TRUE : Boolean.FALSE;
            modData.rawset("ppSwim", decided);
        }
        return (Boolean) decided;
    }

    /**
     * Returns false when this code leaves the zombie alone: a remote zombie on a client, or one
     * standing on floor. Out of water it returns whatever rescue() returns; in every other case it
     * returns true.
     */
    static boolean zombie(IsoZombie zombie) {
        // Multiplayer: zumbi remoto e' do servidor.
        if (GameClient.client && zombie.isRemoteZombie())
            return false;
        float zReal = zombie.getZ();
        IsoGridSquare current = zombie.getCurrentSquare();
        // A zombie stands on a level when its Z is a whole number, its square is on that level,
        // and the square has solid floor. For example, Z 1.0 on a level-1 square. Its water pose
        // and pitch are then cleared.
        if (zReal == (float) Math.floor(zReal) && current != null
                && current.getZ() == (int) zReal && current.isSolidFloor()) {
            if (zombie.getVariableFloat("PoolPitPitch", 0f) != 0f)
                zombie.setVariable("PoolPitPitch", 0f);
            waterAnim(zombie, false, false, 0f);
            Wading.wade(zombie, false, 1f);
            return false;
        }
        IsoCell cell = IsoWorld.instance.getCell();
        float x = zombie.getX(), y = zombie.getY();
        float surface, gap;
        // null means no water column here. The code uses [0] as the surface level, [1] as the gap
        // down to the bed, and [2] as the drop from that level to the water.
        float[] below = Lakes.column(cell, x, y, zReal, col);
        if (below == null) {
            if (zombie.getVariableFloat("PoolPitPitch", 0f) != 0f)
                zombie.setVariable("PoolPitPitch", 0f);
            waterAnim(zombie, false, false, 0f);
            Wading.wade(zombie, false, 1f);
            return rescue(cell, zombie); // fora da agua -> nao cai no vazio
        }
        surface = below[0]; gap = below[1];
        // A ragdoll gets no Z control. Its live pitch goes to SyleVex.ragdollPitchStart once, and
        // the variable is zeroed so it is not applied again.
        if (zombie.isRagdoll()) {
            // Passa o pitch atual para o ragdoll e zera a variavel.
            float livePitch = zombie.getVariableFloat("PoolPitPitch", 0f);
            if (livePitch != 0f) {
                SyleVex.ragdollPitchStart(zombie, livePitch);
                zombie.setVariable("PoolPitPitch", 0f);
            }
            waterAnim(zombie, false, false, 0f);
            Wading.wade(zombie, false, 1f);
            return true;
        }
        float floorClamp = surface - gap;      // fundo
        float waterLevel = surface - below[2]; // superficie da agua
        /* Raso sob a ponte: o zumbi sobe para o tabuleiro. */
        boolean zBridge = Lakes.isBridge(cell.getGridSquare(
                (int) Math.floor(x), (int) Math.floor(y), (int) surface));
        // This is the highest Z allowed under a bridge deck. For example, surface 1.0 gives 0.25.
        final float riseClamp = surface - BRIDGE_CLEAR;
        // The bed is too close to the deck to fit under it, so the zombie is put on the deck. With
        // surface 1.0 and riseClamp 0.25, a bed at 0.22 is above 0.20 and lifts it.
        if (zBridge && floorClamp > riseClamp - 0.05f && !zombie.isRagdoll()) {
            zombie.setZ(surface);
            zombie.setLastZ(surface);
            zombie.setFallTime(0f);
            zombie.setLastFallSpeed(0f);
            if (zombie.getVariableFloat("PoolPitPitch", 0f) != 0f)
                zombie.setVariable("PoolPitPitch", 0f);
            waterAnim(zombie, false, false, 0f);
            Wading.wade(zombie, false, 1f);
            SyleVex.once("zumbi raso embaixo da ponte subiu para o tabuleiro");
            return true;
        }
        // A pending drop from SyleVex is applied at once, but never below the bed.
        float holeLift = SyleVex.takeLift(zombie);
        if (holeLift > 0f) {
            zReal = Math.max(floorClamp, zReal - holeLift);
            zombie.setZ(zReal);
            zombie.setLastZ(zReal);
        }
        boolean iceHere = Ice.at(cell, x, y, below) > 0f;
        // A zombie counts as on the ice only while it is no more than 0.55 below the water
        // surface. Deeper zombies under ice fall through to water handling.
        if (iceHere && zReal >= waterLevel - 0.55f) {
            waterAnim(zombie, false, false, 0f);
            onIce(zombie, surface, Ice.drawDrop(below), Ice.sand(below));
            // Gelo sobre areia nao quebra.
            if (!Ice.sand(below))
                IceBreaks.person(cell, zombie, (int) surface, waterLevel, dt());
            onIceNow.add(zombie);
            return true;
        }
        // True only on the first tick after the ice branch. If the water there is more than 0.3
        // deep, the zombie is marked as falling through for ICE_FALL_TIME seconds.
        if (onIceNow.remove(zombie) && waterLevel - floorClamp > 0.3f) {
            // Saiu do gelo para agua funda: caiu no gelo quebrado.
            iceFall.put(zombie, new float[] { ICE_FALL_TIME });
            Particles.splash(x, y, waterLevel, 1f, 0.3f);
            Ripples.splash(x, y, 0.9f);
            Ripples.sound(zombie, x, y, waterLevel, "PoolPitSplash");
            SyleVex.once("zumbi caiu no gelo quebrado");
        }
        // Clears the bed-drop value that onIce sets while the zombie is on ice.
        if (zombie.getVariableFloat("PoolPitBedDrop", 0f) != 0f)
            zombie.setVariable("PoolPitBedDrop", 0f);
        boolean swimmer = isSwimmer(zombie);
        // Deep means more than 0.5 of water above the bed. Swimmers float there, and non-swimmers
        // sink.
        boolean deep = (waterLevel - floorClamp) > ZOMBIE_FLOAT; // agua funda
        // Oscilacao de boia, com fase propria por zumbi.
        double phase = (System.identityHashCode(zombie) & 1023) * 0.0061;
        float wave = 0.025f * (float) Math.sin(System.nanoTime() * 1.8e-9 + phase);
        float dt = dt();
        // maxUp and maxDown are rates per second, multiplied by dt in the step below.
        float zTarget, maxUp = 3f, maxDown = SHALLOW_DOWN;
        float pitchTarget = 0f;
        boolean swimPose = false;
        float bendY = 0f;
        // A negative value marks the shallow case. The position slow then comes from zW.
        float swimSpeed;          // < 0: nao controla velocidade
        if (deep && swimmer) {
            zTarget = waterLevel - FLOAT_BELOW + wave;
            pitchTarget = FLOAT_PITCH;
            swimPose = true;
            maxUp = 0.8f; maxDown = SETTLE_SPEED;
            // Com alvo abaixo, acompanha o alvo na profundidade.
            IsoMovingObject tgt = zombie.getTarget();
            // For a target more than 0.15 below the float height, the swimmer heads for the
            // target's Z, kept 0.1 above the bed. The dive angle compares the vertical gap, scaled
            // by STOREY, with the horizontal distance (at least 0.4). It tilts pitch by up to 28°.
            // For example, a 14° dive gives pitch -89 and bendY 0.4. A swimmer well below its
            // float height without such a target bends -0.6 instead.
            if (tgt != null && tgt.getZ() < zTarget - 0.15f) {
                zTarget = Math.max(floorClamp + 0.1f, tgt.getZ());
                float dist = (float) Math.hypot(tgt.getX() - x, tgt.getY() - y);
                float dive = (float) Math.toDegrees(Math.atan2(
                        (zReal - zTarget) * SyleVex.STOREY, Math.max(dist, 0.4f)));
                pitchTarget = FLOAT_PITCH - Math.max(0f, Math.min(28f, dive));
                bendY = Math.max(0f, Math.min(1f, dive / 35f));
                maxDown = DIVE_SPEED;
            } else if (zReal < zTarget - 0.12f)
                bendY = -0.6f;
            // Under ice, the swimmer's target is also capped at 0.7 below the water surface. That
            // keeps it deeper than the 0.55 cutoff for the ice branch.
            swimSpeed = Wading.zombieSwim();
            if (iceHere)
                zTarget = Math.min(zTarget, waterLevel - 0.7f);
        } else if (deep)
            // Nao nadador afunda ate o fundo.
            { zTarget = floorClamp; maxDown = Wading.zombieSink(); swimSpeed = BOTTOM_SLOW; }
        else {
            // In shallow water the zombie stays at the surface level when the bed is within
            // SHORE_SNAP of it or the tile touches the lake edge. Otherwise it walks on the bed.
            boolean bottomRun = floorClamp > surface - SHORE_SNAP
                    || isEdge(cell, (int) Math.floor(x), (int) Math.floor(y), (int) surface);
            zTarget = bottomRun ? surface : floorClamp;
            swimSpeed = -1f;
        }
        // Caiu no gelo quebrado: desce depressa ate perto do fundo.
        float[] fallLeft = iceFall.get(zombie);
        // While the timer runs and the zombie is not yet ICE_FALL_DEPTH under water, its target is
        // pulled near the bottom and it sinks at least 1.8 per second. The entry is removed when
        // either condition ends.
        boolean tombo = fallLeft != null;
        if (tombo) {
            fallLeft[0] -= dt;
            if (fallLeft[0] <= 0f || zReal <= waterLevel - ICE_FALL_DEPTH)
                iceFall.remove(zombie);
            zTarget = Math.min(zTarget, Math.max(floorClamp,
                    waterLevel - ICE_FALL_DEPTH - 0.05f));
            maxDown = Math.max(maxDown, ICE_FALL_SPEED);
        }
        // Under a bridge the target never rises above riseClamp.
        if (zBridge)
            zTarget = Math.min(zTarget, riseClamp); // folga sob o tabuleiro
        // The move is the gap to the target, capped by the rates. For example, a gap of -0.5 with
        // maxDown 0.35 and dt 0.05 moves -0.0175.
        float step = Math.max(-maxDown * dt,
                Math.min(maxUp * dt, zTarget - zReal));
        float zNew = zReal + step;
        // The bed clamp comes first. If riseClamp is below the bed, the bridge clamp gives way to
        // the bed.
        if (zNew < floorClamp) zNew = floorClamp;  // nunca atravessa o chao
        if (zBridge && zNew > riseClamp)
            zNew = Math.max(floorClamp, riseClamp);
        // Nao nadador ainda descendo ate o fundo.
        boolean sinking = deep && !swimmer && zNew > floorClamp + 0.08f;
        zombie.setZ(zNew);
        zombie.setLastZ(zNew);
        zombie.setFallTime(0f);
        Cars.pushOut(zombie, 0.65f);
        float pitch = zombie.getVariableFloat("PoolPitPitch", 0f);
        // Pitch eases toward its target at no more than 110° per second. It is written only when
        // it changes.
        float pitchNew = pitch + Math.max(-PITCH_RATE * dt,
                Math.min(PITCH_RATE * dt, pitchTarget - pitch));
        if (pitchNew != pitch)
            zombie.setVariable("PoolPitPitch", pitchNew);
        // The bottom pose is for a non-swimmer that has finished sinking (within 0.08 of the bed)
        // and has more than BRIDGE_CLEAR of water above it.
        waterAnim(zombie, swimPose, deep && !swimmer && !sinking && (waterLevel - zNew) > BRIDGE_CLEAR, bendY);
        float dNow = waterLevel - zNew;
        // The wading pose needs more than 0.4 of water above the zombie, and the zombie must be
        // neither swimming nor sinking.
        boolean zWade = !swimPose && !sinking && dNow > 0.4f;
        float zW = Wading.factor(dNow, 0.25f, Wading.zombieShallow());
        float zWSpeed = Wading.zombieWade() * Wading.wadeSpeed(dNow)
                * (swimSpeed >= 0f ? Wading.zombieBottom() : 1f);
        Wading.wade(zombie, zWade, zWSpeed);
        // The order decides which case wins: ice fall 0.05, sinking BOTTOM_SLOW, then wading 1.
        // Wading leaves position unslowed and passes zWSpeed to the animation instead. After that
        // comes the deep-water speed, and last the shallow depth factor.
        float slowY = tombo ? 0.05f : sinking ? BOTTOM_SLOW : zWade ? 1f
            : swimSpeed >= 0f ? swimSpeed : zW;
        Wading.slow(zombie, slowY);
        // Ripples appear at the waterline or while swimming. Bubbles appear only for a deep,
        // non-swimming zombie more than 0.3 under.
        if (SyleVex.touchesWater(below, zNew) || swimPose)
            Ripples.mover(zombie, x, y, zNew, waterLevel, 1f);
        if (zNew < waterLevel - 0.3f && !swimPose && deep)
            Bubbles.zombie(x, y, zNew, waterLevel);
        SyleVex.once("zumbis na agua");
        return true;
    }

    /* Variaveis de animacao do zumbi na agua; a curvatura e suavizada por zumbi. */
    static void waterAnim(IsoZombie zombie, boolean swim, boolean wade, float bendY) {
        // So escreve quando o valor muda.
        if (zombie.getVariableBoolean("PoolPitZSwim") != swim)
            zombie.setVariable("PoolPitZSwim", swim);
        // Writes the swim and bottom flags only when they differ, as with the pitch.
        if (zombie.getVariableBoolean("PoolPitZBottom") != wade)
            zombie.setVariable("PoolPitZBottom", wade);
        // An entry is created only when the zombie starts swimming. It is dropped below once the
        // bend is back under 0.01 while not swimming.
        float[] bend = bendNow.get(zombie);
        if (bend == null) {
            // So cria a entrada quando o zumbi nada.
            if (!swim) return;
            bend = new float[1];
            bendNow.put(zombie, bend);
            zombie.setVariable("PoolPitBendY", 0f);
        }
        float alvo = swim ? bendY : 0f;
        // The bend moves toward its target at no more than 2.5 per second. Leaving the water eases
        // it back to zero instead of snapping.
        bend[0] += Math.max(-2.5f * dt(), Math.min(2.5f * dt(), alvo - bend[0]));
        if (Math.abs(zombie.getVariableFloat("PoolPitBend", 0f) - bend[0]) > 0.01f)
            zombie.setVariable("PoolPitBend", bend[0]);
        // Curvatura voltou a zero: solta a entrada.
        if (!swim && Math.abs(bend[0]) < 0.01f)
            bendNow.remove(zombie);
    }

    /* Zumbi em cima do gelo: fica na superficie e pode escorregar. */
    static void onIce(IsoZombie zombie, float surface, float bedDrop, boolean sand) {
        // Holds the zombie at the surface level and clears pitch, wading and position slow.
        zombie.setZ(surface);
        zombie.setLastZ(surface);
        zombie.setFallTime(0f);
        if (zombie.getVariableFloat("PoolPitPitch", 0f) != 0f)
            zombie.setVariable("PoolPitPitch", 0f);
        if (zombie.getVariableFloat("PoolPitBedDrop", 0f) != bedDrop)
            zombie.setVariable("PoolPitBedDrop", bedDrop);
        Wading.wade(zombie, false, 1f);
        Wading.slow(zombie, 1f);
        float dt = dt();
        // The first tick seen on ice only records the position, so no speed and no slip on that
        // tick.
        float[] prev = icePos.get(zombie);
        float x = zombie.getX(), y = zombie.getY();
        if (prev == null) {
            icePos.put(zombie, new float[] { x, y });
            return;
        }
        // Speed is distance per second since the last tick on ice. The position is stored again
        // for the next tick.
        float speed = (float) Math.hypot(x - prev[0], y - prev[1]) / dt;
        prev[0] = x;
        prev[1] = y;
        // A slip needs ice not over sand, a speed of 0.2 to 8, and a zombie that is upright and
        // alive.
        if (!sand && !(speed < 0.2f) && !(speed > 8f) && !zombie.isKnockedDown() && !zombie.isOnFloor()
                && !zombie.isRagdoll() && !zombie.isCrawling() && !zombie.isDead()) {
            // The chance per tick is (0.015 + 0.035·speed) times the Tune.get(41) factor times dt.
            // At speed 2 and dt 0.05, that is 0.00425 times the factor. knockDown gets a random
            // boolean.
            if (rnd.nextFloat() < (SLIP_BASE + SLIP_SPEED * speed) * Tune.get(41) * dt) {
                zombie.knockDown(rnd.nextBoolean());
                SyleVex.once("zumbi escorregou no gelo");
            }
            SyleVex.once("zumbis em cima do gelo");
            return;
        }
    }

    /* Personagem entre andares fora da agua: sobe para o piso de cima se houver
     * agua de piscina ao lado e nenhum piso embaixo. */
    static boolean rescue(IsoCell cell, IsoGameCharacter character) {
        // Only acts on a character whose Z is at least 0.0005 above a whole level.
        float z = character.getZ();
        int level = (int) Math.floor(z);
        if (z - level < 0.0005f) return false;
        int up = level + 1;
        int x = (int) Math.floor(character.getX());
        int y = (int) Math.floor(character.getY());
        IsoGridSquare above = cell.getGridSquare(x, y, up);
        // The character is lifted only when three things hold: solid floor on the level above, no
        // solid floor at its own level, and pool water in the 3x3 around it on the upper level.
        // For example, Z 0.6 under a level-1 floor is moved to 1.0 and its fall is reset.
        if (above != null && above.isSolidFloor()) {
            IsoGridSquare under = cell.getGridSquare(x, y, level);
            if (under != null && under.isSolidFloor()) return false;
            if (!nearWater(cell, x, y, up)) return false;
            character.setZ(up);
            character.setLastZ(up);
            character.setFallTime(0f);
            character.setLastFallSpeed(0f);
            SyleVex.once("saida da agua sem cair no vazio");
            return true;
        }
        return false;
    }

    /* Borda: algum vizinho sem quadrado ou sem lago. */
    static boolean isEdge(IsoCell cell, int x, int y, int z) {
        // Checks the 8 neighbours but not the centre. A missing square counts as an edge, just
        // like a square with no lake object.
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) {
                if (i == 0 && j == 0) continue;
                IsoGridSquare adj = cell.getGridSquare(x + i, y + j, z);
                if (adj == null || Lakes.lakeObject(adj) == null)
                    return true;
            }
        return false;
    }

    /* Ha agua de piscina no quadrado ou num vizinho 3x3. */
    static boolean nearWater(IsoCell cell, int x, int y, int z) {
        // Unlike isEdge, this also checks the centre square.
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) {
                IsoGridSquare adj = cell.getGridSquare(x + i, y + j, z);
                if (adj != null && SyleVex.isPoolWater(adj)) return true;
            }
        return false;
    }

    /* Quem nada limpa sangue e sujeira do corpo e da roupa aos poucos. */
    static void clean(IsoPlayer player) {
        // Runs at most every 500 ms. The elapsed time is capped at 1 s, and the first call only
        // stamps the time, because dt is 0.
        long now = System.currentTimeMillis();
        if (now - lastClean < 500L) return;
        float dt = lastClean == 0L ? 0f : Math.min(1f, (now - lastClean) / 1000f);
        lastClean = now;
        // For example, 700 ms gives 0.084 off each body part's blood and dirt. Clothing levels go
        // down by 100 times that, 8.4, all floored at 0.
        float amount = CLEAN_PER_SECOND * dt;
        if (amount <= 0f) return;
        boolean done = false;
        HumanVisual human = player.getHumanVisual();
        BloodBodyPartType[] parts = BloodBodyPartType.values();
        if (human != null)
            for (BloodBodyPartType part : parts) {
                // MAX is skipped; the other constants are read from the body visual.
                if (part == BloodBodyPartType.MAX) continue;
                float blood = human.getBlood(part);
                float dirt = human.getDirt(part);
                if (blood > 0f) { human.setBlood(part, Math.max(0f, blood - amount)); done = true; }
                if (dirt > 0f) { human.setDirt(part, Math.max(0f, dirt - amount)); done = true; }
            }
        WornItems worn = player.getWornItems();
        for (int i = 0; worn != null && i < worn.size(); ++i) {
            // Worn items that are not Clothing are skipped. For clothing, only its covered parts
            // are cleaned on the item visual.
            if (!(worn.get(i).getItem() instanceof Clothing item)) continue;
            ItemVisual visual = item.getVisual();
            ArrayList<BloodBodyPartType> covered = item.getCoveredParts();
            if (visual != null && covered != null)
                for (BloodBodyPartType part : covered) {
                    float blood = visual.getBlood(part);
                    float dirt = visual.getDirt(part);
                    if (blood > 0f) { visual.setBlood(part, Math.max(0f, blood - amount)); done = true; }
                    if (dirt > 0f) { visual.setDirt(part, Math.max(0f, dirt - amount)); done = true; }
                }
            if (item.getBloodLevel() > 0f) {
                item.setBloodLevel(Math.max(0f, item.getBloodLevel() - amount * 100f));
                done = true;
            }
            if (item.getDirtiness() > 0f) {
                item.setDirtiness(Math.max(0f, item.getDirtiness() - amount * 100f));
                done = true;
            }
        }
        // The model is reset only when some value actually dropped.
        if (done) {
            player.resetModel();
            SyleVex.once("nadando limpa sangue e sujeira");
        }
    }
}

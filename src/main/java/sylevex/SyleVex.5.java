package sylevex;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import se.krka.kahlua.vm.KahluaTable;
import viewpoint.render.MousePick;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;

/**
 * Per-player water effects plus the hooks called from outside (vision, blood on hit, world tick,
 * camera table). All state is static, so every player passed to water shares it, including the
 * frame timers and the last flow sent.
 */
public class SyleVex {

    /**
     * Scratch result buffer for Lakes.column in water. spotCol, bloodCol and shotCol give each
     * other caller its own buffer.
     */
    private static final float[] col = new float[3];

    /** The player temporarily moved onto the zombie's square for the vision
     *  check, and the square it really stands on. */
    private static IsoMovingObject spotWho;
    private static IsoGridSquare spotSquare;
    private static final float[] spotCol = new float[3];

    /**
     * Vision hook: while a player floats at the water surface (off a whole
     * floor level) and the zombie is on another square, the player is parked
     * on the zombie's square until spottedExit, so the zombie can see it.
     */
    public static void spottedEnter(Object zombie, Object player) {
        // Cleared first so that an earlier call which returned early never leaves a player for
        // spottedExit to move back.
        spotWho = null;
        try {
            if (!(zombie instanceof IsoZombie) || !(player instanceof IsoPlayer)) {
                return;
            }
            IsoPlayer p = (IsoPlayer) player;
            // A fractional z, or the PoolPitNoFall flag, marks a floating player.
            if (p.getZ() == (float) Math.floor(p.getZ())
                    && !p.getVariableBoolean("PoolPitNoFall")) {
                return; // on a whole floor level: vanilla vision applies
            }
            IsoGridSquare below = ((IsoZombie) zombie).getCurrentSquare();
            IsoGridSquare above = p.getCurrentSquare();
            if (below == null || above == null || below == above) {
                return;
            }
            IsoCell cell = IsoWorld.instance.getCell();
            float[] res = cell == null ? null
                    : Lakes.column(cell, p.getX(), p.getY(), p.getZ(), spotCol);
            // The player must be no more than 0.62 below the surface. With a surface at 0.9, a z
            // of 0.2 passes (0.82 >= 0.9) and a z of 0.2 under a surface of 0.9 + 0.1 fails.
            if (res == null || p.getZ() + 0.62f < res[0] - res[2]) {
                return; // no water here, or too deep under the surface
            }
            // Both fields are recorded before setCurrent, so spottedExit can always put the player
            // back on its real square.
            spotWho = p;
            spotSquare = above;
            p.setCurrent(below);
            once("zumbis veem quem esta na agua ou no gelo");
        } catch (Throwable t) {
            // With spotWho null, the matching spottedExit does nothing.
            spotWho = null;
        }
    }

    public static void spottedExit() {
        IsoMovingObject who = spotWho;
        if (who == null) {
            return;
        }
        // Cleared before restoring, so a second spottedExit without an enter is a no-op.
        spotWho = null;
        who.setCurrent(spotSquare);
        spotSquare = null;
    }

    /** Per-player water tick: ripples, ice, cars, blood, flow, shots, strokes and more. */
    static void water(IsoPlayer player) {
        IsoCell cell = IsoWorld.instance.getCell();
        if (cell == null) {
            return;
        }

        guard("queda", () -> {
            Ripples.track(player, player.getZ());
            if (player.getVehicle() != null) {
                Ripples.track(player.getVehicle(), player.getVehicle().getZ());
            }
        });
        guard("sons", Ripples::cutSounds);

        guard("gelo", () -> Ice.tick(player));

        guard("peso no gelo", () -> IceBreaks.player(cell, player));

        guard("carros", () -> Cars.tick(cell, player));

        guard("mapa da agua",
                () -> WaterMap.tick(cell, player.getX(), player.getY(), player.getZ()));

        guard("andar na agua", () -> Wading.player(cell, player));
        guard("sangue", () -> Blood.tick(player.getX(), player.getY()));
        guard("corpos", () -> Corpses.tick(cell, player.getX(), player.getY()));
        guard("peixes", () -> Fish.tick(cell, player));
        guard("sangrando", () -> bleeding(cell, player));

        // flow and cabInfo are arrays so the lambdas passed to guard can hand results back. If a
        // pass fails, flow stays zero and cabInfo keeps its starting value.
        float[] flow = new float[2];
        // water line for this player: the car's while it is under water in a
        // vehicle, NaN otherwise; replaced by the lake column below when present
        float[] cabInfo = new float[] {
                player.getVehicle() != null && Cars.playerUnder > 0f
                        ? Cars.playerWaterLine : Float.NaN
        };
        guard("correnteza", () -> {
            if (!player.getVariableBoolean("PoolPitNoFall")) {
                return;
            }
            float[] res = Lakes.column(cell, player.getX(), player.getY(),
                    player.getZ(), col);
            if (res != null) {
                cabInfo[0] = res[0] - res[2]
                        + Relief.waterAt(player.getX(), player.getY());
            }
            if (res != null && touchesWater(res, player.getZ())) {
                Ripples.mover(player, player.getX(), player.getY(),
                        player.getZ(), res[0] - res[2], 1f);
            }

            // current: lake flow scaled by water depth, capped at 0.22
            if (res != null) {
                float depth = res[1];
                // This reduces to res[1] - res[2]. With res = {1, 0.5, 0.1} the slope is 0.4.
                float slope = (res[0] - res[2]) - (res[0] - depth);
                float[] slopeVec = Lakes.flowAt(cell, player.getX(),
                        player.getY(), (int) res[0]);
                if (slopeVec != null && slope > 0.02f) {
                    // The full 0.13 is reached at a slope of 0.35. A slope of 0.175 gives 0.065,
                    // and slopes of 0.02 or less give no current.
                    float step = 0.13f * Math.min(1f, slope / 0.35f);
                    flow[0] = slopeVec[0] * step;
                    flow[1] = slopeVec[1] * step;
                    float drift = (float) Math.hypot(flow[0], flow[1]);
                    // The cap only bites when slopeVec is longer than about 1.69. For example, (3,
                    // 0) * 0.13 = 0.39 is scaled down to 0.22.
                    if (drift > 0.22f) {
                        flow[0] *= 0.22f / drift;
                        flow[1] *= 0.22f / drift;
                    }
                }
            }

            // Runs whenever PoolPitNoFall is set, even where Lakes.column found no water.
            Cars.pushOut(player, 0.7f);
        });
        float cabWaterLine = cabInfo[0];
        // written every tick; NaN = no water line
        Tune.surfaceZ = cabWaterLine;
        guard("correnteza do jogador",
                () -> {
                    setFlow(player, flow[0], flow[1]);
                    // Ripples drift 2.5 times faster than the player is pushed.
                    Ripples.flow(flow[0] * 2.5f, flow[1] * 2.5f);
                });

        guard("tiros", () -> checkShot(cell, player));

        guard("ondinhas",
                () -> Ripples.tick(player.getX(), player.getY()));

        long nowW = System.nanoTime();
        // The first tick gets 0. Later ticks are capped at 0.1 s, so a stall does not produce one
        // large step.
        float dt = lastWater == 0L ? 0f
                : Math.min(0.1f, (nowW - lastWater) * 1e-9f);
        lastWater = nowW;

        guard("bracadas",
                () -> strokes(player, cabWaterLine, dt));

        guard("bolhas e respingos",
                () -> Bubbles.tick(cell, player));

        guard("pedacos de gelo", () -> IceShards.tick(cell));

        guard("plantas boiando", Flora::tick);

        guard("bichos",
                () -> Insects.tick(cell, player));

        guard("molhado",
                () -> Wet.tick(cell, player, dt));

        // localInWater comes from readPlayer and is false until readPlayer has run.
        if (localInWater) {
            guard("limpar",
                    () -> Swimmers.clean(player));
        }
    }

    /** Surface breaststroke splashes when a hand crosses the water line downwards. */
    static void strokes(IsoPlayer player, float waterZ, float dt) {
        Matrix4f place = SyleVex.drawnPlace;
        double[] cam;
        try {
            cam = Ripples.camera();
        } catch (Exception e) {
            return;
        }
        boolean swimming = !Float.isNaN(waterZ)
                && player.getVariableBoolean("PoolPitSwimming")
                && !player.getVariableBoolean("PoolPitDiving")
                && !player.getVariableBoolean("PoolPitDrowning")
                && !player.getVariableBoolean("PoolPitBackSwim");
        AnimationPlayer ap = player.getAnimationPlayer();
        if (!swimming || place == null || cam == null || ap == null) {
            // Forgetting the heights means the next swimming frame cannot count a crossing against
            // a stale pose.
            SyleVex.handPrev[0] = Float.NaN;
            SyleVex.handPrev[1] = Float.NaN;
            return;
        }
        // water line in the drawn place's vertical units
        float surf = (float) ((waterZ - cam[2]) * 2.4494897f);
        long now = System.currentTimeMillis();
        for (int h = 0; h < 2; h++) {
            int idx = ap.getSkinningBoneIndex(HANDS[h], -1);
            if (idx < 0) {
                continue;
            }
            org.lwjgl.util.vector.Matrix4f m = ap.getModelTransformAt(idx);
            if (m == null) {
                continue;
            }
            place.transformPosition(handTmp.set(m.m03, m.m13, m.m23));
            float hy = handTmp.y;
            // A splash needs the hand to start at least 0.03 above the line and end at or below
            // it, and at most one splash per hand every 300 ms.
            if (!Float.isNaN(SyleVex.handPrev[h]) && SyleVex.handPrev[h] > surf + 0.03f
                    && hy <= surf && now - handLast[h] > 300L) {
                handLast[h] = now;
                // Splash coordinates are the camera position minus the hand's drawn offset.
                float sx = (float) (cam[0] - handTmp.x);
                float sz = (float) (cam[1] - handTmp.z);
                Particles.handSplash(sx, sz, waterZ);
                Ripples.impulse(sx, sz, 0.15f);
                Ripples.sound(player, sx, sz, waterZ, "PoolPitStroke");
            }
            SyleVex.handPrev[h] = hy;
        }
    }

    private static final float[] bloodCol = new float[3];
    private static long lastBleed;

    /** Blood stamp in the water from a hit on a character in or near it. */
    public static void bloodSplat(Object target, float power) {
        try {
            if (!(target instanceof IsoGameCharacter)) {
                return;
            }
            IsoGameCharacter z = (IsoGameCharacter) target;
            IsoCell cell = IsoWorld.instance.getCell();
            if (cell == null) {
                return;
            }
            float[] res = Lakes.column(cell, z.getX(), z.getY(), z.getZ(),
                    bloodCol);
            // Only hits at most 0.3 above the surface count. The stamp goes at z + 0.35, but no
            // higher than 0.03 under the surface. With z 0 and a surface of 0.9, that gives 0.35.
            if (res == null || z.getZ() > res[0] - res[2] + 0.3f) {
                return; // no water, or well above it
            }
            // never above the water surface
            Blood.add(z.getX(), z.getY(),
                    Math.min(z.getZ() + 0.35f,
                            res[0] - res[2] - 0.03f),
                    power);
            once("sangue na agua");
        } catch (Throwable t) {
        }
    }

    /**
     * Blood in the water from a bleeding player, scaled by the number of
     * bleeding parts and the frame time (clamped to 0.25s).
     */
    static void bleeding(IsoCell cell, IsoPlayer player) {
        long now = System.nanoTime();
        // The timer moves on before the early returns, so time spent dry is never counted later.
        // The first call gives 0 and the cap is 0.25 s.
        float dt = lastBleed == 0L ? 0f : Math.min(0.25f, (now - lastBleed) * 1e-9f);
        lastBleed = now;
        if (!player.getVariableBoolean("PoolPitNoFall")
                || player.getBodyDamage() == null) {
            return;
        }
        int bleeding = player.getBodyDamage().getNumPartsBleeding();
        if (bleeding <= 0) {
            return;
        }
        float[] res = Lakes.column(cell, player.getX(), player.getY(),
                player.getZ(), bloodCol);
        if (res != null && touchesWater(res, player.getZ())) {
            // Two bleeding parts over 0.1 s add 2 * 0.05 * 0.1 = 0.01.
            Blood.add(player.getX(), player.getY(),
                    Math.min(player.getZ() + 0.3f,
                            res[0] - res[2] - 0.03f),
                    bleeding * 0.05f * dt);
        }
    }

    /** True when there is real water depth and z is below the surface. */
    static boolean touchesWater(float[] res, float z) {
        // With res = {1, 0.5, 0.1}, the surface is 0.9 and the bottom 0.5. The depth of 0.4 is
        // over 0.04, and z must be below 0.88.
        float surface = res[0] - res[2];
        return surface - (res[0] - res[1]) > 0.04f && z < surface - 0.02f;
    }

    private static final long[] handLast = new long[2];
    private static final Vector3f handTmp = new Vector3f();
    private static final String[] HANDS = {"Bip01_R_Hand", "Bip01_L_Hand"};
    private static final float[] handPrev = {Float.NaN, Float.NaN};

    /** Last flow written to the player variables. */
    static float sentFlowX, sentFlowY;

    /** Writes the flow to the player variables only when it changed noticeably. */
    static void setFlow(IsoPlayer player, float x, float y) {
        // The write is skipped only when both axes moved by less than 0.003.
        if (Math.abs(x - sentFlowX) < 0.003f && Math.abs(y - sentFlowY) < 0.003f) {
            return;
        }
        sentFlowX = x;
        sentFlowY = y;
        player.setVariable("PoolPitFlowX", x);
        player.setVariable("PoolPitFlowY", y);
    }

    // shooting
    static float lastShot = Float.NaN;
    private static final float[] shotCol = new float[3];
    // time of the last shot ray handled by rayShot
    static long shotRayUsed;

    /**
     * Splashes shots on the water: a fresh shot ray is used directly; otherwise
     * a change of the PoolPitShot variable marches back along the aim ray.
     */
    static void checkShot(IsoCell cell, IsoPlayer player) {
        if (ShotRay.fresh(shotRayUsed)) {
            shotRayUsed = ShotRay.at;
            rayShot(cell, player);
        }
        float shot = player.getVariableFloat("PoolPitShot", 0f);
        // The first read, and any unchanged value, only records the baseline. A splash needs the
        // variable to change between two reads.
        if (Float.isNaN(lastShot) || shot == lastShot) {
            lastShot = shot;
            return;
        }
        lastShot = shot;
        // For 1500 ms after a shot ray, changes of the variable are ignored, so one shot does not
        // splash twice.
        if (shotRayUsed != 0L && System.currentTimeMillis() - shotRayUsed < 1500L) {
            return; // already handled by the shot ray
        }
        try {
            MousePick.Hit hit = MousePick.aimHit;
            if (hit == null) {
                hit = MousePick.hit;
            }
            if (hit == null) {
                return;
            }
            boolean wasUnderWater = false;
            // This walks backwards from the hit toward the shooter in steps of 0.12, up to 60.
            for (float d = 0f; d < 60f; d += 0.12f) {
                float x = (float) (hit.x() - hit.dirX() * d);
                float y = (float) (hit.y() - hit.dirY() * d);
                // The vertical ray part is divided by the same scale used for the drawn place.
                float z = (float) (hit.z() - hit.dirUp() * d / 2.4494896f);
                float[] res = Lakes.column(cell, x, y, z, shotCol);
                if (res == null) {
                    // If no water shows up within the first 1.5, the ray never went under water
                    // here.
                    if (!wasUnderWater && d > 1.5f) {
                        return;
                    }
                } else {
                    float surface = res[0] - res[2];
                    // Written as a negation, so a NaN z also counts as out of the water.
                    if (!(z <= surface + 0.02f)) {
                        // crossed the surface coming out of the water
                        if (wasUnderWater) {
                            // Shots that came up through ice crack it instead of splashing.
                            if (Ice.at(cell, x, y, res) > 0f) {
                                iceShot(player, x, y, surface, (int) res[0]);
                                return;
                            }
                            shotSplash(player, x, y, surface);
                            once("tiro na agua faz onda");
                        }
                        return;
                    }
                    wasUnderWater = true;
                }
            }
        } catch (Throwable t) {
        }
    }

    /** Splash of a shot on open water, sized by the held weapon. */
    static void shotSplash(IsoPlayer player, float x, float y, float surface) {
        // power = clamp(0.45 + 0.45 * maxDamage, 0.5, 2.4). A max damage of 2 gives 1.35. Pellets
        // are clamped to 1..8.
        float power = 1.2f;
        int pellets = 1;
        try {
            if (player.getPrimaryHandItem() instanceof HandWeapon weapon) {
                power = Math.max(0.5f, Math.min(2.4f, 0.45f + weapon.getMaxDamage() * 0.45f));
                pellets = Math.max(1, Math.min(8, weapon.getProjectileCount()));
            }
        } catch (Throwable t) {
        }
        Ripples.sound(null, x, y, surface, "PoolPitBulletWater");
        if (pellets <= 1) {
            Ripples.splash(x, y, 0.6f + power * 0.35f);
            Particles.splash(x, y, surface, power, 0.03f);
            return;
        }
        // Each pellet lands up to 0.25 away on each axis, with smaller splashes than a single
        // shot.
        Random random = new Random();
        for (int p = 0; p < pellets; p++) {
            float px = x + (random.nextFloat() - 0.5f) * 0.5f;
            float py = y + (random.nextFloat() - 0.5f) * 0.5f;
            Ripples.splash(px, py, 0.35f + power * 0.15f);
            Particles.splash(px, py, surface, power * 0.4f, 0.02f);
        }
    }

    /** Marches the shot ray and splashes at the first point under the surface. */
    static void rayShot(IsoCell cell, IsoPlayer player) {
        // Starting as above means a ray whose first sample is already under the surface splashes
        // right there.
        boolean above = true;
        double len = ShotRay.len;
        // Sampling starts 0.3 from the origin and steps by 0.08 up to just past the ray's length.
        for (double d = 0.3; d <= len + 0.05; d += 0.08) {
            float x = (float) (ShotRay.ox + ShotRay.dx * d);
            float y = (float) (ShotRay.oy + ShotRay.dy * d);
            float z = ShotRay.zAt(d);
            float[] res = Lakes.column(cell, x, y, z, shotCol);
            if (res == null) {
                above = true;
            } else {
                float surface = res[0] - res[2];
                if (z > surface + 0.01f) {
                    above = true;
                } else if (above) {
                    if (Ice.at(cell, x, y, res) > 0f) {
                        iceShot(player, x, y, surface, (int) res[0]);
                    } else {
                        shotSplash(player, x, y, surface);
                        once("tiro na agua faz onda");
                    }
                    return;
                }
            }
        }
    }

    /** Shot on ice: sound, ice particles, marks and cracks around each pellet. */
    static void iceShot(IsoPlayer player, float x, float y, float surface, int level) {
        float power = 1.2f;
        int pellets = 1;
        try {
            if (player.getPrimaryHandItem() instanceof HandWeapon weapon) {
                power = Math.max(0.5f, Math.min(2.4f, 0.45f + weapon.getMaxDamage() * 0.45f));
                pellets = Math.max(1, Math.min(8, weapon.getProjectileCount()));
            }
        } catch (Throwable t) {
        }
        Ripples.sound(null, x, y, surface, "IcePickHit");
        Random random = new Random();
        IsoCell cell = IsoWorld.instance.getCell();
        // Cracked cells from all pellets are gathered here, so breakCells runs once per shot.
        HashMap map = new HashMap<>();
        for (int p = 0; p < pellets; p++) {
            float px = pellets > 1 ? x + (random.nextFloat() - 0.5f) * 0.5f : x;
            float py = pellets > 1 ? y + (random.nextFloat() - 0.5f) * 0.5f : y;
            Particles.iceBurst(px, py, surface, pellets > 1 ? power * 0.45f : power);
            IceMarks.add(px, py, pellets > 1 ? power * 0.4f : power);
            if (cell != null) {
                float ice = IceBreaks.cellIce(px, py,
                        Ice.of(cell.getGridSquare((int) Math.floor(px), (int) Math.floor(py), level)));
                // The crack radius is 0.05 + 0.05 * power for one pellet, or 0.06 per pellet,
                // times 1.6 - 0.6 * min(1, ice). One pellet at power 1.35 on ice of 0.5 gives
                // 0.1175 * 1.3 ≈ 0.153.
                if (ice > 0f) {
                    // thinner ice cracks wider
                    IceBreaks.circle(cell, px, py,
                            (pellets > 1 ? 0.06f : 0.05f + 0.05f * power) * (1.6f - 0.6f * Math.min(1f, ice)),
                            level, map);
                    IceBreaks.point(cell, px, py, level, map);
                }
            }
        }
        if (cell != null) {
            IceBreaks.breakCells(cell, map, level, x, y, 0.5f, true);
        }
        once("tiro no gelo (lascas)");
    }

    static Field mouseHit;
    static volatile boolean localInWater;
    static volatile float under;
    static boolean wasUnder;
    static volatile long exitAt;
    static IsoPlayer lastPlayer;
    static float lastX, lastY;
    static volatile org.joml.Matrix4f eyeFix;
    /** The place transform the hands are drawn with. */
    static volatile org.joml.Matrix4f drawnPlace;
    static Field lookYaw;

    static Field thirdActive;

    /**
     * Caches the local player's water state: in water, submersion depth
     * (including a submerged car) and the time it last came up.
     */
    static void readPlayer(IsoPlayer player) {
        // A different player object, or a dead one, must not inherit the surfacing time or the eye
        // fix.
        if (player != lastPlayer || player.isDead()) {
            // new body or death: reset the shared state
            lastPlayer = player;
            wasUnder = false;
            exitAt = 0L;
            eyeFix = null;
            if (player.isDead()) {
                under = 0f;
                localInWater = false;
                return;
            }
        }
        localInWater = player.getVariableBoolean("PoolPitBlock");
        // The player counts as under water when either its own variable or the car it sits in is
        // submerged.
        under = Math.max(player.getVariableFloat("PoolPitUnder", 0f),
                player.getVehicle() == null ? 0f : Cars.playerUnder);
        // exitAt is set only on the falling edge past 0.5, which starts the lensWet fade.
        boolean now = under > 0.5f;
        if (wasUnder && !now) {
            exitAt = System.currentTimeMillis();
        }
        wasUnder = now;
        lastX = player.getX();
        lastY = player.getY();
    }

    /**
     * World tick without a live local player: clears the player water state
     * and keeps the corpses around the last known position ticking.
     */
    public static void worldTick() {
        try {
            IsoPlayer local = IsoPlayer.getInstance();
            // A live local player is handled through readPlayer and water, so nothing is reset
            // here.
            if (local != null && !local.isDead()) {
                return;
            }
            under = 0f;
            localInWater = false;
            wasUnder = false;
            exitAt = 0L;
            eyeFix = null;
            IsoCell cell = IsoWorld.instance.getCell();
            // Corpses keep ticking only once some player has been read, around its last position.
            if (cell != null && lastPlayer != null) {
                Corpses.tick(cell, lastX, lastY);
            }
        } catch (Throwable t) {
        }
    }

    /** Wet lens amount: 1 right after surfacing, fading to 0 over 5 seconds. */
    public static float lensWet() {
        long exit = exitAt;
        if (exit == 0L) {
            return 0f;
        }
        // 2.5 s after surfacing this gives 0.5. Before any surfacing it is 0.
        float t = (System.currentTimeMillis() - exit) / 5000f;
        return t >= 1f ? 0f : 1f - t;
    }

    private static long lastWater;
    private static final Map<String, Long> guardLog = new ConcurrentHashMap<>();

    /** One failing pass must not silence the rest of the tick. */
    static void guard(String name, Runnable pass) {
        try {
            pass.run();
        } catch (Throwable t) {
            // log each pass's error at most once per 30s
            long now = System.currentTimeMillis();
            Long last = guardLog.get(name);
            // Errors are logged per pass name at most once every 30 s. Passes that share a name
            // share this limit.
            if (last == null || now - last > 30000L) {
                guardLog.put(name, now);
                log("erro em " + name + ": " + t);
            }
        }
    }

    /**
     * Fills the Lua "cam" table: view active, pitch, third person, yaw and
     * the mouse ray direction when there is one.
     */
    static void writeCamera(se.krka.kahlua.vm.KahluaTable hud) {
        Object camObj = hud.rawget("cam");
        if (!(camObj instanceof KahluaTable)) {
            return;
        }
        se.krka.kahlua.vm.KahluaTable cam = (se.krka.kahlua.vm.KahluaTable) camObj;
        cam.rawset("active", viewActive() ? Boolean.TRUE : Boolean.FALSE);
        cam.rawset("pitch", cameraPitch());
        try {
            // Reflective lookups are cached once found and retried on every call while they fail.
            if (thirdActive == null) {
                thirdActive = Class.forName("viewpoint.core.View").getField("thirdPerson");
            }
            cam.rawset("third", thirdActive.getBoolean(null) ? Boolean.TRUE : Boolean.FALSE);
        } catch (Throwable t) {
            cam.rawset("third", Boolean.FALSE);
        }
        try {
            if (lookYaw == null) {
                lookYaw = Class.forName("viewpoint.input.Look").getField("yaw");
            }
            // Lua may force the look yaw
            Object forced = cam.rawget("forceYaw");
            // Only a Double is accepted, since Kahlua numbers are Doubles. Any other value leaves
            // the yaw alone.
            if (forced instanceof Double) {
                lookYaw.setFloat(null, ((Double) forced).floatValue());
            }
            cam.rawset("yaw", (double) lookYaw.getFloat(null));
        } catch (Throwable t) {
            // On failure the yaw is cleared, so Lua sees nil rather than an old value.
            cam.rawset("yaw", null);
        }
        try {
            if (mouseHit == null) {
                mouseHit = Class.forName("viewpoint.render.MousePick").getField("hit");
            }
            Object hit = mouseHit.get(null);
            if (hit != null) {
                // The hit is read reflectively. Any failure reports hasDir false.
                Class<?> hitCls = hit.getClass();
                cam.rawset("dirX", ((Number) hitCls.getMethod("dirX").invoke(hit)).doubleValue());
                cam.rawset("dirY", ((Number) hitCls.getMethod("dirY").invoke(hit)).doubleValue());
                cam.rawset("dirUp", ((Number) hitCls.getMethod("dirUp").invoke(hit)).doubleValue());
                cam.rawset("hasDir", Boolean.TRUE);
            } else {
                cam.rawset("hasDir", Boolean.FALSE);
            }
        } catch (Throwable t) {
            cam.rawset("hasDir", Boolean.FALSE);
        }
    }
}

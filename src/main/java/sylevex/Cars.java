package sylevex;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import se.krka.kahlua.vm.KahluaTable;

import viewpoint.core.Frame;

import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.physics.Bullet;
import zombie.core.physics.CarController;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

/**
 * Cars in water: a car wades through shallow water, floats once deep enough, then sinks to the bed and stays sunk.
 * A car on a frozen cell rides on the ice with reduced grip. The resulting pose is applied to the car model and to
 * the seated player's eye.
 */
public final class Cars {
    private Cars() {}

    /** Car height (m) and the submerged fraction at which a wading car starts to float. */
    static final float CAR_H = 0.62f, FLOAT_AT = 0.90f;
    /** Seconds a car floats before it starts sinking, and seconds the sinking takes. */
    static final float FLOAT_SECONDS = 12f;  
    static final float SINK_SECONDS = 8f;    
    static final float NOSE_FLOAT = 0.07f, NOSE_SINK = 0.42f;

    /** Scale from pose heights and slopes to model units. */
    static final float STOREY = 2.4494896f;

    /** Live car poses: vehicle -> {height offset, roll, x tilt, y tilt}. */
    static final java.util.Map<BaseVehicle, float[]> pose = new java.util.concurrent.ConcurrentHashMap<>();
    /** Max horizontal speed while a car wades; 0 once it floats, sinks or is sunk. */
    static final java.util.Map<BaseVehicle, Float> maxSpeed = new java.util.concurrent.ConcurrentHashMap<>();
    /** Cars currently on a frozen cell. */
    static final java.util.Set<BaseVehicle> onIce = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** 1 when the local player's eye is under water inside their car (mirrored to PoolPitCarUnder), plus eye height and water line. */
    static volatile float playerUnder, playerEyeZ, playerWaterLine;
    private static float sentUnder = -1f;
    private static final float[] col = new float[3];
    private static long last;

    /** Boats and aircraft are never treated as cars. Matched on the lower-cased script full name. */
    private static final String[] NOT_CARS = { "heli", "huey", "uh1", "uh-1", "chopper", "plane", "aircraft",
            "airplane", "jet", "cessna", "boat", "yacht", "ship", "canoe", "kayak", "raft", "sail", "dinghy",
            "jetski", "aquatsar", "hovercraft" };
    /** full script name -> exempt (not a car), cached per script. */
    private static final java.util.Map<String, Boolean> exemptScripts = new java.util.concurrent.ConcurrentHashMap<>();

    /** Character radius added to the car's half extents when pushing characters out. */
    static final float BODY_RADIUS = 0.30f;
    private static final Vector3f fwdTmp = new Vector3f();

    static void tick(IsoCell c, IsoPlayer lp) {
        long now = System.currentTimeMillis();
        if (now - last < 50) return;
        // The first tick assumes 50 ms. Later ticks are capped at 0.5 s so that a stall cannot
        // jump the timers.
        float dt = last == 0 ? 0.05f : Math.min(0.5f, (now - last) / 1000f);
        last = now;
        Set<BaseVehicle> live = c.getVehicles();
        float under = 0f;
        for (BaseVehicle v : live) {
            // Only cars within 120 on each axis of the local player are simulated. Cars farther
            // away keep their stored state until they come back in range.
            if (Math.abs(v.getX() - lp.getX()) > 120f || Math.abs(v.getY() - lp.getY()) > 120f) continue;
            try { under = Math.max(under, update(c, v, dt, lp.getVehicle() == v)); }
            catch (Throwable t) { SyleVex.log("carro na agua falhou: " + t); }
        }
        // Entries for vehicles no longer in the cell are dropped, so the maps never hold unloaded
        // cars.
        pose.keySet().retainAll(live);
        maxSpeed.keySet().retainAll(live);
        lastSync.keySet().retainAll(live);
        onIce.retainAll(live);
        playerUnder = under;
        // The animation variable is written only when the value changes. sentUnder starts at -1,
        // which forces the first write.
        if (under != sentUnder) { sentUnder = under; lp.setVariable("PoolPitCarUnder", under); }
    }
/** true for vehicles that are not cars (boats, aircraft, wheel-less craft) or are marked ppIgnore. */
    static boolean exempt(BaseVehicle v) {
        try {
            if (v.getModData().rawget("ppIgnore") != null) return true;
            zombie.scripting.objects.VehicleScript script = v.getScript();
            if (script == null) return false;
            String name = script.getFullName();
            if (name == null) return false;
            Boolean cached = exemptScripts.get(name);
            if (cached != null) return cached;
            String low = name.toLowerCase(java.util.Locale.ROOT);
            boolean e = false;
            for (String s : NOT_CARS) if (low.contains(s)) { e = true; break; }
            // Results are cached per script name, so the substring scan and wheel check run only
            // once per script. Any error counts the vehicle as a car.
            if (!e && script.getWheelCount() == 0) e = true;   // wheel-less craft (boats, choppers) is not a car
            exemptScripts.put(name, e);
            if (e) SyleVex.log("veiculo ignorado na agua (nao e carro): " + name);
            return e;
        } catch (Throwable t) { return false; }
    }

    /**
     * Advances one car's water state (wade, float, sink, sunk or ice) and its pose; returns 1 when the local driver's
     * eye is under water, else 0.
     */
    static float update(IsoCell c, BaseVehicle v, float dt, boolean driverHere) {
        KahluaTable md = v.getModData();
        String st = (md.rawget("ppCar") instanceof String s) ? s : null;
        float[] column = exempt(v) ? null : Lakes.column(c, v.getX(), v.getY(), v.getZ(), col);
        // a client that does not own this car only follows the replicated state
        if (GameClient.client && !authority(v, md, st)) {
            return follow(c, v, md, st, column, dt, driverHere);
        }
        if (column == null) {
            onIce.remove(v);
            if (st != null) {
                // Leaving the water clears the stored state and tells the server with a forced
                // "none".
                md.rawset("ppCar", null); md.rawset("ppT", null); md.rawset("ppY", null);
                sync(v, "none", 0f, 0f, true);
            }
            pose.remove(v);
            maxSpeed.remove(v);
            return 0f;
        }
        float depth = column[1], ground = column[2];
        // a car already floating or sinking stays in the water; otherwise it is in the water unless the cell is frozen
        if ((st != null && !st.equals("wade") && !st.equals("ice")) || !(Ice.at(c, v.getX(), v.getY(), column) > 0f)) {
            onIce.remove(v);
            // Leaving the ice resumes as wading, so the float check below runs again from the
            // current depth.
            if ("ice".equals(st)) st = "wade";
            IceBreaks.car(c, v, column, st == null ? "wade" : st, dt);
            // h is the water depth as a fraction of car height. For example, 0.56 of water over a
            // 0.62 car gives about 0.90, the point where the car floats.
            float h = (depth - ground) / CAR_H;
            float tt = (md.rawget("ppT") instanceof Double d0) ? d0.floatValue() : 0f;
            float base = -ground - CAR_H * 0.55f;
            float wy = -depth;
            float wz = 0f, bub = 0f;
            double phase = System.nanoTime() * 1e-9 + (System.identityHashCode(v) & 0xff) * 0.1;
            if (st == null || st.equals("wade")) {
                st = "wade";
                // Once afloat, tt restarts so that FLOAT_SECONDS counts from this moment. A wading
                // car deeper than 0.6 of its height stalls its engine.
                if (h >= FLOAT_AT) { st = "float"; tt = 0f; } else if (h > 0.6f && v.isEngineRunning()) v.shutOff();
            }
            if (st.equals("float")) {
                tt += dt;
                wy = base + 0.03f * (float) Math.sin(phase * 1.6);   
                bub = 1.2f; wz = 0.035f * (float) Math.sin(phase * 1.1);
                // The flood request is made only once, on the float-to-sink transition.
                if (tt >= FLOAT_SECONDS) { st = "sink"; tt = 0f; flood(v); }
            } else if (st.equals("sink")) {
                tt += dt;
                // Smoothstep of the sink progress: e eases from 0 to 1 with zero slope at both
                // ends, so the hull starts and ends its descent gently. At half time (tt = 4 s) f
                // = 0.5 gives e = 0.5.
                float f = Math.min(1f, tt / SINK_SECONDS), e = f * f * (3f - 2f * f);  
                wy = base + (-depth - base) * e;   
                wz = 0.035f * (1f - e) * (float) Math.sin(phase * 1.1);
                bub = 3f + 28f * (1f - e);
                if (e >= 1f) st = "sunk";
            } else if (st.equals("sunk")) {
                wy = -depth;   
            }
            if (!st.equals("wade")) {
                if (v.isEngineRunning()) v.shutOff();
                // stop the physics once the car has slowed down, or right away when it is no longer just floating
                float spd = Math.abs(v.getCurrentSpeedKmHour()) / 3.6f;
                if (v.isPhysicsActive() && (spd < 0.6f || !st.equals("float"))) v.setPhysicsActive(false);
            }
            // The bed slope is blended in while sinking, so a floating car stays level and a sunk
            // one settles onto the bed's tilt.
            float slopeBlend = (st.equals("wade") || st.equals("sunk")) ? 1f : (st.equals("sink") ? Math.min(1f, tt / SINK_SECONDS) : 0f);
            float plx = 0f, ply = 0f;
            if (slopeBlend > 0f) {
                float x = v.getX(), y = v.getY(), z = v.getZ(), e = TILT_REACH;
                // Central difference of the bed depth over ±1.2 in x and y. The slope is then
                // scaled by STOREY into model units.
                float gx = (bedDepth(c, x + e, y, z) - bedDepth(c, x - e, y, z)) / (2f * e);
                float gy = (bedDepth(c, x, y + e, z) - bedDepth(c, x, y - e, z)) / (2f * e);
                plx = -gx * STOREY * slopeBlend;
                ply = -gy * STOREY * slopeBlend;
            }
            float noseDip = 0f;
            if (st.equals("float")) noseDip = NOSE_FLOAT * Math.min(1f, tt / 2f);
            else if (st.equals("sink")) {
                float f = Math.min(1f, tt / SINK_SECONDS);
                // The nose dip rises from NOSE_FLOAT to NOSE_SINK over the first 30% of the sink
                // and falls back over the last 25%, so a sunk car rests level on the bed. At f =
                // 0.5 both smooth terms are 1 and 0, giving the full 0.42.
                noseDip = NOSE_FLOAT + (NOSE_SINK - NOSE_FLOAT) * smooth(f / 0.30f) * (1f - smooth((f - 0.75f) / 0.25f));
            }
            if (noseDip != 0f) {
                v.getForwardVector(fwdTmp);
                float hh = (float) Math.sqrt(fwdTmp.x * fwdTmp.x + fwdTmp.z * fwdTmp.z);
                // The nose tilt is applied along the horizontal forward direction, pushing the
                // plane toward the front. It is skipped when the forward vector points nearly
                // straight up or down.
                if (hh > 1e-4f) { plx += noseDip * (-fwdTmp.x / hh); ply += noseDip * (-fwdTmp.z / hh); }
            }
            float prevY = (md.rawget("ppY") instanceof Double dY) ? dY.floatValue() : 0f;
            float yRate = st.equals("wade") ? 1.5f : 0.6f;   
            // The height moves toward the target by at most yRate per second. With a rate of 0.6
            // and dt = 0.05, one tick moves it at most 0.03 even when the target jumps.
            float cmdY = prevY + Math.max(-yRate * dt, Math.min(yRate * dt, wy - prevY));
            // A state change forces an immediate sync past the 500 ms throttle.
            boolean changed = !st.equals(md.rawget("ppCar"));
            md.rawset("ppCar", st); md.rawset("ppT", (double) tt); md.rawset("ppY", (double) cmdY);
            sync(v, st, tt, cmdY, changed);
            float[] prev = pose.get(v);
            // The tilt is eased with a rate of 4 per second and k is capped at 1, so a long frame
            // never overshoots. A new pose takes the raw tilt at once.
            float k = Math.min(1f, dt * 4f);   
            float plxS = prev == null ? plx : prev[2] + (plx - prev[2]) * k;
            float plyS = prev == null ? ply : prev[3] + (ply - prev[3]) * k;
            pose.put(v, new float[] { cmdY, wz, plxS, plyS });
            // The wading cap falls with depth: 34 when dry, 34 × (1 − 1.3h), floored at 1.5. At h
            // = 0.5 this gives 34 × 0.35 = 11.9. Any state other than wade gets 0.
            maxSpeed.put(v, st.equals("wade") ? Math.max(1.5f, 34f * (1f - Math.min(1f, h * 1.3f))) : 0f);
            float surface = column[0];               
            Ripples.mover(v, v.getX(), v.getY(), surface - ground, surface - ground, 3f);
            Bubbles.car(v, v.getX(), v.getY(), surface + cmdY, CAR_H, surface - ground, bub, dt);
            SyleVex.once("carros na agua");
            if (!driverHere) return 0f;
            float eyeZ = cmdY + 0.5f;   
            playerEyeZ = surface + eyeZ;
            playerWaterLine = surface - ground;
            // The eye counts as under water when it is below the water line at -ground relative to
            // the surface.
            return eyeZ < -ground ? 1f : 0f;   
        }
        float prevI = (md.rawget("ppY") instanceof Double dI) ? dI.floatValue() : 0f;
        // On ice, the height eases toward the ice drop at 1.5 per second, using the same ppY key
        // as the water states.
        float targetY = -Ice.drawDrop(column);   
        float nowY = prevI + Math.max(-1.5f * dt, Math.min(1.5f * dt, targetY - prevI));
        boolean changed = !"ice".equals(st);
        md.rawset("ppCar", "ice"); md.rawset("ppT", 0.0); md.rawset("ppY", (double) nowY);
        sync(v, "ice", 0f, nowY, changed);
        pose.put(v, new float[] { nowY, 0f, 0f, 0f });
        maxSpeed.remove(v);
        onIce.add(v);
        SyleVex.once("carros no gelo");
        IceBreaks.car(c, v, column, "ice", dt);
        return 0f;
    }

    /** Smoothstep of f clamped to [0, 1]. */
    static float smooth(float f) {
        float t = Math.max(0f, Math.min(1f, f));
        return t * t * (3f - 2f * t);
    }

    /** Pushes a character out of the footprint of a car in the water when their heights overlap. */
    static void pushOut(IsoGameCharacter u, float height) {
        if (pose.isEmpty() || u == null) return;
        float x = u.getX(), y = u.getY(), z = u.getZ();
        for (Map.Entry<BaseVehicle, float[]> en : pose.entrySet()) {
            BaseVehicle v = en.getKey();
            if (onIce.contains(v)) continue;
            float dx = x - v.getX(), dy = y - v.getY();
            if (dx * dx + dy * dy > 16f) continue;
            // The hull height is the car's floor level plus the stored drop in pose[0]. Characters
            // entirely above or below the hull's CAR_H span are ignored.
            float hullZ = (float) Math.floor(v.getZ() + 0.01f) + en.getValue()[0];
            if (z > hullZ + CAR_H || z + height < hullZ) continue;
            // a swimmer above the lower part of the hull is not pushed
            if (u.getVariableBoolean("PoolPitInWater") && z > hullZ + 0.27899998f) continue;
            v.getForwardVector(fwdTmp);
            float fx = fwdTmp.x, fz = fwdTmp.z;
            float len = (float) Math.sqrt(fx * fx + fz * fz);
            if (len < 1e-4f) continue;
            float ax = fx / len, ay = fz / len;
            Vector3f ext = v.getScript() == null ? null : v.getScript().getExtents();
            float halfLen = (ext == null ? 4.5f : ext.z) * 0.5f + BODY_RADIUS;
            float halfWid = (ext == null ? 1.9f : ext.x) * 0.5f + BODY_RADIUS;
            float along = dx * ax + dy * ay;
            // along and side are the character's coordinates in the car's frame. The footprint is
            // inflated by BODY_RADIUS.
            float side = -dx * ay + dy * ax;
            if (Math.abs(along) >= halfLen || Math.abs(side) >= halfWid) continue;
            // move out through the nearest side of the footprint
            if (halfLen - Math.abs(along) < halfWid - Math.abs(side)) along = (along < 0f ? -1 : 1) * halfLen;
            else side = (side < 0f ? -1 : 1) * halfWid;
            float nx = v.getX() + along * ax - side * ay;
            float ny = v.getY() + along * ay + side * ax;
            u.setX(nx);
            u.setY(ny);
            // Last and next positions are set too, so the movement step does not carry the
            // character back inside.
            u.setLastX(nx);
            u.setLastY(ny);
            u.setNextX(nx);
            u.setNextY(ny);
            // The local position is updated so that any later cars are tested against the pushed
            // location.
            x = nx;
            y = ny;
            SyleVex.once("colisao com carros na agua");
        }
    }

    static final float TILT_REACH = 1.2f;
    private static final float[] tiltCol = new float[3];

    /** Bed depth of the water column at a point, 0 when there is no water. */
    static float bedDepth(IsoCell c, float x, float y, float z) {
        float[] column = Lakes.column(c, x, y, z, tiltCol);
        return column == null ? 0f : column[1];
    }

    /** Whether this client simulates the car: its recorded owner (or anyone while it has no state), else its driver. */
    static boolean authority(BaseVehicle v, KahluaTable md, String st) {
        IsoPlayer me = IsoPlayer.getInstance();
        if (me == null) return false;
        // With a recorded owner, only that player simulates, unless the car has no state yet, in
        // which case anyone may. Without an owner, the driver simulates.
        if (md.rawget("ppOwner") instanceof Double owner) return owner.intValue() == me.getOnlineID() || st == null;
        return v.getDriver() == me;
    }

    private static final Map<BaseVehicle, Long> lastSync = new ConcurrentHashMap<>();

    /** Sends the car's water state to the server, at most every 500 ms unless forced. */
    static void sync(BaseVehicle v, String st, float tt, float y, boolean force) {
        if (!GameClient.client) return;
        long now = System.currentTimeMillis();
        Long prev = lastSync.get(v);
        if (!force && prev != null && now - prev < 500) return;
        lastSync.put(v, now);
        try {
            KahluaTable args = LuaManager.platform.newTable();
            args.rawset("id", (double) v.getId());
            args.rawset("st", st);
            args.rawset("t", (double) tt);
            args.rawset("y", (double) y);
            GameClient.instance.sendClientCommand(IsoPlayer.getInstance(), "PoolPit", "car", args);
            // After "none", the throttle entry is dropped, so the next sync of this car goes out
            // at once.
            if (st.equals("none")) lastSync.remove(v);
        } catch (Throwable t) { }
    }

    /** Client view of a car owned by another end: follows the replicated state with eased height, without simulating the water itself. */
    static float follow(IsoCell c, BaseVehicle v, KahluaTable md, String st, float[] column, float dt, boolean driverHere) {
        if (column == null || st == null) { pose.remove(v); maxSpeed.remove(v); onIce.remove(v); return 0f; }
        float surface = column[0], ground = column[2];
        if (st.equals("ice")) {
            onIce.add(v);   
            pose.put(v, new float[] { (md.rawget("ppY") instanceof Double dI2) ? dI2.floatValue() : -ground, 0f, 0f, 0f });
            return 0f;
        }
        onIce.remove(v);
        float targetY = (md.rawget("ppY") instanceof Double d) ? d.floatValue() : -column[1];
        float[] prev = pose.get(v);
        // The follower eases toward the replicated height at 1.5 per second instead of snapping
        // between updates.
        float nowY = prev == null ? targetY : prev[0] + Math.max(-1.5f * dt, Math.min(1.5f * dt, targetY - prev[0]));
        double phase = System.nanoTime() * 1e-9 + (System.identityHashCode(v) & 0xff) * 0.1;
        float wz = st.equals("float") ? 0.035f * (float) Math.sin(phase * 1.1) : 0f;
        float plx = 0f, ply = 0f;
        if (st.equals("wade") || st.equals("sunk")) {
            float x = v.getX(), y = v.getY(), z = v.getZ(), e = TILT_REACH;
            plx = -(bedDepth(c, x + e, y, z) - bedDepth(c, x - e, y, z)) / (2f * e) * STOREY;
            ply = -(bedDepth(c, x, y + e, z) - bedDepth(c, x, y - e, z)) / (2f * e) * STOREY;
        }
        pose.put(v, new float[] { nowY, wz, plx, ply });
        Bubbles.car(v, v.getX(), v.getY(), surface + nowY, CAR_H, surface - ground, st.equals("float") ? 1.2f : st.equals("sink") ? 12f : 0f, dt);
        Ripples.mover(v, v.getX(), v.getY(), surface - ground, surface - ground, 3f);
        if (!driverHere) return 0f;
        float eyeZ = nowY + 0.5f;   
        playerEyeZ = surface + eyeZ;
        playerWaterLine = surface - ground;
        return eyeZ < -ground ? 1f : 0f;   
    }

    /** Floods the car: a client asks the server to do it; otherwise the engine is wrecked and stopped here. */
    static void flood(BaseVehicle v) {
        if (zombie.network.GameClient.client) {
            try {
                KahluaTable args = zombie.Lua.LuaManager.platform.newTable();
                args.rawset("id", (double) v.getId());
                zombie.network.GameClient.instance.sendClientCommand(IsoPlayer.getInstance(), "PoolPit", "flood", args);
            } catch (Throwable t) { }
            return;
        }
        VehiclePart eng = v.getParts().getEngine();
        if (eng != null && eng.getCondition() > 0) { eng.setCondition(0); v.transmitPartCondition(eng); }
        if (v.isEngineRunning()) v.shutOff();
    }

    /** Scratch velocity for limitSpeed, which caps a wading car at its maxSpeed. */
    private static final Vector3f velocity = new Vector3f();
    static final float WATER_DRAG = 0.012f;   

    public static void limitSpeed(BaseVehicle vehicle) {
        Float cap = maxSpeed.get(vehicle);
        if (cap == null) return;                                      // dry: native physics only
        try {
            vehicle.getLinearVelocity(velocity);
            velocity.y = 0f;
            float sp = velocity.length();
            // Above the cap, velocity is scaled by cap/sp but never by less than 1 − WATER_DRAG
            // per call. At sp = 10 and cap = 5, the ratio 0.5 is raised to 0.988, so the car slows
            // gradually.
            if (sp > cap) Bullet.setVehicleVelocityMultiplier(vehicle.vehicleId, cap, Math.max(cap / sp, 1f - WATER_DRAG));
        } catch (Throwable t) { }
    }

    public static void iceGrip(BaseVehicle vehicle) {
        if (gripBroken || vehicle == null || onIce.isEmpty() || !onIce.contains(vehicle)) return;
        try {
            if (wheelParams == null) {                       // cached reflective access to BaseVehicle.wheelParams
                Field f = BaseVehicle.class.getDeclaredField("wheelParams");
                f.setAccessible(true);
                wheelParams = f;
            }
            // The shared parameter array is cloned, so the scaling below never alters the static
            // used by other vehicles.
            float[] p = ((float[]) wheelParams.get(null)).clone();
            int n = vehicle.getScript() == null ? 0 : Math.min(4, vehicle.getScript().getWheelCount());
            float g = Tune.get(42);   // scale wheel parameter 2 of each wheel by the ice grip tuning
            // Six floats per wheel. Index i*6+2 is scaled for up to four wheels.
            for (int i = 0; i < n; i++) p[i * 6 + 2] *= g;   
            Bullet.setVehicleParams(vehicle.vehicleId, p);
            SyleVex.once("carro derrapando no gelo");
        } catch (Throwable t) {
            // After one failure, reflection is not tried again for the rest of the session.
            gripBroken = true;               
            SyleVex.log("aderencia no gelo desligada: " + t);
        }
    }

    private static Field wheelParams;
    private static volatile boolean gripBroken;

    /** Lower bound for the engine force passed to Bullet while a driven car is on ice. */
    static final float NO_STOP_FORCE = 0.0001f;

    public static void iceControl(BaseVehicle vehicle) {
        if (onIce.isEmpty() || vehicle == null || !onIce.contains(vehicle) || zombie.network.GameServer.server) return;
        try {
            CarController ctrl = vehicle.getController();
            if (ctrl == null || vehicle.getDriver() == null) return;   // no one drives it
            if (vehicle.getEngineState() != BaseVehicle.engineStateTypes.Running) return;  // engine not running
            Bullet.controlVehicle(vehicle.vehicleId,
                    Math.max(ctrl.engineForce, NO_STOP_FORCE), ctrl.brakingForce * Tune.get(43), ctrl.getVehicleSteering());
            SyleVex.once("carro escorrega freando no gelo");
        } catch (Throwable t) { }
    }

    private static final ThreadLocal<float[]> useZ = new ThreadLocal<>();
    private static long useLogAt;

    /** When a character on another level uses a car on ice, temporarily moves them to the car's level; useEnd restores it. */
    public static void useBegin(BaseVehicle vehicle, IsoGameCharacter character) {
        useZ.remove();   // clear unconditionally: an unfinished begin must never affect the next use
        if (vehicle == null || character == null || onIce.isEmpty() || !onIce.contains(vehicle)) return;
        try {
            float pz = character.getZ(), vz = vehicle.getZ();
            // The character is moved only when on a different integer level within 1.2 of the
            // car's height.
            if ((int) Math.floor(pz) == (int) Math.floor(vz) || Math.abs(pz - vz) > 1.2f) return;
            useZ.set(new float[] { pz, vz });
            // The old height is kept per thread, so useEnd on the same thread can restore it.
            character.setZ(vz);   
        } catch (Throwable t) { useZ.remove(); }
    }

    /**
     * Restores the character's height from useBegin. For a car on ice with no part found, picks a usable part whose
     * area contains the character, or null when there is none.
     */
    public static VehiclePart useEnd(BaseVehicle vehicle, IsoGameCharacter character, VehiclePart part) {
        float[] z = useZ.get();
        if (z != null) {
            useZ.remove();
            try { character.setZ(z[0]); } catch (Throwable t) { }
        }
        if (part != null || vehicle == null || character == null || onIce.isEmpty() || !onIce.contains(vehicle)
                || character.getVehicle() != null) return part;
        try {
            if (character.DistTo(vehicle) > 6f) return null;
            for (int i = 0; i < vehicle.getPartCount(); i++) {
                VehiclePart p = vehicle.getPartByIndex(i);
                if (p == null || p.getArea() == null || !vehicle.isInArea(p.getArea(), character)) continue;
                String use = p.getLuaFunction("use");
                if (use != null && !use.isEmpty()) {
                    SyleVex.once("porta do carro no gelo");
                    return p;
                }
            }
        } catch (Throwable t) { }
        long now = System.currentTimeMillis();
        if (character == IsoPlayer.getInstance() && now - useLogAt > 5000 && character.DistTo(vehicle) < 4f) {
            useLogAt = now;
            SyleVex.log(String.format("carro no gelo sem porta usavel (fora da area das portas): dist %.2f",
                    character.DistTo(vehicle)));
        }
        return null;
    }

    /** On ice, lets the occupant out when a square beside the car is ice or free solid floor. */
    public static boolean exitBlocked(BaseVehicle vehicle, boolean blocked) {
        if (!blocked || vehicle == null || !onIce.contains(vehicle)) return blocked;
        try {
            IsoCell c = zombie.iso.IsoWorld.instance.getCell();
            float x = vehicle.getX(), y = vehicle.getY();
            int zInt = (int) Math.floor(vehicle.getZ() + 0.01f);
            vehicle.getForwardVector(fwdTmp);
            float fl = (float) Math.sqrt(fwdTmp.x * fwdTmp.x + fwdTmp.z * fwdTmp.z);
            if (fl < 1e-4f) return blocked;
            // Unit vector perpendicular to the car's heading. Squares 1.6 to each side are tested.
            float px = -fwdTmp.z / fl, py = fwdTmp.x / fl;   
            for (int s = -1; s <= 1; s += 2) {
                int tx = (int) Math.floor(x + px * s * 1.6f), ty = (int) Math.floor(y + py * s * 1.6f);
                IsoGridSquare sq = c.getGridSquare(tx, ty, zInt);
                if (sq != null && (Ice.of(sq) > 0f
                        || (sq.isSolidFloor() && !sq.isSolid() && !sq.isSolidTrans()))) {
                    SyleVex.once("sair do carro no gelo");
                    return false;
                }
            }
        } catch (Throwable t) { }
        return blocked;
    }

    static volatile BaseVehicle capturing;
    private static Field placeField;

    /** Remembers the vehicle whose model is about to be captured, for afterPlaced. */
    public static void beforeCapture(BaseVehicle v) {
        capturing = v;
    }

    /**
     * After the captured vehicle is placed, applies its water pose (drop, roll, tilt) to the capture's place matrix,
     * reached via reflection.
     */
    public static void afterPlaced() {
        BaseVehicle v = capturing;
        float[] w = v == null ? null : pose.get(v);
        // This runs only for vehicles with a live pose. Dry cars keep their untouched placement.
        if (w == null) return;
        try {
            if (placeField == null) {
                Field f = Class.forName("viewpoint.models.VehicleCapture").getDeclaredField("place");
                f.setAccessible(true);
                placeField = f;
            }
            Matrix4f place = (Matrix4f) placeField.get(null);
            // water relief correction at the car's lowered height
            float fix = SyleVex.waterReliefFix(v.getX(), v.getY(), v.getZ() + w[0]);
            place.translateLocal(0f, w[0] * STOREY + fix, 0f);   // lower the hull by its drop
            if (w[1] != 0f) place.rotateZ(w[1]);  // roll
            if (w[2] != 0f || w[3] != 0f) {       // tilt about the car's own position
                place.getTranslation(pivot);
                // Tilt rotates world up onto the normal of the plane with slopes (w[2], w[3]). For
                // example, slopes 0 and 0 give no rotation.
                float len = (float) Math.sqrt(w[2] * w[2] + 1f + w[3] * w[3]);
                tilt.rotationTo(0f, 1f, 0f, w[2] / len, 1f / len, w[3] / len);
                // The tilt is applied about the pivot by translating to it, rotating, translating
                // back, then premultiplying the place matrix.
                tmp.translation(pivot).rotate(tilt).translate(-pivot.x, -pivot.y, -pivot.z).mul(place, place);
            }
        } catch (Throwable t) {
            SyleVex.log("carro na agua (modelo) falhou: " + t);
            // On any failure, all poses are cleared so that later captures skip the adjustment.
            pose.clear();
        }
    }

    /** The drop of the car this character sits in, in model units (0 when dry). */
    static float seatedDrop(IsoGameCharacter u) {
        BaseVehicle v = u.getVehicle();
        float[] w = v == null ? null : pose.get(v);
        return w == null ? 0f : w[0] * STOREY;
    }

    /** Scratch state for tilting the place matrix about its translation. */
    private static final Vector3f pivot = new Vector3f();
    private static final Quaternionf tilt = new Quaternionf();
    private static final Matrix4f tmp = new Matrix4f();

    /**
     * Adjusts the camera eye: a character outside a vehicle gets SyleVex.fixEye, a seated one has the eye shifted
     * by the car's drop.
     */
    public static void afterEye(IsoGameCharacter u, Object frame) {
        // Characters outside a vehicle get the general eye fix. Seated characters get only the
        // car's drop.
        if (u != null && frame != null && u.getVehicle() == null) {
            try {
                SyleVex.fixEye(u, frame);
            } catch (Throwable t) { }
        }
        if (u != null && frame != null && u.getVehicle() != null) {
            float drop = seatedDrop(u);
            if (drop == 0f) return;
            try {
                Frame fr = (Frame) frame;
                fr.eyeY += drop;
            } catch (Throwable t) { }
        }
    }
}

package sylevex;

import java.lang.reflect.Field;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

/**
 * The last shot fired by the local player, read through reflection from
 * Viewpoint's gunplay. Viewpoint is an optional dependency: any failure
 * disables the capture for good.
 */
public final class ShotRay {
    private ShotRay() {}

    /** Muzzle position, bullet direction and ray length of the last shot, and when it was captured. */
    static volatile double ox, oy, oup, dx, dy, dup, len;
    static volatile long at;
    /** Projectile count of the weapon, clamped to 1..8. */
    static volatile int pellets = 1;
    /** Impact strength from the weapon's max damage, clamped to 0.5..2.4. */
    static volatile float power = 1.2f;

    private static Field fMuzzle, fBullet, fWall, fWeapon, fOwner;
    private static volatile boolean broken;

    /** Reads the shot Viewpoint just fired; shots by anyone but the local player are ignored. */
    public static void capture() {
        if (broken) return;
        try {
            if (fMuzzle == null) {
                Class<?> sh = Class.forName("viewpoint.gunplay.Shot");
                fMuzzle = sh.getDeclaredField("muzzle");
                fBullet = sh.getDeclaredField("bullet");
                fWall = sh.getDeclaredField("wall");
                fWeapon = sh.getDeclaredField("weapon");
                fOwner = sh.getDeclaredField("owner");
                makeAccessible(fMuzzle); makeAccessible(fBullet); makeAccessible(fWall); makeAccessible(fWeapon); makeAccessible(fOwner);
            }
            // only the local player's shots count
            if (fOwner.get(null) != IsoPlayer.getInstance()) return;
            double[] muzzle = (double[]) fMuzzle.get(null);
            double[] bullet = (double[]) fBullet.get(null);
            double wall = fWall.getDouble(null);
            float reach = 40f;
            int pl = 1;
            float pw = 1.2f;
            // Without a hand weapon the defaults stay: reach 40, one pellet, strength 1.2.
            if (fWeapon.get(null) instanceof HandWeapon w) {
                reach = Math.max(5f, w.getMaxRange());
                pl = Math.max(1, Math.min(8, w.getProjectileCount()));
                // strength grows with the weapon's max damage
                pw = Math.max(0.5f, Math.min(2.4f, 0.45f + w.getMaxDamage() * 0.45f));
            }
            ox = muzzle[0]; oy = muzzle[1]; oup = muzzle[2];
            dx = bullet[0]; dy = bullet[1]; dup = bullet[2];
            // stops at the wall hit, if any, within the weapon's reach
            len = wall > 0 ? Math.min(reach, wall) : reach;
            pellets = pl;
            power = pw;
            // Stamped last so readers checking fresh() see a shot whose fields are already set.
            at = System.currentTimeMillis();
            SyleVex.once("tiro pela mira do Viewpoint (gunplay)");
        } catch (Throwable t) {
            broken = true;
            SyleVex.log("tiro do Viewpoint indisponivel (usa a mira antiga): " + t);
        }
    }

    /** Whether a shot other than {@code knownAt} was captured within the last 1.5 s. */
    static boolean fresh(long knownAt) {
        long t = at;
        // A zero time means no shot yet; knownAt lets a caller skip the shot it already handled.
        return t != 0 && t != knownAt && System.currentTimeMillis() - t < 1500;
    }

    /** Height above the water surface of the point at distance t along the shot ray. */
    static float zAt(double t) {
        double tx = ox + dx * t, ty = oy + dy * t;
        // Vertical position divided by 2.4494895935 to get height in the same units as the water
        // level.
        return (float) ((oup + dup * t) / SyleVex.STOREY) - Relief.waterAt(tx, ty);
    }

    private static void makeAccessible(Field f) { f.setAccessible(true); }
}

// Stand-in for the renderer's viewpoint.gunplay.Shot: the last shot fired, as the renderer draws it.
package viewpoint.gunplay;

public class Shot {
    /** Muzzle (world x, y, scene up) and bullet direction (x, y, up). */
    public static double[] muzzle = new double[3];
    public static double[] bullet = new double[3];
    /** Distance to the wall the bullet hit, 0 for none. */
    public static double wall;
    /** The weapon (an InventoryItem) and the shooter (a character). */
    public static Object weapon;
    public static Object owner;
    /** Shots drawn so far. */
    public static volatile int drawn;

    /** Draws the tracer of the shot held in the fields. */
    public static void draw() {
        drawn++;
    }
}

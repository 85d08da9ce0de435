// Stand-in for the renderer's viewpoint.render.MousePick: what the mouse and the aim point at.
package viewpoint.render;

public class MousePick {
    /** Where the aimed weapon points, or null. */
    public static volatile Hit aimHit;
    /** Where the mouse points, or null. */
    public static volatile Hit hit;

    /** A picked point (world x, y, level z) and the ray direction (dirUp in scene units). */
    public record Hit(double x, double y, double z, double dirX, double dirY, double dirUp) {
    }
}

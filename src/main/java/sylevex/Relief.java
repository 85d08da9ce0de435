package sylevex;

import viewpoint.render.FarRelief;
import viewpoint.render.SceneData;

/**
 * Terrain and water heights from Viewpoint's far relief, shifted by the offset between the relief's
 * camera and ours. Any failure disables the relief for good.
 */
final class Relief {
  /**
   * Once set, this stays true for the rest of the run; current() then always returns null.
   */
  private static volatile boolean broken;
  private static Object lift;
  private static double offX;
  private static double offY;

  private Relief() {}

  /** Refreshes the cached relief. */
  static void prepare() { lift = current(); }

  private static Object current() {
    if (broken) return null;
    try {
      Object scene = Ripples.scene();
      // Only a SceneData scene carries a relief; any other scene means there is no relief to use.
      if (!(scene instanceof SceneData data)) return null;
      FarRelief.Lift l = data.relief;
      // A relief with no grid, or with levels of zero or less, is treated as absent.
      if (l == null || l.grid() == null || l.levels() <= 0.0f) return null;
      double[] cam = Ripples.camera();
      if (cam == null) return null;
      // The offset maps our camera coordinates into relief coordinates. For example, a relief
      // camera at 100 and ours at 90 gives offX = 10.
      offX = l.camX() - cam[0];
      offY = l.camY() - cam[1];
      return l;
    } catch (Throwable t) {
      broken = true;
      SyleVex.log("relevo do Viewpoint indisponivel: " + t);
      return null;
    }
  }

  static float raw(double x, double y) {
    // Read the field once into a local, so a concurrent reset to null cannot cause a failure
    // between the check and the use.
    Object held = lift;
    if (held == null) return 0.0f;
    try {
      FarRelief.Lift l = (FarRelief.Lift) held;
      // Grid metres scaled by levels give the height.
      return l.grid().metresAt(x + offX, y + offY) * l.levels();
    } catch (Throwable t) {
      broken = true;
      lift = null;
      return 0.0f;
    }
  }

  /**
   * Bed height. Iris frames read the raw terrain; otherwise the four corner beds around the point
   * are interpolated bilinearly.
   */
  static float bedRaw(double x, double y) {
    if (lift == null) return 0.0f;
    // Iris frames skip interpolation and read the raw terrain directly.
    if (IrisWater.irisFrame) return raw(x, y);
    int ix = (int) Math.floor(x);
    int iy = (int) Math.floor(y);
    double fx = x - ix;
    double fy = y - iy;
    float m0 = cornerBed(ix, iy);
    float m1 = cornerBed(ix + 1, iy);
    float m2 = cornerBed(ix, iy + 1);
    float m3 = cornerBed(ix + 1, iy + 1);
    // Bilinear blend of the four corners. With fx = fy = 0.5, the result is the mean of m0 to m3.
    return (float) ((m0 + (m1 - m0) * fx) * (1.0 - fy)
        + (m2 + (m3 - m2) * fx) * fy);
  }

  /** Shore corners take the raw terrain; all others are capped at the water level. */
  static float cornerBed(int ix, int iy) {
    return WaterMap.shoreCorner(ix, iy) ? raw(ix, iy) : waterRaw(ix, iy, false);
  }

  static float bedAt(double x, double y) {
    return lift == null ? 0.0f : bedRaw(x, y) - base();
  }

  static float waterAt(double x, double y) {
    // Kind 2.0 reads the surface without the water cap.
    return lift == null ? 0.0f
        : waterRaw(x, y, WaterMap.kindAt((float) x, (float) y) == WaterMap.POOL) - base();
  }

  /** @param surface return the terrain height as is, without the water cap */
  static float waterRaw(double x, double y, boolean surface) {
    Object held = lift;
    if (held == null) return 0.0f;
    try {
      FarRelief.Lift l = (FarRelief.Lift) held;
      float bed = l.grid().metresAt(x + offX, y + offY) * l.levels();
      if (surface) return bed;
      // The height is the lower of the terrain and the water level plus 0.15, so the bed never
      // rises more than 0.15 above the water level.
      return Math.min(bed, l.grid().waterAt(x + offX, y + offY) * l.levels() + 0.15f);
    } catch (Throwable t) {
      broken = true;
      lift = null;
      return 0.0f;
    }
  }

  /** Ground level of the relief, preferring the current scene's relief over the cached one. */
  static float base() {
    // current() is called only when there is no cached relief, just to test whether any relief
    // exists.
    Object held = lift != null ? lift : current();
    if (held == null) return 0.0f;
    try {
      // A fresh current() result is preferred; the held relief is the fallback. current() also
      // refreshes offX and offY, which are put back when it found another relief than the held
      // one: the samples read the held grid until prepare().
      double ox = offX, oy = offY;
      FarRelief.Lift l = (FarRelief.Lift) current();
      if (l != held) { offX = ox; offY = oy; }
      if (l == null) l = (FarRelief.Lift) held;
      return l.ground() * l.levels();
    } catch (Throwable t) {
      // A failure here returns 0 without setting broken, unlike raw and waterRaw.
      return 0.0f;
    }
  }

  /** Terrain height relative to the relief's ground level. */
  static float at(double x, double y) {
    return lift == null ? 0.0f : raw(x, y) - base();
  }
}

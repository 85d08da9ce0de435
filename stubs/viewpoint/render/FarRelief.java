// Stand-in for the renderer's viewpoint.render.FarRelief: terrain and water heights of the far world.
package viewpoint.render;

public class FarRelief {
    /**
     * The relief lifting the scene: heights are grid metres times {@code levels}; the grid is
     * addressed in the relief's coordinates, whose camera is at (camX, camY); {@code ground} is the
     * ground level in grid metres.
     */
    public record Lift(Grid grid, float levels, double camX, double camY, float ground) {
    }

    /** Terrain and water heights (metres) on whole coordinates, sampled bilinearly, clamped at the edges. */
    public static class Grid {
        public final int x0, y0, width, height;
        public final float[] metres, water;

        public Grid(int x0, int y0, int width, int height) {
            this.x0 = x0;
            this.y0 = y0;
            this.width = width;
            this.height = height;
            this.metres = new float[width * height];
            this.water = new float[width * height];
        }

        public void set(int x, int y, float terrain, float waterLevel) {
            int i = (y - y0) * width + (x - x0);
            metres[i] = terrain;
            water[i] = waterLevel;
        }

        public float metresAt(double x, double y) {
            return sample(metres, x, y);
        }

        public float waterAt(double x, double y) {
            return sample(water, x, y);
        }

        private float sample(float[] v, double x, double y) {
            double gx = Math.max(0, Math.min(width - 1, x - x0));
            double gy = Math.max(0, Math.min(height - 1, y - y0));
            int ix = Math.min((int) gx, Math.max(0, width - 2));
            int iy = Math.min((int) gy, Math.max(0, height - 2));
            int ix1 = Math.min(ix + 1, width - 1), iy1 = Math.min(iy + 1, height - 1);
            double fx = gx - ix, fy = gy - iy;
            double top = v[iy * width + ix] * (1 - fx) + v[iy * width + ix1] * fx;
            double bottom = v[iy1 * width + ix] * (1 - fx) + v[iy1 * width + ix1] * fx;
            return (float) (top * (1 - fy) + bottom * fy);
        }
    }
}

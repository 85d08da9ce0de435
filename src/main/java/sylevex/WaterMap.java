package sylevex;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.world.moddata.GlobalModData;

/**
 * Per-tile water map around a moving origin and the GL textures the shader reads.
 *
 * <p>Each entry is four floats, RGBA32F: R = water level in world Z units; G = kind
 * (LAKE, POOL, RIVER, RESERVOIR, 0 = none); B = bed height at the tile's corner;
 * A = water-surface ice cover.
 *
 * <p>The map is rebuilt ROWS_PER_TICK rows per tick. Only when all N rows are done is the
 * buffer copied into the published snapshot, so kindAt/shoreCorner/bedAt/floraAt and the
 * texture uploads always read a complete map.
 */
public final class WaterMap {

    static final int N = 160;
    static final int UNIT = 59;

    static final float NONE = -1000.0f;
    static final float LAKE = 1.0f, POOL = 2.0f, RIVER = 3.0f, RESERVOIR = 4.0f;
    static final int ROWS_PER_TICK = 16;
    static final int CH = 4;

    private static float[] data = new float[N * N * 4];       // R = level, G = kind, B = bed, A = ice cover
    private static float[] corners = new float[N * N * 4];    // per-tile corner depth, NaN = none
    /** Per-tile flora bytes, four channels per tile. */
    private static byte[] flora = new byte[N * N * 4];
    private static int ox = Integer.MIN_VALUE, oy, oz;
    private static int row;
    static volatile float[] published;
    static volatile byte[] pubFlora;
    // The world position `published` was built for: lookups on the snapshot must shift
    // relative to THIS origin, not the current ox/oy.
    static volatile int pubX, pubY;
    static volatile int version;
    // highest water surface in the published snapshot
    static volatile float pubTop = NONE;
    private static final float[] col = new float[3];

    // junked-car wrecks: deep lake tiles roll during fill and queue a request for the server
    static final float WRECK_P = 5f / 3500f;
    static final float WRECK_DEPTH = 1.0f;
    private static final Set<Long> wreckAsked = new HashSet<>();

    private static int tex, uploaded = -1;
    private static FloatBuffer buf;
    private static int floraTex, floraUploaded = -1;
    private static ByteBuffer floraBuf;

    private WaterMap() {}

    /** Recentres the window on (px, py, pz) when needed and rebuilds one slice of rows; publishes when the pass finishes. */
    static void tick(IsoCell cell, float px, float py, float pz) {
        int x0 = (int) Math.floor(px) - N / 2;
        int y0 = (int) Math.floor(py) - N / 2;
        int z0 = Math.max(0, Math.round(pz));

        // Recentre when the window would drift more than N/8 = 20 tiles on either axis, or when
        // the Z level changes. The first tick always lands here because ox starts at
        // Integer.MIN_VALUE.
        if (ox == Integer.MIN_VALUE || Math.abs(x0 - ox) > N / 8 || Math.abs(y0 - oy) > N / 8 || z0 != oz) {
            // fresh arrays: rows pending in the old array would be torn against the new origin
            data = new float[N * N * 4];
            Arrays.fill(data, NONE);
            corners = new float[N * N * 4];
            Arrays.fill(corners, Float.NaN);
            flora = new byte[N * N * 4];
            ox = x0;
            oy = y0;
            oz = z0;
            row = 0;
        }

        // Relief is prepared before fill and the bed loop, since both sample it.
        Relief.prepare();
        for (int r = 0; r < ROWS_PER_TICK; r++) {
            int y = row;
            for (int x = 0; x < N; x++) {
                fill(cell, ox + x, oy + y, y * N + x);
            }
            // bed after the whole row's corners: cornerOf reads this row and the row above
            for (int x = 0; x < N; x++) {
                // The bed is read only after the whole row is filled, because corner 0 and corner
                // 1 of this row come from tiles x and x-1.
                float bed = bedCorner(x, y);
                // inner tiles take the water relief; shore corners and Iris frames the plain one
                float raw = (!IrisWater.irisFrame && !shoreCornerLocal(x, y))
                    ? Relief.waterRaw(ox + x, oy + y, false)
                    : Relief.raw(ox + x, oy + y);
                data[(y * N + x) * 4 + 2] = bed == NONE ? NONE : bed + raw;
            }
            // The row counter wraps at N. With N = 160 and 16 rows per tick, one full pass takes
            // 10 ticks before anything new is published.
            row = (row + 1) % N;
            if (row == 0) {
                // the pass is complete: publish the snapshot and its highest water surface
                published = data.clone();
                pubFlora = flora.clone();
                pubX = ox;
                pubY = oy;
                float t = NONE;
                // Only tiles with a kind above 0 count. pubTop stays NONE when the window holds no
                // water.
                for (int i = 0; i < N * N; i++) {
                    if (data[i * 4 + 1] > 0) {
                        t = Math.max(t, data[i * 4]);
                    }
                }
                pubTop = t;
                version++;
            }
        }
    }

    /** True when any of the four published tiles around corner (x, y) is dry, a pool, or off the snapshot. */
    static boolean shoreCorner(int x, int y) {
        float[] snap = published;
        if (snap == null) {
            return true; // no snapshot yet
        }
        for (int c = 0; c < 4; c++) {
            // A corner is shared by the four tiles x-1..x and y-1..y. Bit 0 of c picks the x
            // offset and bit 1 the y offset, so c = 3 is tile (x, y) itself.
            int px = x - 1 + (c & 1) - pubX;
            int py = y - 1 + (c >> 1) - pubY;
            if (px < 0 || py < 0 || px >= N || py >= N) {
                return true; // off snapshot
            }
            float k = snap[(py * N + px) * 4 + 1];
            if (k <= 0 || k == POOL) {
                return true;
            }
        }
        return false;
    }

    // same test as shoreCorner but on the live buffer, in window-local coordinates
    private static boolean shoreCornerLocal(int x, int y) {
        for (int c = 0; c < 4; c++) {
            int px = x - 1 + (c & 1);
            int py = y - 1 + (c >> 1);
            if (px < 0 || py < 0 || px >= N || py >= N) {
                return true;
            }
            float k = data[(py * N + px) * 4 + 1];
            if (k <= 0 || k == POOL) {
                return true;
            }
        }
        return false;
    }

    static float kindAt(float x, float y) {
        float[] s = published;
        if (s == null) {
            return 0;
        }
        // Floor before subtracting the origin, so negative fractional positions fall on the
        // correct tile.
        int lx = (int) Math.floor(x) - pubX, ly = (int) Math.floor(y) - pubY;
        return (lx < 0 || ly < 0 || lx >= N || ly >= N) ? 0 : s[(ly * N + lx) * 4 + 1];
    }

    private static void fill(IsoCell cell, int x, int y, int idx) {
        float deck = NONE, kind = 0, ice = 0;
        // All four corners and the flora bytes are reset here, so a tile that was lake water on an
        // earlier pass leaves no stale corner. The lake branch writes all four corners.
        corners[idx * 4] = corners[idx * 4 + 1] = corners[idx * 4 + 2] = corners[idx * 4 + 3] = Float.NaN;
        flora[idx * 4] = flora[idx * 4 + 1] = flora[idx * 4 + 2] = flora[idx * 4 + 3] = 0;
        IsoGridSquare owner = null;
        IsoObject lake = null;
        boolean pool = false;
        // walk down from the window's Z until a square holds lake or pool water
        for (int z = oz; z >= 0 && owner == null; z--) {
            IsoGridSquare sq = cell.getGridSquare(x, y, z);
            if (sq == null) {
                continue;
            }
            // Lake is tested first. The pool test runs only when no lake object is found, so a
            // square holding both counts as lake.
            if ((lake = Lakes.lakeObject(sq)) != null || (pool = SyleVex.isPoolWater(sq))) {
                owner = sq;
            }
        }
        if (owner != null) {
            int z = owner.getZ();
            if (lake != null) {
                // the drop converted to Z units: Z = z - drop/sqrt6
                deck = z - SyleVex.lakeDrop / SyleVex.STOREY;
                boolean river = lake.hasModData() && lake.getModData().rawget("ppf") != null;
                // ppr marks a reservoir, ppf a river; the reservoir tag wins
                boolean reservoir = lake.hasModData() && lake.getModData().rawget("ppr") != null;
                kind = reservoir ? RESERVOIR : (river ? RIVER : LAKE);
                // no corner shape under a bridge
                float[] b = Lakes.isBridge(owner) ? null : Lakes.cornersOf(owner);
                if (b != null) {
                    for (int c = 0; c < 4; c++) {
                        corners[idx * 4 + c] = z - b[c];
                    }
                }
                // Reservoirs get no flora and no wreck roll. Rivers get flora but no wreck.
                if (b != null && !reservoir) {
                    float avg = (b[0] + b[1] + b[2] + b[3]) * 0.25f -
                        SyleVex.lakeDrop / SyleVex.STOREY;
                    Flora.tile(x, y, avg, river, flora, idx * 4);
                    if (!river) {
                        wreckCandidate(x, y, z, b);
                    }
                }
            } else if (pool) {
                // same conversion for a pool's water drop
                deck = z - SyleVex.waterDrop / SyleVex.STOREY;
                kind = POOL;
            }
            if (kind > 0) {
                ice = Ice.mapValue(owner);
                // surface relief at the tile centre; pools use the pool variant
                deck += Relief.waterRaw(x + 0.5, y + 0.5, kind == POOL);
            }
        }
        data[idx * 4] = deck;
        data[idx * 4 + 1] = kind;
        // Channel 2, the bed, is written by tick after the row's corners exist, not here.
        data[idx * 4 + 3] = ice;
    }

    /** Deep lake tiles roll once for a wreck; a winning roll queues a request in the global mod data. */
    private static void wreckCandidate(int x, int y, int lakeZ, float[] bed) {
        // The shallowest corner, after subtracting the drop, must still be at least WRECK_DEPTH
        // deep. Otherwise the tile is skipped.
        float minB = Math.min(Math.min(bed[0], bed[1]), Math.min(bed[2], bed[3]));
        if (minB - SyleVex.lakeDrop / SyleVex.STOREY < WRECK_DEPTH) {
            return;
        }
        // The low 16 bits of the hash act as a fixed per-tile value in 0..1, so a tile rolls the
        // same way every pass. WRECK_P = 5/3500 passes about 1 in 700 deep tiles.
        if ((IceBreaks.hash(x * 7 + 13, y * 11 - 5) & 0xffff) / 65535f >= WRECK_P) {
            return;
        }
        // x goes in the high 32 bits and y in the low 32. The mask stops a negative y from
        // sign-extending over the x bits.
        long key = ((long) x << 32) ^ (y & 0xffffffffL);
        // This set is never cleared, so a tile is asked about at most once for as long as the
        // class is loaded, even across recentres.
        if (!wreckAsked.add(key)) {
            return; // each tile is asked only once
        }
        // Any failure is swallowed. The tile is already in wreckAsked, so it is not asked again.
        try {
            KahluaTable md = GlobalModData.instance.get("PoolPitTest");
            if (md == null) {
                return;
            }
            KahluaTable q = Lakes.table(md, "wreckQ");
            KahluaTable t = LuaManager.platform.newTable();
            t.rawset("x", (double) x);
            t.rawset("y", (double) y);
            t.rawset("z", (double) lakeZ);
            // Appending at len + 1 keeps the queue a Lua sequence.
            q.rawset(q.len() + 1, t);
            SyleVex.once("sucata de carro pedida ao servidor");
        } catch (Throwable t) {
        }
    }

    /**
     * Averages the four tile corners that meet at point (x, y). Tile (x, y) contributes its corner
     * 0, (x-1, y) corner 1, (x-1, y-1) corner 2 and (x, y-1) corner 3. NaN corners are left out of
     * the average.
     */
    private static float bedCorner(int x, int y) {
        float sum = 0;
        int n = 0;
        float c0 = cornerOf(x, y, 0);
        if (!Float.isNaN(c0)) {
            sum += c0;
            n++;
        }
        float c1 = cornerOf(x - 1, y, 1);
        if (!Float.isNaN(c1)) {
            sum += c1;
            n++;
        }
        float c2 = cornerOf(x - 1, y - 1, 2);
        if (!Float.isNaN(c2)) {
            sum += c2;
            n++;
        }
        float c3 = cornerOf(x, y - 1, 3);
        if (!Float.isNaN(c3)) {
            sum += c3;
            n++;
        }
        // For example, corners 1.2 and 1.6 with the other two NaN give 1.4. When all four are NaN
        // the result is NONE.
        return n > 0 ? sum / n : NONE; // average of every tile corner that touches this point
    }

    /**
     * Out-of-window reads give NaN so edge points average only what exists. Rows below the current
     * one still hold NaN until they are filled.
     */
    private static float cornerOf(int x, int y, int c) {
        if (x < 0 || y < 0 || x >= N || y >= N) {
            return Float.NaN;
        }
        return corners[(y * N + x) * 4 + c];
    }

    /** Bilinear bed height from the published snapshot; NaN off-map or when a corner is empty. */
    static float bedAt(float x, float y) {
        float[] s = published;
        if (s == null) {
            return Float.NaN;
        }
        float fxp = x - pubX, fyp = y - pubY;
        int lx = (int) Math.floor(fxp), ly = (int) Math.floor(fyp);
        // The bound is N - 1 because the quad reads lx + 1 and ly + 1.
        if (lx < 0 || ly < 0 || lx >= N - 1 || ly >= N - 1) {
            return Float.NaN;
        }
        float fx = fxp - lx, fy = fyp - ly;
        // Channel 2 holds the bed already raised by relief, so the result includes that relief.
        float c00 = s[(ly * N + lx) * 4 + 2], c10 = s[(ly * N + lx + 1) * 4 + 2];
        float c01 = s[((ly + 1) * N + lx) * 4 + 2], c11 = s[((ly + 1) * N + lx + 1) * 4 + 2];
        // -100 sits well above NONE (-1000), so any bed stored as NONE fails this test.
        if (c00 < -100 || c10 < -100 || c01 < -100 || c11 < -100) {
            return Float.NaN; // any empty corner poisons the whole quad
        }
        return (c00 + (c10 - c00) * fx) * (1 - fy) + (c01 + (c11 - c01) * fx) * fy;
    }

    /** Published flora channel c of the tile under a point, 0..1; 0 off-map. */
    static float floraAt(float x, float y, int c) {
        byte[] s = pubFlora;
        if (s == null) {
            return 0;
        }
        int lx = (int) Math.floor(x) - pubX, ly = (int) Math.floor(y) - pubY;
        if (lx < 0 || ly < 0 || lx >= N || ly >= N) {
            return 0;
        }
        // The mask reads the byte as unsigned 0..255 before scaling, so a stored 255 gives 1.0 and
        // not a negative value.
        return (s[(ly * N + lx) * 4 + c] & 0xff) / 255f;
    }

    /** Binds the flora byte texture, uploading it when a new snapshot was published. False when nothing is published yet. */
    static boolean bindFlora() {
        // Read version once, before the snapshot (tick publishes it after the arrays), so the
        // upload and the recorded floraUploaded agree even if a tick publishes in between.
        int v = version;
        byte[] s = pubFlora;
        if (s == null) {
            return false;
        }
        int last = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + Flora.UNIT);
        if (floraTex == 0) {
            floraTex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, floraTex);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Storage is allocated once with no data. Every upload after that replaces the whole
            // image with glTexSubImage2D.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, N, N, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            // The native buffer is allocated once and reused. Its N*N*4 size matches the snapshot
            // exactly, so put never overflows.
            floraBuf = MemoryUtil.memAlloc(N * N * 4);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, floraTex);
        }
        if (v != floraUploaded) {
            // unbind any pixel-unpack buffer for the upload and restore the unpack state afterwards
            int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            int pal = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int prow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // An alignment of 1 fits tightly packed byte rows. A row length of 0 means rows are N
            // pixels wide.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            floraBuf.clear();
            floraBuf.put(s).flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, N, N, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, floraBuf);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, pal);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prow);
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            }
            floraUploaded = v;
        }
        // Only the active unit is restored. The flora texture stays bound on its own unit for the
        // shader.
        GL13.glActiveTexture(last);
        return true;
    }

    /** Binds the water map texture, uploading it when a new snapshot was published. False when nothing is published yet. */
    static boolean bind() {
        int v = version;
        float[] s = published;
        if (s == null) {
            return false;
        }
        int last = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        if (tex == 0) {
            tex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            // NEAREST + CLAMP: one exact value per tile
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, N, N, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
            buf = MemoryUtil.memAllocFloat(N * N * 4);
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        }
        if (v != uploaded) {
            // unbind any pixel-unpack buffer for the upload and restore the unpack state afterwards
            int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            int pal = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int prow = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // Float rows are always 4-byte aligned, so 4 is exact here.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            buf.clear();
            buf.put(s).flip();
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, N, N,
                GL11.GL_RGBA, GL11.GL_FLOAT, buf);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, pal);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prow);
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            }
            uploaded = v;
            SyleVex.once("mapa da agua (textura)");
        }
        // Only the active unit is restored. The water texture stays bound on its unit for the
        // shader.
        GL13.glActiveTexture(last);
        return true;
    }
}

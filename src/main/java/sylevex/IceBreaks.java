/*
 * Tracks which 1/8-tile cells of frozen water are broken open and drives how characters, vehicles,
 * the server queue and a shader see them. Collision code (car, player, person, pushThrough) turns
 * load or impact into shapes (rect, blob, circle, point), which put rasterizes into per-tile
 * 64-bit masks. breakCells sends those masks to the shared mod-data queue and records them in
 * pending at once, so the holes act locally before any confirmation. read later replaces server
 * and refreeze from the global snapshot, drops confirmed or expired pending bits, and bumps
 * version. bind then rebuilds and uploads the hole texture whenever version or the player's window
 * changes.
 */
package sylevex;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.vehicles.BaseVehicle;
import zombie.world.moddata.GlobalModData;

/**
 * Buracos no gelo: cada tile tem uma máscara 8x8 de células abertas.
 * 'server' guarda o que o global de mod data confirmou; 'pending' guarda as quebras
 * locais ainda à espera dessa confirmação.
 */
public final class IceBreaks {
    private IceBreaks(){}

    /**
     * 8x8 cells per tile gives exactly 64 cells, so one tile's state fits in one long, with bit =
     * row * CELLS + column.
     */
    static final int CELLS = 8;
    static final float CLOSE = 0.3F;  // escala do valor de recongelamento "f" lido do global
    static final float THIN = 0.50F;  // limiar: abaixo disso a célula quebrada continua aberta
    static final int UNIT = 57;   // unidade de textura usada pelo shader
    /**
     * The texture is WINDOW * CELLS = 768 texels per side, and bind centres the window by
     * subtracting WINDOW / 2 = 48 from the player's tile.
     */
    static final int WINDOW = 96; // janela de 96x96 tiles em volta do jogador
    /**
     * Compared against a count out of 64 cells, so a tile needs 25 or more open cells to count as
     * open.
     */
    static final int PATH_OPEN = 24; // acima disso o tile conta como aberto para o caminho

    // tile -> bitmask 8x8 (chave empacotada por tile inteiro).
    // 'server': o que o global confirmou.
    private static final Map<Long, Long> server = new ConcurrentHashMap<>();
    // fração de recongelamento por tile, normalizada para [0,1].
    private static final Map<Long, Float> refreeze = new ConcurrentHashMap<>();
    // 'pending': quebras locais ainda não confirmadas.
    // mask = quais células, untilMs = expiração.
    private static final Map<Long, long[]>  pending = new ConcurrentHashMap<>();
    // células que já mostraram cacos/som neste cliente.
    private static final Map<Long, Long>  shown = new HashMap<>();
    /**
     * Cleared at the end of every read, even when nothing changed, so only the very first snapshot
     * is skipped by others.
     */
    private static boolean first = true; // 1º snapshot não rejoga fragmentos velhos
    // sobe a cada mudança para o shader re-enviar a textura
    static volatile int version;

    /**
     * Scratch output array reused by every Lakes.column call here, so a returned column is only
     * valid until the next call.
     */
    private static final float[] col = new float[3];

    // formato das quebras.
    // BLOB_POW: 'potência' do contorno. Quanto MENOR, mais angulosa e quanto MAIOR,
    // mais arredondada.
    static final float BLOB_POW = 2.7F;

    // ---- risco suave: carga acumulada por objeto antes da quebra ----
    private static final Map<Object, float[]> stress = new WeakHashMap<>();
    /**
     * Next time at which weigh may emit a crack and sound for each object; weak keys let entries
     * go when the object is collected.
     */
    private static final Map<Object, Long>    crackAt = new WeakHashMap<>();
    /**
     * Last ram time per vehicle, used to limit side impacts to one break every 120 ms per car.
     */
    private static final Map<BaseVehicle, Long> lastRam = new WeakHashMap<>();
    private static final Random rnd = new Random();
    /**
     * Scratch vector that car fills with the vehicle's forward direction.
     */
    private static final Vector3f fwd = new Vector3f();

    /**
     * High 32 bits hold x and low 32 bits hold y, masked so a negative y cannot flip x's bits;
     * key(3, -1) is 0x00000003FFFFFFFF, and keyX/keyY give back 3 and -1.
     */
    static long key(int x, int y) {
        return ((long)x << 32) ^ (y & 0xffffffffL);
    }

    static int keyX(long k) {
        // Arithmetic shift keeps the sign of x.
        return (int)(k >> 32);
    }

    static int keyY(long k) {
        // Truncating to int keeps only the low 32 bits, restoring y including its sign.
        return (int)k;
    }

    // hash determinístico por coord -> bordas "irregulares" que não mudam entre
    // ticks. Mistura final pra coords vizinhas não saírem correlacionadas.
    static int hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }
    // recuo de borda em [-0.5,.5] * amt: 0 = parede reta.
    static float jag(int x, int y, float amt) {
        // Takes the hash's low 10 bits as a value in [0,1], then centres and scales it; jag(x, y,
        // 0.4F) always falls in [-0.2, 0.2] and is identical on every call.
        return (((hash(x, y) & 0x3FF) / 1023.0F) - 0.5F) * amt;
    }

    // retângulo orientado, com a borda irregular fixa.
    static void rect(IsoCell cell, float cx, float cy, float fx, float fy, float len, float wid, float pad, int z,
                     Map<Long, Long> cells) {
        // Half-extents of the axis-aligned box around the rotated rectangle, with a 0.2 margin;
        // facing along x (fx=1, fy=0) with len 2, wid 1, pad 0 gives ex 2.2 and ey 1.2.
        float ex = Math.abs(fx) * len + Math.abs(fy) * wid + pad + 0.2F;
        float ey = Math.abs(fy) * len + Math.abs(fx) * wid + pad + 0.2F;
        // Bounds are in cell units (tile coordinate times CELLS), so the loop walks every 1/8-tile
        // cell centre inside the box.
        int minX = (int)Math.floor((cx - ex) * CELLS), maxX = (int)Math.ceil((cx + ex) * CELLS);
        int minY = (int)Math.floor((cy - ey) * CELLS), maxY = (int)Math.ceil((cy + ey) * CELLS);
        for (int cy2 = minY; cy2 <= maxY; cy2++) for (int cx2 = minX; cx2 <= maxX; cx2++) {
            float scx = (cx2 + 0.5F) / CELLS, scy = (cy2 + 0.5F) / CELLS;
            float dx = scx - cx, dy = scy - cy;
            // lon and lat are the cell centre in the shape's own frame, along and across the
            // facing; this assumes (fx, fy) is a unit vector, as car provides.
            float lon = dx * fx + dy * fy, lat = -dx * fy + dy * fx;
            // Each cell gets its own fixed edge offset on top of pad, so the outline is ragged yet
            // stable from tick to tick.
            float j = pad + jag(cx2, cy2, Tune.get(58));
            if (Math.abs(lon) <= len + j && Math.abs(lat) <= wid + j) put(cell, scx, scy, z, cells);
        }
    }

    // blob orgânico: superelipse de expoente BLOB_POW, deformada por ondulação
    // angular com fase fixa por meio metro. pad = folga extra nos dois eixos.
    static void blob(IsoCell cell, float cx, float cy, float fx, float fy, float len, float wid, float pad, int z,
                     Map<Long, Long> cells) {
        // Phases are hashed from the half-metre cell of the centre, so a blob whose centre moves
        // less than half a tile keeps the same wobble.
        int hx = (int)Math.floor(cx * 2), hy = (int)Math.floor(cy * 2);
        float ph1 = ((hash(hx, hy) & 0x3FF) / 1023.0F) * 6.2831855F;
        float ph2 = (((hash(hx, hy) >>> 10) & 0x3FF) / 1023.0F) * 6.2831855F;
        float rx = len + pad, ry = wid + pad;
        // Wobble amplitude grows with width up to 1.5; wid 0.95 gives 0.14 + 0.057 = 0.197.
        float amp = 0.14F + 0.06F * Math.min(wid, 1.5F);
        // The box margin of amp * 2 + 0.3 leaves room for the wobble and the jag to push the edge
        // past rx and ry.
        float ex = Math.abs(fx) * rx + Math.abs(fy) * ry + amp * 2 + 0.3F;
        float ey = Math.abs(fy) * rx + Math.abs(fx) * ry + amp * 2 + 0.3F;
        int minX = (int)Math.floor((cx - ex) * CELLS), maxX = (int)Math.ceil((cx + ex) * CELLS);
        int minY = (int)Math.floor((cy - ey) * CELLS), maxY = (int)Math.ceil((cy + ey) * CELLS);
        float jw = Tune.get(58); // irregularidade da borda
        for (int cy2 = minY; cy2 <= maxY; cy2++) for (int cx2 = minX; cx2 <= maxX; cx2++) {
            float scx = (cx2 + 0.5F) / CELLS, scy = (cy2 + 0.5F) / CELLS;
            float dx = scx - cx, dy = scy - cy;
            float lon = dx * fx + dy * fy, lat = -dx * fy + dy * fx;
            // The angle is taken in the ellipse-normalized frame, so the 3- and 5-lobe ripples
            // spread evenly around long and short axes alike.
            float ang = (float)Math.atan2(lat / ry, lon / rx);
            float rip = amp * (0.6F * (float)Math.sin(3 * ang + ph1) + 0.4F * (float)Math.sin(5 * ang + ph2));
            float r = rip + jag(cx2, cy2, jw);
            // Radii are floored at 0.05 so a strong negative ripple cannot divide by zero or flip
            // the sign.
            float ux = Math.abs(lon) / Math.max(rx + r, 0.05F), uy = Math.abs(lat) / Math.max(ry + r, 0.05F);
            // Superellipse test |u|^p + |v|^p <= 1; with p = 2.7 a cell at u = v = 0.75 gives
            // about 0.92 and breaks, while the same cell at p = 2 would give 1.125 and stay.
            if ((float)Math.pow(ux, BLOB_POW) + (float)Math.pow(uy, BLOB_POW) <= 1.0F) put(cell, scx, scy, z, cells);
        }
    }

    // disco com borda irregular fixa por coord.
    static void circle(IsoCell cell, float cx, float cy, float radius, int z,
                       Map<Long, Long> cells) {
        // The box is padded by 0.2 past the radius so cells pushed out by a positive jag are still
        // tested.
        int minX = (int)Math.floor((cx - radius - 0.2F) * CELLS), maxX = (int)Math.ceil((cx + radius + 0.2F) * CELLS);
        int minY = (int)Math.floor((cy - radius - 0.2F) * CELLS), maxY = (int)Math.ceil((cy + radius + 0.2F) * CELLS);
        for (int cy2 = minY; cy2 <= maxY; cy2++) for (int cx2 = minX; cx2 <= maxX; cx2++) {
            float scx = (cx2 + 0.5F) / CELLS, scy = (cy2 + 0.5F) / CELLS;
            // The distance is measured from each cell centre, not the shape centre, so the disc
            // snaps to the 1/8-tile grid.
            if ((float)Math.hypot(scx - cx, scy - cy) <= radius + jag(cx2, cy2, Tune.get(58))) put(cell, scx, scy, z, cells);
        }
    }

    /**
     * Marks only the single cell under (x, y), with the same frozen-square check as the shapes.
     */
    static void point(IsoCell cell, float x, float y, int z, Map<Long, Long> cells) {
        put(cell, x, y, z, cells);
    }

    private static void put(IsoCell cell, float x, float y, int z, Map<Long, Long> cells) {
        int tx = (int)Math.floor(x), ty = (int)Math.floor(y);
        // Cells over unfrozen squares are dropped here, so a shape reaching past the ice edge
        // leaves no bits there.
        if (Ice.of(cell.getGridSquare(tx, ty, z)) <= 0F) return; // não congelado, não quebra
        // Merges with OR, so overlapping shapes on one tile combine into a single mask without
        // duplicates.
        cells.merge(key(tx, ty), 1L << bit(x, y), (a, b) -> a | b);
    }

    static int openCount(int tx, int ty) {
        // any() skips the map lookups when no holes exist at all.
        return any() ? Long.bitCount(openMask(key(tx, ty))) : 0;
    }

    static void breakCells(IsoCell cell, Map<Long, Long> cells,
                           int z, float wx, float wy, float energy) {
        breakCells(cell, cells, z, wx, wy, energy, false);
    }

    static void breakCells(IsoCell cell, Map<Long, Long> cells,
                           int z, float wx, float wy, float energy, boolean silent) {
        // An empty cell map exits before any lookup, so callers may pass whatever the shape
        // functions produced.
        if (cells.isEmpty()) return;
        KahluaTable root =
            GlobalModData.instance == null ? null
                : GlobalModData.instance.get("PoolPitTest");
        if (root == null) return;
        KahluaTable queue = Lakes.table(root, "iceBreakQ");
        // Once the shared queue holds over 4000 entries, new breaks are dropped entirely, not
        // stored in pending, so nothing shows locally either.
        if (queue.len() > 4000) return; // fila cheia: não acumula mais
        // expiração da reserva local caso a confirmação nunca chegue
        long until = System.currentTimeMillis() + 5000L;
        boolean sent = false;
        for (Map.Entry<Long, Long> e : cells.entrySet()) {
            long k = e.getKey(), mask = e.getValue();
            // só o que ainda não está aberto (server ou pending)
            long fresh = mask & ~openMask(k);
            if (fresh == 0) continue;
            // células já quebradas que recongelaram
            Long sMask = server.get(k);
            float refr = refreeze.getOrDefault(k, 0F);
            // Refrozen bits are the fresh ones the server already had broken while the tile's
            // refreeze is at least THIN; they get thin shards below.
            long refrozen = (sMask == null || refr < THIN) ? 0 : (fresh & sMask);
            // Adds the fresh bits to the tile's reservation and resets its expiry for the whole
            // tile to now + 5 s.
            pending.put(k, new long[] { pendingBits(k) | fresh, until });
            // Marked as shown at once, so others will not burst them again when the server echoes
            // them back.
            shown.merge(k, fresh, (a, b) -> a | b);
            int tx = keyX(k), ty = keyY(k);
            KahluaTable cv = LuaManager.platform.newTable();
            cv.rawset("x", (double)tx); cv.rawset("y", (double)ty);
            cv.rawset("z", (double)z);
            // The mask goes as 16 lowercase hex digits, the same form read parses with
            // parseUnsignedLong(h, 16).
            cv.rawset("m", String.format("%016x", fresh));
            // The silent flag only goes into the queued entry; the local shards below still burst.
            if (silent) cv.rawset("s", Boolean.TRUE);
            queue.rawset(queue.len()+1, cv);
            // cacos: gelo recongelado sai fino, gelo intacto sai com a espessura real
            float[] gw = Lakes.column(cell, tx + 0.5F, ty + 0.5F, z, col);
            if (gw != null) {
                float ice = Ice.of(cell.getGridSquare(tx, ty, z));
                // surf is the column's first value minus its third, the height passed to shards,
                // sounds and splashes.
                float surf = gw[0] - gw[2];
                // Refrozen cells burst with the thickness from thin, while never-broken cells
                // burst with the square's full ice value.
                if (refrozen != 0) IceShards.burst(cell, tx, ty, z, refrozen, surf,
                    wx, wy, energy, thin(refr, ice));
                if ((fresh & ~refrozen) != 0) IceShards.burst(cell, tx, ty, z, fresh & ~refrozen, surf,
                    wx, wy, energy, ice);
            }
            sent = true;
        }
        if (!sent) return; // nada novo
        // Bumped only when at least one tile had new bits, so bind re-uploads only after a real
        // change.
        version++;
        SyleVex.once("gelo quebrando (celulas 8x8)");
    }

    // capacidade de carga do gelo pela espessura w (curva suave de 0.15 a 0.95).
    static float capacity(float w) {
        // Thickness maps linearly onto [0,1] between 0.15 and 0.95 and is clamped outside that
        // range.
        float u = Math.max(0F, Math.min(1F, (w - 0.15F) / 0.80F));
        // Smoothstep flattens both ends; w = 0.55 gives u = 0.5, which stays 0.5.
        u = u * u * (3F - 2F * u);
        // u = 0.5 gives 30 + 6000 * 0.5^1.6, about 2009, times the tuning factor, which is floored
        // at 0.05 so capacity never reaches zero; thin ice still holds 30 units.
        return (30F + 6000F * (float)Math.pow(u, 1.6)) * Math.max(0.05F, Tune.get(52));
    }

    // acumula carga e decide se o gelo quebra agora. load = peso / capacidade:
    // <0.6 alivia com o tempo, >=1 quebra na hora, entre 0.6 e 1 estala e acumula.
    static boolean weigh(Object o, float load, float dt, float x, float y, float radius) {
        // State is per object, so each character or vehicle builds its own stress.
        float[] s = stress.get(o); if (s == null) stress.put(o, s = new float[1]);
        // Overload breaks at once and resets the accumulator, so the next break has to build up
        // from zero.
        if (load >= 1.0F) { s[0] = 0F; return true; }
        if (load < 0.60F) {
            // Below 0.6 of capacity stress drains at 0.25 per second and never goes below zero.
            s[0] = Math.max(0F, s[0] - dt * 0.25F);
            return false;
        }
        float u = (load - 0.6F) / 0.4F;
        // Rate climbs with the square of the overload; load 0.8 gives u = 0.5 and 0.2 per second,
        // so with the tuning at 1 the ice gives way after 5 seconds.
        s[0] += dt * (0.10F + 0.40F * u * u) / Math.max(0.05F, Tune.get(55));
        // rachaduras e estalos em intervalos aleatórios, mais frequentes com mais carga
        long now = System.currentTimeMillis(); Long next = crackAt.get(o);
        if (next == null || now >= next) {
            // Next crack comes 300 ms plus a random delay; at u = 0.5 the delay is below 631 ms,
            // at u = 1 below 181 ms, so heavier loads crack more often.
            crackAt.put(o, now + 300 + rnd.nextInt((int)(900 * (1.2F - u)) + 1));
            double ang = rnd.nextDouble() * Math.PI * 2;
            // The crack is placed at a random angle, between 0.3 and 1.2 times the radius from the
            // centre.
            float r = radius * (0.3F + rnd.nextFloat() * 0.9F);
            float len = (0.5F + 0.7F * u) * Tune.get(56);
            if (len > 0.05F) IceMarks.addCrack(x + (float)Math.cos(ang) * r, y + (float)Math.sin(ang) * r, len);
            // Sound chance runs from 45% at u = 0 to 90% at u = 1; only characters and vehicles
            // are passed as the sound's source.
            if (rnd.nextFloat() < (0.45F + 0.45F * u))
                Ripples.sound((o instanceof IsoGameCharacter || o instanceof BaseVehicle) ? o : null,
                                  x, y, 0F, "BrokenLongStickBreak");
            SyleVex.once("gelo estalando com peso");
        }
        // Stress fills to 1 and then breaks and resets; load exactly 0.6 adds 0.1 per second and
        // reaches 1 after about 10 s.
        if (s[0] >= 1F) { s[0] = 0F; return true; }              // acumulou: quebra
        return false;
    }

    // atualiza 'server' e 'refreeze' a partir do global; libera reservas confirmadas
    // ou expiradas e atualiza os tiles que cruzaram o limiar de caminho.
    static void read(KahluaTable gw, IsoPlayer local) {
        // Built fresh and swapped in at the end, so the live maps are never half-parsed.
        Map<Long,Long> fresh = new HashMap<>();
        Map<Long,Float> hp = new HashMap<>();
        Object box = gw == null ? null : gw.rawget("breaks");
        if (box instanceof KahluaTable) {
            KahluaTableIterator it = ((KahluaTable)box).iterator();
            while (it.advance()) {
                if (!(it.getKey() instanceof String)) continue;
                String k = (String)it.getKey();
                if (!(it.getValue() instanceof KahluaTable)) continue;
                KahluaTable cv = (KahluaTable)it.getValue();
                // Keys must look like "x,y"; anything without a comma, or with numbers that fail
                // to parse, is skipped.
                int c = k.indexOf(',');
                if (c < 0) continue;
                try {
                    long key = key(Integer.parseInt(k.substring(0, c)), Integer.parseInt(k.substring(c+1)));
                    String h = cv.rawget("m") instanceof String ? (String)cv.rawget("m") : null;
                    long mask = h == null ? 0 : Long.parseUnsignedLong(h, 16);
                    // Tiles with a missing or zero mask are left out, so server never holds empty
                    // masks.
                    if (mask == 0) continue;
                    fresh.put(key, mask);
                    Object f = cv.rawget("f"); // recongelamento -> fração normalizada
                    // A raw value equal to CLOSE becomes 1; 0.15 becomes 0.5, exactly THIN, so
                    // refrozen cells stop counting as open from there.
                    float frac = f instanceof Double ? (float)Math.max(0, Math.min(1, ((Double)f).floatValue() / CLOSE)) : 0F;
                    hp.put(key, frac);
                } catch (NumberFormatException e) {}
            }
        }
        long now = System.currentTimeMillis();
        // Any change in masks or refreeze, or any reservation released below, forces a rebuild.
        boolean diff = !fresh.equals(server) || !hp.equals(refreeze);
        for (Iterator<Map.Entry<Long,long[]>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long,long[]> p = it.next();
            // a reserva sai quando o servidor a confirma ou quando expira
            Long serv = fresh.get(p.getKey());
            // A reservation is confirmed only when every pending bit is in the server mask and the
            // tile is not refrozen past THIN; a partial echo keeps it until the 5 s expiry.
            boolean confirmed = serv != null && (serv & p.getValue()[0]) == p.getValue()[0]
                && hp.getOrDefault(p.getKey(), 0F) < THIN;
            if (confirmed || now > p.getValue()[1]) { it.remove(); diff = true; }
        }
        // Nothing changed: others is skipped, but first is still cleared.
        if (!diff) { first = false; return; }
        // Both old and new tiles are checked, so a tile that vanished from the snapshot can still
        // cross the path threshold.
        Set<Long> touched = new HashSet<>(server.keySet());
        touched.addAll(fresh.keySet());
        Map<Long,Integer> before = new HashMap<>();
        // Counts are taken after pending was pruned but before server is swapped, so the
        // comparison sees only the snapshot's effect.
        for (long k : touched) before.put(k, Long.bitCount(openMask(k)));
        server.clear(); server.putAll(fresh);
        refreeze.clear(); refreeze.putAll(hp);
        for (long k : touched)
            if ((before.get(k) > PATH_OPEN) != (Long.bitCount(openMask(k)) > PATH_OPEN))
                Ice.refreshTile(keyX(k), keyY(k), local);
        version++;
        others(local); // cacos e som das quebras vindas de outros
    }

    // cacos e som para as células recém-abertas que este cliente ainda não mostrou,
    // num raio de 60 tiles do jogador.
    private static void others(IsoPlayer local) {
        IsoCell cell = IsoWorld.instance.getCell();
        // Forgets tiles that are neither on the server nor reserved, so a later hole on the same
        // tile bursts again.
        shown.keySet().removeIf(k -> !server.containsKey(k) && pendingBits(k) == 0);
        boolean sounded = false;
        for (Map.Entry<Long,Long> e : server.entrySet()) {
            long k = e.getKey();
            // take holds the open cells not yet shown; shown is then set to exactly the open mask,
            // so refrozen cells drop out and can burst again later.
            long take = openMask(k) & ~shown.getOrDefault(k, 0L);
            if (openMask(k) == 0) shown.remove(k); else shown.put(k, openMask(k));
            // The shown update above still runs on the first snapshot, so holes present on join
            // are recorded without any shards.
            if (take == 0 || first || cell == null) continue; // já visto OU 1º snapshot
            // Tiles already above 0.1 refreeze are recorded as shown but get no shards.
            if (refreeze.getOrDefault(k, 0F) > 0.1F) continue;
            int tx = keyX(k), ty = keyY(k);
            // Only tiles within 60 tiles on each axis of the local player burst, and the column is
            // read at the player's own level.
            if (Math.abs(tx - local.getX()) > 60F || Math.abs(ty - local.getY()) > 60F) continue;
            float[] gw = Lakes.column(cell, tx + .5F, ty + .5F, (float)Math.floor(local.getZ() + .001F), col);
            if (gw == null) continue;
            float surf = gw[0] - gw[2];
            IceShards.burst(cell, tx, ty, (int)gw[0], take, surf,
                tx + 0.5F, ty + 0.5F, 1.0F, Ice.of(cell.getGridSquare(tx, ty, (int)gw[0])));
            // At most one ceramic-break sound per call, however many tiles burst.
            if (!sounded) { sounded = true;
                Ripples.sound(null, tx + 0.5F, ty + 0.5F, surf, "BreakFurnitureCeramic"); }
        }
        first = false;
    }

    /**
     * Shared by every pushThrough call, so the 120 ms limit applies across all callers, not per
     * player.
     */
    private static long lastPush; // intervalo mínimo entre aberturas por dentro da água

    /**
     * Only grows; person sets it as a player variable so each new hole shows up as a changed
     * value.
     */
    private static float holeN; // contador de buracos do jogador local

    // ---- textura dos buracos para o shader ----
    private static int tex, uploaded = -1;
    /**
     * Integer.MIN_VALUE marks that no window origin has been chosen yet, which forces the first
     * upload.
     */
    private static int ox = Integer.MIN_VALUE, oy;
    private static ByteBuffer buf;

    /**
     * True while any confirmed or reserved hole exists; the cheap check that lets callers skip
     * hole lookups.
     */
    static boolean any() { return !server.isEmpty() || !pending.isEmpty(); }

    private static long pendingBits(long k) { long[] p = pending.get(k); return p == null ? 0L : p[0]; }
    static int bit(float x, float z) {
        // Keeps only the fractional part; x = 10.3, z = 5.9 gives lx 2 and lz 7, so bit 7 * 8 + 2
        // = 58.
        int lx = (int)((x - (float)Math.floor(x)) * CELLS);
        int lz = (int)((z - (float)Math.floor(z)) * CELLS);
        // The clamp keeps a fraction that rounds to 1.0 in float from giving index 8.
        lx = Math.max(0, Math.min(CELLS - 1, lx));
        lz = Math.max(0, Math.min(CELLS - 1, lz));
        return lz * CELLS + lx;
    }
    // células abertas: confirmadas ainda não recongeladas, mais as pendentes
    static long openMask(long k) {
        Long m = server.get(k);
        long open = 0;
        // Server bits count only while the tile's refreeze is below THIN; pending bits always
        // count.
        if (m != null && refreeze.getOrDefault(k, 0F) < THIN) open = m;
        return open | pendingBits(k);
    }

    // espessura do gelo recongelado: 0 abaixo de THIN, depois cresce linearmente até 'ice'
    static float thin(float frac, float ice) {
        // frac 0.75 with ice 1.0 gives 0.15 + 0.30 * 0.25 / 0.5 = 0.30; frac 1 gives at most 0.45,
        // capped by the real ice.
        return frac < THIN ? 0F : Math.min(ice, 0.15F + 0.30F * (frac - THIN) / THIN);
    }

    // gelo efetivo no ponto: 0 se pendente, fino se a célula quebrou e recongelou
    static float cellIce(float x, float y, float ice) {
        // Unfrozen points and the no-holes case return the input unchanged without any lookup.
        if (ice <= 0F || !any()) return ice;
        long k = key((int)Math.floor(x), (int)Math.floor(y));
        int b = bit(x, y);
        // A pending cell counts as open water even if the server marks it refrozen.
        if ((pendingBits(k) >>> b & 1L) != 0L) return 0F;
        Long m = server.get(k);
        // A server-broken cell with refreeze below THIN returns 0 here too, since thin gives 0
        // below THIN.
        if (m != null && (m >>> b & 1L) != 0L) return thin(refreeze.getOrDefault(k, 0F), ice);
        return ice;
    }

    // ---- carro sobre o gelo ou batendo nele ----
    static void car(IsoCell cell, BaseVehicle car, float[] gl, String side, float dt) {
        // Does nothing unless the global thickness reaches Ice.POOL.
        if (gl == null || car == null || Ice.thick < Ice.POOL) return;
        int z = (int)gl[0];
        car.getForwardVector(fwd);
        // Forward x and z are the horizontal axes and are used as world x and y below.
        float vx = fwd.x, vz = fwd.z;
        float n = (float)Math.sqrt(vx * vx + vz * vz);
        if (n < 0.0001F) return;
        float fx = vx / n, fy = vz / n;
        Vector3f ext = car.getScript() == null ? null : car.getScript().getExtents();
        // Script extents are full sizes, halved into half-length and half-width; without a script,
        // 4.5 by 1.9 is used.
        float len = (ext == null ? 4.5F : ext.z) * 0.5F;
        float wid = (ext == null ? 1.9F : ext.x) * 0.5F;
        float kmh = car.getCurrentSpeedKmHour();
        float speed = Math.abs(kmh) / 3.6F;
        float x = car.getX(), y = car.getY();
        float surf = gl[0] - gl[2];
        if ("ice".equals(side)) {
            float mass = 1200F;
            // Defaults to 1200 if getMass throws, and never goes below 300.
            try { mass = Math.max(300F, car.getMass()); } catch (Throwable ignore) {}
            // capacidade média numa grade 3x3 sob o carro
            float cap = 0F;
            int onIce = 0, total = 0;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Samples at -0.8, 0 and +0.8 of the half-length and half-width, rotated into the
                // car's frame.
                float px = x + fx * a * len * 0.8F - fy * b * wid * 0.8F;
                float py = y + fy * a * len * 0.8F + fx * b * wid * 0.8F;
                float[] c = Lakes.column(cell, px, py, z, col);
                if (c != null && !Ice.sand(c)) {
                    float ice = cellIce(px, py,
                        Ice.of(cell.getGridSquare((int)Math.floor(px), (int)Math.floor(py), z)));
                    // Samples over holes or open water add to neither count; samples off the water
                    // column or on sand add only to total.
                    if (!(ice <= 0F)) {
                        cap += capacity(ice);
                        onIce++;
                        total++;
                    }
                } else {
                    total++;
                }
            }
            if (onIce == 0) return;
            // Load is mass * (1 + 0.03 * speed) * 9/total / mean capacity; with 6 on ice, 3 over
            // holes and 10 m/s, 1200 * 1.3 * 1.5 = 2340 against the mean capacity.
            if (!weigh(car, mass * (1F + 0.03F * speed) * (9F / Math.max(total, 2)) / (cap / onIce), dt, x, y, len)) return;
            Map<Long, Long> cells = new HashMap<>();
            float scale = Tune.get(57);
            // The hole is the car's footprint scaled by a tuning factor, with 0.2 of slack scaled
            // the same way.
            blob(cell, x, y, fx, fy, len * scale, wid * scale, 0.2F * scale, z, cells);
            Ripples.sound(car, x, y, surf, "BreakFurnitureCeramic");
            Ripples.sound(car, x, y, surf, "PoolPitSplashBig");
            Particles.splash(x, y, surf, 1.6F, Math.min(wid, 1.2F));
            // Impact energy for the shards grows with speed: 1.6 plus 0.08 per m/s.
            breakCells(cell, cells, z, x, y, 1.6F + speed * 0.08F);
            SyleVex.once("carro quebrou o gelo");
            return;
        }
        // Any other side except sunk counts as ramming, provided the car moves faster than 0.8
        // m/s.
        if (speed > 0.8F && !"sunk".equals(side)) {
            long now = System.currentTimeMillis();
            Long prev = lastRam.get(car);
            if (prev != null && now - prev < 120L) return;
            lastRam.put(car, now);
            // Sign of the km/h value picks the side, so reversing opens the hole behind the car.
            float push = kmh < 0F ? -0.3F : 0.3F; // à frente se anda, atrás se dá ré
            Map<Long, Long> cells = new HashMap<>();
            // Unscaled footprint with 0.16 slack, shifted 0.3 tiles along the travel direction.
            blob(cell, x + fx * push, y + fy * push, fx, fy, len, wid, 0.16F, z, cells);
            breakCells(cell, cells, z, x, y, 0.8F + speed * 0.12F);
        }
    }

    static void player(IsoCell cell, IsoPlayer player) {
        if (Ice.thick < Ice.POOL || player.getVehicle() != null || cell == null) return;
        float[] gl = Lakes.column(cell, player.getX(), player.getY(), player.getZ(), col);
        if (gl == null || Ice.sand(gl)) return;
        // Being more than 0.05 below the column's level means the player is in the water, so ice
        // is pushed from below, not weighed.
        if (player.getZ() < gl[0] - 0.05F) {
            // jogador dentro da água, por baixo do gelo
            pushThrough(cell, player, (int)gl[0], gl[0] - gl[2]);
            return;
        }
        person(cell, player, (int)gl[0], gl[0] - gl[2], Swimmers.dt());
    }

    static boolean weakForPerson(float ice) {
        // Ice counts as weak when a nominal 80 kg person would put at least 0.6 of capacity on it,
        // the point where weigh starts building stress.
        return ice > 0F && 80F * Tune.get(54) / capacity(ice) >= 0.6F;
    }

    // jogador nadando abre caminho no gelo fino à frente
    static void pushThrough(IsoCell cell, IsoPlayer player, int z, float surf) {
        // Too deep below the surface to reach the ice: nothing breaks.
        if (player.getZ() + 0.62F < surf - 0.12F) return;
        long now = System.currentTimeMillis();
        if (now - lastPush < 120L) return;
        float x = player.getX(), y = player.getY();
        boolean moving = player.isPlayerMoving();
        // With no movement the probe ahead falls on the player's own spot, so both probes test the
        // same point.
        float ax = x + (moving ? player.getForwardDirectionX() * 0.35F : 0F);
        float ay = y + (moving ? player.getForwardDirectionY() * 0.35F : 0F);
        Map<Long, Long> cells = new HashMap<>();
        boolean any = false;
        for (int i = 0; i < 2; i++) {
            float px = i == 0 ? x : ax;
            float py = i == 0 ? y : ay;
            // cellIce returns 0 for cells already open, so existing holes do not keep triggering
            // breaks.
            if (weakForPerson(cellIce(px, py, Ice.of(cell.getGridSquare((int)Math.floor(px), (int)Math.floor(py), z))))) {
                circle(cell, px, py, 0.32F, z, cells);
                any = true;
            }
        }
        if (!any) return;
        lastPush = now;
        Ripples.sound(player, x, y, surf, "BreakGlassItem");
        Particles.splash(ax, ay, surf, 0.5F, 0.25F);
        // Energy 0.5, the lowest of the callers here, for a swimmer opening the ice.
        breakCells(cell, cells, z, x, y, 0.5F);
        SyleVex.once("jogador na agua abre caminho no gelo fino");
    }

    static void person(IsoCell cell, IsoGameCharacter chr, int z, float surf, float dt) {
        if (Ice.thick < Ice.POOL || chr == null) return;
        float x = chr.getX(), y = chr.getY();
        // Uses the effective ice under the feet, so standing in or on a hole never weighs.
        float ice = cellIce(x, y, Ice.of(cell.getGridSquare((int)Math.floor(x), (int)Math.floor(y), z)));
        if (ice <= 0F) return;
        // 80 for players, 75 for other characters, times the tuning; a zero tuning disables
        // breaking by people.
        float weight = (chr instanceof IsoPlayer ? 80F : 75F) * Tune.get(54);
        if (weight <= 0F) return;
        if (chr.isSprinting()) weight *= 1.5F;
        else if (chr.isRunning()) weight *= 1.25F;
        // Multipliers stack: a sprinting player who is knocked down weighs 80 * 1.5 * 1.6 = 192.
        if (chr.isKnockedDown() || chr.isOnFloor()) weight *= 1.6F;
        if (!weigh(chr, weight / capacity(ice), dt, x, y, 0.4F)) return;
        Map<Long, Long> cells = new HashMap<>();
        circle(cell, x, y, 0.42F, z, cells);
        Ripples.sound(chr, x, y, surf, "BreakGlassItem");
        Ripples.sound(chr, x, y, surf, "PoolPitSplash");
        Particles.splash(x, y, surf, 0.9F, 0.3F);
        breakCells(cell, cells, z, x, y, 0.8F);
        // Only the local player gets the hole position and counter set as variables.
        if (chr == IsoPlayer.getInstance()) {
            chr.setVariable("PoolPitIceHoleX", x);
            chr.setVariable("PoolPitIceHoleY", y);
            chr.setVariable("PoolPitIceHoleN", holeN += 1.0F);
        }
        SyleVex.once("gelo quebrou com gente em cima");
    }

    // envia a textura R8 de buracos (8 texels por tile, WINDOW tiles) e ajusta os uniforms.
    // Sem buracos, o uniform de janela recebe largura -1.
    static void bind(int samplerLoc, int rectLoc, double camX, double camY) {
        // A missing window uniform means the shader cannot use the texture, so nothing is done.
        if (rectLoc < 0) return;
        IsoPlayer p = IsoPlayer.getInstance();
        if (!any() || p == null) {
            // A width of -1 tells the shader there is no window.
            GL20.glUniform4f(rectLoc, 0F, 0F, -1F, 0F);
            return;
        }
        int nx = (int)Math.floor(p.getX()) - 48;
        int ny = (int)Math.floor(p.getY()) - 48;
        // Re-centres only when the player drifts more than 16 tiles from the origin; origin 100
        // with player at 165 gives nx 117, a move of 17, so it re-centres.
        boolean moved = ox == Integer.MIN_VALUE || Math.abs(nx - ox) > 16 || Math.abs(ny - oy) > 16;
        int size = 768;
        int prevUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Switches to the fixed texture unit and restores the previous one at the end, so other
        // bindings are left as they were.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + UNIT);
        if (tex == 0) {
            tex = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, size, size, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            // CPU staging buffer of one byte per texel, allocated once with the texture and reused
            // for every upload.
            buf = MemoryUtil.memAlloc(size * size);
            moved = true;
        } else {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, tex);
        }
        int ver = version;
        // Rebuilds only when the window moved or version changed since the last upload.
        if (moved || ver != uploaded) {
            if (moved) {
                ox = nx;
                oy = ny;
            }
            MemoryUtil.memSet(buf, 0);
            // Merges server and pending masks, so reserved holes appear before the server confirms
            // them.
            Map<Long, Long> all = new HashMap<>(server);
            for (Map.Entry<Long, long[]> e : pending.entrySet()) {
                all.merge(e.getKey(), e.getValue()[0], (a, b) -> a | b);
            }
            for (Map.Entry<Long, Long> e : all.entrySet()) {
                long k = e.getKey();
                int rx = keyX(k) - ox;
                int ry = keyY(k) - oy;
                if (rx >= 0 && ry >= 0 && rx < WINDOW && ry < WINDOW) {
                    long mask = e.getValue();
                    long pend = pendingBits(k);
                    float frac = refreeze.getOrDefault(k, 0F);
                    for (int b = 0; b < 64; b++) {
                        if ((mask >>> b & 1L) != 0L) {
                            // 1 = aberta; valores maiores = recongelamento
                            int v = 1 + Math.round(((pend >>> b & 1L) != 0L ? 0F : frac) * 200F);
                            // Same layout as bit(): low three bits are the column, high three are
                            // the row, so each tile covers an 8x8 texel block.
                            int px = rx * CELLS + b % CELLS;
                            int py = ry * CELLS + b / CELLS;
                            buf.put(py * size + px, (byte)Math.min(255, v));
                        }
                    }
                }
            }
            // salva e restaura o estado de unpack em volta do envio
            int unpackBuf = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            int align = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int rowLen = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            if (unpackBuf != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            buf.position(0).limit(size * size);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, size, size, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, buf);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, align);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLen);
            if (unpackBuf != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuf);
            // Records the version read before the rebuild, so a change made during the upload
            // triggers another one next time.
            uploaded = ver;
            SyleVex.once("gelo quebrado nos shaders");
        }
        GL13.glActiveTexture(prevUnit);
        if (samplerLoc >= 0) GL20.glUniform1i(samplerLoc, UNIT);
        // Sends the window origin relative to the camera, the window size in tiles, and 1 to mark
        // it active.
        GL20.glUniform4f(rectLoc, (float)(ox - camX), (float)(oy - camY), WINDOW, 1.0F);
    }
}

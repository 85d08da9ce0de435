// Stand-in for Kahlua's se.krka.kahlua.vm.KahluaTable: a Lua table with Lua's key rules.
package se.krka.kahlua.vm;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A concrete class in this stub, unlike Kahlua, where KahluaTable is an interface.
 */
public class KahluaTable {
    private final Map<Object, Object> map = new LinkedHashMap<>();

    /** Lua has one number type: every numeric key is kept as a Double, so 1, 1L and 1.0 are one key. */
    static Object key(Object k) {
        if (k instanceof Number n) {
            double d = n.doubleValue();
            if (Double.isNaN(d)) throw new IllegalArgumentException("table index is NaN");
            return d == 0.0 ? 0.0 : d;   // -0.0 and 0.0 are one key
        }
        return k;
    }

    public Object rawget(Object k) {
        return k == null ? null : map.get(key(k));
    }

    public Object rawget(int i) {
        return map.get((double) i);
    }

    /** A null value removes the key, as assigning nil does in Lua. */
    public void rawset(Object k, Object v) {
        if (k == null) throw new IllegalArgumentException("table index is nil");
        if (v == null) map.remove(key(k));
        else map.put(key(k), v);
    }

    public void rawset(int i, Object v) {
        rawset((Object) i, v);
    }

    /** The border of 1..n: the largest n with t[1..n] all non-nil (0 when t[1] is nil). */
    public int len() {
        int n = 0;
        while (map.containsKey((double) (n + 1))) n++;
        return n;
    }

    /** Walks a snapshot of the entries, so the table may change while it is walked. */
    public KahluaTableIterator iterator() {
        List<Map.Entry<Object, Object>> pairs = new ArrayList<>();
        for (Map.Entry<Object, Object> e : map.entrySet()) pairs.add(new AbstractMap.SimpleImmutableEntry<>(e));
        return new KahluaTableIterator(pairs);
    }

    @Override
    public String toString() {
        return "table" + map;
    }
}

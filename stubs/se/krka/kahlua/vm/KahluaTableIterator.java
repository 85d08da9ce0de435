// Stand-in for Kahlua's se.krka.kahlua.vm.KahluaTableIterator: walks a table's key/value pairs.
package se.krka.kahlua.vm;

import java.util.List;
import java.util.Map;

/**
 * A class here, unlike Kahlua's interface.
 */
public class KahluaTableIterator {
    private final List<Map.Entry<Object, Object>> entries;
    private int at = -1;

    KahluaTableIterator(List<Map.Entry<Object, Object>> entries) {
        this.entries = entries;
    }

    /** Moves to the next pair; false when there is none. */
    public boolean advance() {
        if (at < entries.size()) at++;
        return at < entries.size();
    }

    public Object getKey() {
        return at >= 0 && at < entries.size() ? entries.get(at).getKey() : null;
    }

    public Object getValue() {
        return at >= 0 && at < entries.size() ? entries.get(at).getValue() : null;
    }
}

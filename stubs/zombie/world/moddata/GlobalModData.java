// Stand-in for the game's zombie.world.moddata.GlobalModData: the named mod data tables of the save.
package zombie.world.moddata;

import java.util.HashMap;
import java.util.Map;

import se.krka.kahlua.vm.KahluaTable;

public class GlobalModData {
    public static GlobalModData instance = new GlobalModData();

    private final Map<String, KahluaTable> tables = new HashMap<>();

    /** The table of that name, or null when none exists. */
    public KahluaTable get(String name) {
        return tables.get(name);
    }

    /** Puts a table under the name (null removes it). */
    public void add(String name, KahluaTable table) {
        if (table == null) tables.remove(name);
        else tables.put(name, table);
    }
}

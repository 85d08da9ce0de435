// Stand-in for the game's zombie.Lua.LuaManager: the Lua environment table and new tables.
package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;

public class LuaManager {
    /** The Lua global environment; globals such as {@code Fishing} are tables put in here. */
    public static KahluaTable env = new KahluaTable();
    public static Platform platform = new Platform();

    /** Makes new Lua tables. */
    public static class Platform {
        public KahluaTable newTable() {
            return new KahluaTable();
        }
    }

    /** The value at a dotted path from {@link #env} ("Fishing.fishes"), or null where a step is missing. */
    public static Object getTableObject(String path) {
        Object at = env;
        for (String part : path.split("\\.")) {
            if (!(at instanceof KahluaTable t)) return null;
            at = t.rawget(part);
        }
        return at;
    }
}

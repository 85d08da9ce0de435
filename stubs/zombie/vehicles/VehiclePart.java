// Stand-in for the game's zombie.vehicles.VehiclePart: a part of a vehicle, with its area, condition and Lua functions.
package zombie.vehicles;

import java.util.HashMap;
import java.util.Map;

public class VehiclePart {
    private final String id;
    private String area;
    private int condition = 100;
    private final Map<String, String> luaFunctions = new HashMap<>();

    public VehiclePart(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** The name of the vehicle area a character stands in to use the part, or null. */
    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    /** The name of the part's Lua function for an action ("use"), or null. */
    public String getLuaFunction(String action) {
        return luaFunctions.get(action);
    }

    public void setLuaFunction(String action, String function) {
        luaFunctions.put(action, function);
    }
}

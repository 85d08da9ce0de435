// Stand-in for the game's zombie.iso.weather.ClimateManager: the current weather.
package zombie.iso.weather;

public class ClimateManager {
    private static ClimateManager instance = new ClimateManager();

    /** Degrees Celsius; a mild clear day until set. */
    public float temperature = 20f;
    /** 0 dry .. 1 downpour. */
    public float rainIntensity;
    /** 0 night .. 1 full day. */
    public float dayLightStrength = 1f;

    public static ClimateManager getInstance() {
        return instance;
    }

    public static void setInstance(ClimateManager manager) {
        instance = manager;
    }

    public float getTemperature() {
        return temperature;
    }

    public float getRainIntensity() {
        return rainIntensity;
    }

    public float getDayLightStrength() {
        return dayLightStrength;
    }
}

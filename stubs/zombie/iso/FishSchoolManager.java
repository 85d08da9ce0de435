// Stand-in for the game's zombie.iso.FishSchoolManager: fish abundance by square.
package zombie.iso;

import java.util.HashMap;
import java.util.Map;

/**
 * A replaceable singleton storing abundance per (x, y), packed into one long key, else
 * defaultAbundance.
 */
public class FishSchoolManager {
    private static FishSchoolManager instance = new FishSchoolManager();

    /** Abundance where no square value was set. */
    public double defaultAbundance;
    private final Map<Long, Double> abundance = new HashMap<>();

    public static FishSchoolManager getInstance() {
        return instance;
    }

    public static void setInstance(FishSchoolManager manager) {
        instance = manager;
    }

    public void setFishAbundance(int x, int y, double value) {
        abundance.put(((long) x << 32) ^ (y & 0xFFFFFFFFL), value);
    }

    public double getFishAbundance(int x, int y) {
        return abundance.getOrDefault(((long) x << 32) ^ (y & 0xFFFFFFFFL), defaultAbundance);
    }
}

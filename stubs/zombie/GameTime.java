// Stand-in for the game's zombie.GameTime: the game's calendar and clock.
package zombie;

public class GameTime {
    private static GameTime instance = new GameTime();

    /** Month 0..11, day of the month 0-based, hour of the day 0..24. */
    private int month, day;
    private float timeOfDay = 12f;
    private double worldAgeHours;
    private float realworldSecondsSinceLastUpdate = 1f / 60f;

    public static GameTime getInstance() {
        return instance;
    }

    public static void setInstance(GameTime time) {
        instance = time;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public float getTimeOfDay() {
        return timeOfDay;
    }

    public void setTimeOfDay(float timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public double getWorldAgeHours() {
        return worldAgeHours;
    }

    public void setWorldAgeHours(double worldAgeHours) {
        this.worldAgeHours = worldAgeHours;
    }

    /** Real seconds the last game update took. */
    public float getRealworldSecondsSinceLastUpdate() {
        return realworldSecondsSinceLastUpdate;
    }

    public void setRealworldSecondsSinceLastUpdate(float seconds) {
        this.realworldSecondsSinceLastUpdate = seconds;
    }
}

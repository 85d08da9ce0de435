// Stand-in for the game's body damage of a character: how many body parts bleed.
package zombie.characters;

public class BodyDamage {
    private int numPartsBleeding;

    public int getNumPartsBleeding() {
        return numPartsBleeding;
    }

    public void setNumPartsBleeding(int numPartsBleeding) {
        this.numPartsBleeding = numPartsBleeding;
    }
}

// Stand-in for the game's nutrition of a player: body weight.
package zombie.characters;

public class Nutrition {
    private double weight = 80;

    /** Body weight, kg. */
    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}

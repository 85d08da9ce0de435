// Stand-in for the game's building: what a room belongs to.
package zombie.iso;

public class IsoBuilding {
}

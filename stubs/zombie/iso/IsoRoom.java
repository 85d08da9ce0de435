// Stand-in for the game's room: a room of a building.
package zombie.iso;

public class IsoRoom {
    private final IsoBuilding building;

    public IsoRoom(IsoBuilding building) {
        this.building = building;
    }

    public IsoBuilding getBuilding() {
        return building;
    }
}

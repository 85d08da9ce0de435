// Stand-in for the game's zombie.iso.IsoWorld: the world, holding the cell and the zone map.
package zombie.iso;

import zombie.audio.BaseSoundEmitter;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();

    private IsoCell cell = new IsoCell();
    private IsoMetaGrid metaGrid = new IsoMetaGrid();
    /** Times the tile definitions were loaded. */
    public int tileDefinitionLoads;
    /** World updates run. */
    public long updates;

    public IsoCell getCell() {
        return cell;
    }

    public void setCell(IsoCell cell) {
        this.cell = cell;
    }

    public IsoMetaGrid getMetaGrid() {
        return metaGrid;
    }

    public void setMetaGrid(IsoMetaGrid metaGrid) {
        this.metaGrid = metaGrid;
    }

    /** A world sound emitter placed at x, y, z. */
    public BaseSoundEmitter getFreeEmitter(float x, float y, float z) {
        BaseSoundEmitter emitter = new BaseSoundEmitter();
        emitter.setPos(x, y, z);
        return emitter;
    }

    /** Called once the tile definitions (sprites) have been loaded. */
    public void loadedTileDefinitions() {
        tileDefinitionLoads++;
    }

    /** One world update. */
    public void update() {
        updates++;
    }
}

// Stand-in for the game's zombie.iso.IsoObject: an object on a square, with a sprite and mod data.
package zombie.iso;

import se.krka.kahlua.vm.KahluaTable;
import zombie.iso.sprite.IsoSprite;

public class IsoObject {
    protected IsoGridSquare square;
    protected IsoSprite sprite;
    private KahluaTable modData;

    public IsoObject() {
    }

    public IsoObject(IsoSprite sprite) {
        this.sprite = sprite;
    }

    public IsoSprite getSprite() {
        return sprite;
    }

    public void setSprite(IsoSprite sprite) {
        this.sprite = sprite;
    }

    public IsoGridSquare getSquare() {
        return square;
    }

    public void setSquare(IsoGridSquare square) {
        this.square = square;
    }

    /** Whether a mod data table was made for this object. */
    public boolean hasModData() {
        return modData != null;
    }

    /** The object's mod data table, made on first use. */
    public KahluaTable getModData() {
        if (modData == null) modData = new KahluaTable();
        return modData;
    }
}

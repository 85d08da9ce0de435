// Stand-in for the game's zombie.iso.SpriteDetails.IsoFlagType: tile property flags.
package zombie.iso.SpriteDetails;

public enum IsoFlagType {
    water, burntOut, solid, solidtrans
}

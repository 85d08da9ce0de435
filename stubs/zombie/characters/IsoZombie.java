// Stand-in for the game's zombie.characters.IsoZombie: a zombie with a target, crawling, and knock-downs.
package zombie.characters;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;

public class IsoZombie extends IsoGameCharacter {
    private IsoMovingObject target;
    private boolean crawling, remoteZombie;
    /** The square the last spotted target stood on when it was spotted. */
    public IsoGridSquare spottedSquare;
    /** How the last knock-down fell. */
    public boolean fellForward;

    public IsoMovingObject getTarget() {
        return target;
    }

    public void setTarget(IsoMovingObject target) {
        this.target = target;
    }

    /** The zombie sees {@code other}: it records where it stood and takes it as its target. */
    public void spotted(IsoMovingObject other, boolean forced) {
        if (other == null) return;
        spottedSquare = other.getCurrentSquare();
        setTarget(other);
    }

    public boolean isCrawling() {
        return crawling;
    }

    public void setCrawling(boolean crawling) {
        this.crawling = crawling;
    }

    /** A zombie simulated by the server (multiplayer client side). */
    public boolean isRemoteZombie() {
        return remoteZombie;
    }

    public void setRemoteZombie(boolean remoteZombie) {
        this.remoteZombie = remoteZombie;
    }

    /** Knocks the zombie down onto the floor, falling forward or backward. */
    public void knockDown(boolean forward) {
        setKnockedDown(true);
        setOnFloor(true);
        fellForward = forward;
    }
}

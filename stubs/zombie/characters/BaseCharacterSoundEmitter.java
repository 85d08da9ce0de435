// Stand-in for the game's zombie.characters.BaseCharacterSoundEmitter: a character's sound emitter; records into BaseSoundEmitter.calls.
package zombie.characters;

import java.util.HashMap;
import java.util.Map;

import zombie.audio.BaseSoundEmitter;

public class BaseCharacterSoundEmitter {
    private final IsoGameCharacter owner;
    private final Map<Long, String> playing = new HashMap<>();

    public BaseCharacterSoundEmitter(IsoGameCharacter owner) {
        this.owner = owner;
    }

    public IsoGameCharacter getOwner() {
        return owner;
    }

    /** Starts a sound at the character; returns its id (never 0). */
    public long playSound(String event) {
        return BaseSoundEmitter.play(this, playing, event);
    }

    public void stopSound(long id) {
        BaseSoundEmitter.stop(this, playing, id);
    }

    public boolean isPlaying(String event) {
        return playing.containsValue(event);
    }
}

// Stand-in for the game's zombie.iso.LightingJNI: the native lighting bridge; records the player vision it is handed.
package zombie.iso;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.scripting.objects.CharacterTrait;

public class LightingJNI {
    /** Calls of {@link #playerSet}, with its 12 arguments in order. */
    public static final List<Object[]> playerSets = new ArrayList<>();

    /** The player's vision cone, as the lighting computes it from the player. */
    public static float calculateVisionCone(IsoPlayer player) {
        return player.visionCone;
    }

    /** Hands the native lighting one player's eye: position, look, state and vision. */
    public static void playerSet(float x, float y, float z, float lookX, float lookY, boolean inVehicle,
            boolean reanimated, boolean ghost, boolean shortSighted, float fatigue, float detectionRange,
            float visionCone) {
        playerSets.add(new Object[] {x, y, z, lookX, lookY, inVehicle, reanimated, ghost, shortSighted, fatigue,
            detectionRange, visionCone});
    }

    /** The lighting update of one player: sets its vision at its own position. */
    public static void updatePlayer(int playerIndex) {
        IsoPlayer p = playerIndex >= 0 && playerIndex < IsoPlayer.players.length ? IsoPlayer.players[playerIndex] : null;
        if (p == null) return;
        Vector2 look = p.getLookVector(new Vector2());
        playerSet(p.getX(), p.getY(), p.getZ(), look.x, look.y, p.getVehicle() != null, p.reanimatedCorpse != null,
            p.isGhostMode(), p.hasTrait(CharacterTrait.SHORT_SIGHTED),
            p.getEffectiveFatigue(), p.getDetectionRange(), calculateVisionCone(p));
    }
}

// Stand-in for the game's zombie.characters.IsoPlayer: a player; the local ones are in players[] and getInstance().
package zombie.characters;

import zombie.iso.objects.IsoDeadBody;

public class IsoPlayer extends IsoGameCharacter {
    public static IsoPlayer[] players = new IsoPlayer[4];
    private static IsoPlayer instance;

    public int playerIndex;
    /** The corpse this player rose from, when it is a reanimated one. */
    public IsoDeadBody reanimatedCorpse;
    /** Vision cone the lighting uses for this player. */
    public float visionCone;
    private boolean remote, ghostMode, playerMoving, aiming, attackPressed;
    private int onlineID;
    private float effectiveFatigue, detectionRange = 1f;
    private final Nutrition nutrition = new Nutrition();
    /** Times {@link #resetModel} and {@link #DoAttack} ran. */
    public int modelResets, attacks;
    public float lastAttackCharge;
    /** Id of the breathing sound playing, 0 when silent. */
    public long breathingSound;

    /** The local player the game follows. */
    public static IsoPlayer getInstance() {
        return instance;
    }

    public static void setInstance(IsoPlayer player) {
        instance = player;
    }

    public boolean isLocalPlayer() {
        return !remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public int getOnlineID() {
        return onlineID;
    }

    public void setOnlineID(int onlineID) {
        this.onlineID = onlineID;
    }

    public boolean isGhostMode() {
        return ghostMode;
    }

    public void setGhostMode(boolean ghostMode) {
        this.ghostMode = ghostMode;
    }

    public boolean isPlayerMoving() {
        return playerMoving;
    }

    public void setPlayerMoving(boolean playerMoving) {
        this.playerMoving = playerMoving;
    }

    public float getEffectiveFatigue() {
        return effectiveFatigue;
    }

    public void setEffectiveFatigue(float effectiveFatigue) {
        this.effectiveFatigue = effectiveFatigue;
    }

    public float getDetectionRange() {
        return detectionRange;
    }

    public void setDetectionRange(float detectionRange) {
        this.detectionRange = detectionRange;
    }

    public Nutrition getNutrition() {
        return nutrition;
    }

    /** Rebuilds the player's model (counted). */
    public void resetModel() {
        // This stub only counts the call and rebuilds nothing, unlike the game, which rebuilds the
        // model.
        modelResets++;
    }

    // ---- input and actions ----

    public boolean isAiming() {
        return aiming;
    }

    public void setIsAiming(boolean aiming) {
        this.aiming = aiming;
    }

    /** Whether the attack input is pressed. */
    public boolean pressedAttack() {
        return attackPressed;
    }

    public void setAttackPressed(boolean attackPressed) {
        this.attackPressed = attackPressed;
    }

    /** Starts an attack with the given charge (counted). */
    public void DoAttack(float charge) {
        // This stub only counts the call and keeps the charge. Unlike the game, no attack starts
        // here.
        attacks++;
        lastAttackCharge = charge;
    }

    // ---- sounds ----

    public void playerVoiceSound(String event) {
        getEmitter().playSound(event);
    }

    /** Plays the voice sound unless it is already playing. */
    public void possiblyPlayVoiceSound(String event) {
        if (!getEmitter().isPlaying(event)) playerVoiceSound(event);
    }

    /** Starts the breathing sound while running or sprinting, stops it otherwise. */
    public void updateHeavyBreathing() {
        boolean hard = isRunning() || isSprinting();
        if (hard && breathingSound == 0) {
            breathingSound = getEmitter().playSound("HeavyBreathing");
        } else if (!hard && breathingSound != 0) {
            getEmitter().stopSound(breathingSound);
            breathingSound = 0;
        }
    }

    /** A player's footstep: as any character's (its own method, so both can be hooked). */
    @Override
    public void DoFootstepSound(float volume) {
        super.DoFootstepSound(volume);
    }
}

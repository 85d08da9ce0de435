// Stand-in for the game's zombie.characters.IsoGameCharacter: a character with animation variables, state, falling and blood.
package zombie.characters;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import zombie.characters.WornItems.WornItems;
import zombie.core.physics.RagdollController;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.visual.HumanVisual;
import zombie.inventory.InventoryItem;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.iso.Vector2;
import zombie.scripting.objects.CharacterTrait;
import zombie.vehicles.BaseVehicle;

public class IsoGameCharacter extends IsoMovingObject {
    /** Lowest level looked at for a floor under a character. */
    static final int LOWEST_LEVEL = -32;

    private final Map<String, Object> variables = new HashMap<>();
    private BaseVehicle vehicle;
    private boolean dead, knockedDown, onFloor, running, sprinting;
    private float fallTime, lastFallSpeed;
    private final Vector2 forward = new Vector2(1f, 0f);
    private final BaseCharacterSoundEmitter emitter = new BaseCharacterSoundEmitter(this);
    private final BodyDamage bodyDamage = new BodyDamage();
    private final HumanVisual humanVisual = new HumanVisual();
    private final WornItems wornItems = new WornItems();
    private final EnumSet<CharacterTrait> traits = EnumSet.noneOf(CharacterTrait.class);
    private RagdollController ragdollController;
    private AnimationPlayer animationPlayer;
    private InventoryItem primaryHandItem;

    // ---- animation variables: written by the Lua half and by the mod ----

    public void setVariable(String name, boolean value) {
        variables.put(name, value);
    }

    public void setVariable(String name, float value) {
        variables.put(name, value);
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    /** True for a true boolean, a non-zero number or the text "true". */
    public boolean getVariableBoolean(String name) {
        Object v = variables.get(name);
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.floatValue() != 0f;
        return v instanceof String s && s.equalsIgnoreCase("true");
    }

    /** The number set under the name (a number, a numeric text, or a boolean as 1/0), else {@code otherwise}. */
    public float getVariableFloat(String name, float otherwise) {
        Object v = variables.get(name);
        if (v instanceof Number n) return n.floatValue();
        if (v instanceof Boolean b) return b ? 1f : 0f;
        if (v instanceof String s) {
            try {
                return Float.parseFloat(s.trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
        return otherwise;
    }

    // ---- state ----

    public BaseVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(BaseVehicle vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isDead() {
        return dead;
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    public boolean isKnockedDown() {
        return knockedDown;
    }

    public void setKnockedDown(boolean knockedDown) {
        this.knockedDown = knockedDown;
    }

    public boolean isOnFloor() {
        return onFloor;
    }

    public void setOnFloor(boolean onFloor) {
        this.onFloor = onFloor;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** A character is a ragdoll while it has a ragdoll controller. */
    public boolean isRagdoll() {
        return ragdollController != null;
    }

    public RagdollController getRagdollController() {
        return ragdollController;
    }

    public void setRagdollController(RagdollController ragdollController) {
        this.ragdollController = ragdollController;
    }

    public float getFallTime() {
        return fallTime;
    }

    public void setFallTime(float fallTime) {
        this.fallTime = fallTime;
    }

    public float getLastFallSpeed() {
        return lastFallSpeed;
    }

    public void setLastFallSpeed(float lastFallSpeed) {
        this.lastFallSpeed = lastFallSpeed;
    }

    /** The facing direction (a live vector; set it to turn the character). */
    public Vector2 getForwardDirection() {
        return forward;
    }

    public float getForwardDirectionX() {
        return forward.x;
    }

    public float getForwardDirectionY() {
        return forward.y;
    }

    /** Copies the facing direction into {@code out}. */
    public Vector2 getLookVector(Vector2 out) {
        return out.set(forward.x, forward.y);
    }

    public BaseCharacterSoundEmitter getEmitter() {
        return emitter;
    }

    public BodyDamage getBodyDamage() {
        return bodyDamage;
    }

    public HumanVisual getHumanVisual() {
        return humanVisual;
    }

    public WornItems getWornItems() {
        return wornItems;
    }

    public boolean hasTrait(CharacterTrait trait) {
        return traits.contains(trait);
    }

    public void addTrait(CharacterTrait trait) {
        traits.add(trait);
    }

    public AnimationPlayer getAnimationPlayer() {
        return animationPlayer;
    }

    public void setAnimationPlayer(AnimationPlayer animationPlayer) {
        this.animationPlayer = animationPlayer;
    }

    public InventoryItem getPrimaryHandItem() {
        return primaryHandItem;
    }

    public void setPrimaryHandItem(InventoryItem item) {
        this.primaryHandItem = item;
    }

    // ---- falling ----

    /** Level of the nearest solid floor at or below the character, or NaN when there is none. */
    float floorLevel() {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return Float.NaN;
        int sx = (int) Math.floor(getX()), sy = (int) Math.floor(getY());
        for (int level = (int) Math.floor(getZ()); level >= LOWEST_LEVEL; level--) {
            IsoGridSquare sq = cell.getGridSquare(sx, sy, level);
            if (sq != null && sq.isSolidFloor()) return level;
        }
        return Float.NaN;
    }

    /**
     * Whether the character should fall: not in a vehicle, and either between levels (a fractional
     * z) or at a whole level with no square or no solid floor under it.
     */
    public boolean shouldBeFalling() {
        if (vehicle != null) return false;
        float z = getZ();
        if (z != (float) Math.floor(z)) return true;
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        IsoGridSquare sq = cell == null ? null
            : cell.getGridSquare((int) Math.floor(getX()), (int) Math.floor(getY()), (int) z);
        return sq == null || !sq.isSolidFloor();
    }

    /** Height above the floor under the character, in levels (z minus the floor's level; z's fraction when no floor). */
    public float getHeightAboveFloor() {
        float floor = floorLevel();
        float z = getZ();
        return Float.isNaN(floor) ? z - (float) Math.floor(z) : z - floor;
    }

    // ---- blood ----

    /** Adds one blood splat of {@code type} to the floor under the character. */
    void splatAt(float x, float y, int type) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.getCell();
        if (cell == null) return;
        float level = (float) Math.floor(getZ());
        IsoChunk chunk = cell.getChunkForGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) level);
        if (chunk != null) chunk.addBloodSplat(x, y, level, type);
    }

    /** A small blood splat on the floor under the character. */
    public void splatBloodFloor() {
        splatAt(getX(), getY(), 0);
    }

    /** A big blood splat on the floor under the character. */
    public void splatBloodFloorBig() {
        splatAt(getX(), getY(), 1);
    }

    /** {@code count} splats spread around the character, up to {@code spread} squares away. */
    public void splatBlood(int count, float spread) {
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / Math.max(1, count);
            splatAt(getX() + (float) Math.cos(a) * spread, getY() + (float) Math.sin(a) * spread, 2);
        }
    }

    // ---- sound ----

    /** Plays a footstep at {@code volume}. */
    public void DoFootstepSound(float volume) {
        emitter.playSound("Footstep");
    }
}

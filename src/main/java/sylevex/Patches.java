/*
 * Binds methods of the game engine and of the Viewpoint renderer to the mod's static handlers,
 * with each nested class naming one target by class and method name. Enter hooks see the arguments
 * before the target runs, and skipOn enter hooks let a true result from the handler veto the
 * target. Exit hooks see the finished call, and those with a writable return or throwable binding
 * hand the handler's value back in place of the original. Several handlers form enter/exit or
 * before/after pairs around one call, such as spotting, item capture, model capture, vehicle use
 * and program linking. The pairs marked onThrowable reach their exit even when the target throws.
 */
package sylevex;

import me.zed_0xff.zombie_buddy.Patch;

import viewpoint.render.FloorArt;

import zombie.characters.IsoGameCharacter;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.vehicles.BaseVehicle;
import zombie.vehicles.VehiclePart;

/**
 * The engine-facing and Viewpoint-facing hooks. Each one only forwards to the mod's handlers; the
 * {@code skipOn = true} hooks skip the target method when their handler returns {@code true}.
 */
public class Patches {
  /** Runs once the tile definitions have been loaded. */
  @Patch(className = "zombie.iso.IsoWorld", methodName = "loadedTileDefinitions")
  public static class WorldTilesLoaded {
    /**
     * This is an exit hook, so tileDefsLoaded runs only after loadedTileDefinitions has finished.
     */
    @Patch.OnExit public static void exit() { SyleVex.tileDefsLoaded(); }
  }

  /** Far: Viewpoint read one far cell {@code read(lng, lat)}; adjust the returned cell. */
  @Patch(className = "viewpoint.far.FarCell", methodName = "read")
  public static class FarCellRead {
    /**
     * The return binding is read-only here, so applyFar works on the cell object that read
     * produced and does not replace it.
     */
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(0) int lng, @Patch.Argument(1) int lat, @Patch.Return Object far) {
      SyleVex.applyFar(lng, lat, far);
    }
  }

  /** Far: mark water ground before Viewpoint builds a far tile's ground. */
  @Patch(className = "viewpoint.far.FarTiles", methodName = "ground")
  public static class FarGround {
    /**
     * This runs on entry, so the mark markWaterGround puts on the item is in place before ground
     * does any of its own work.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object item) { SyleVex.markWaterGround(item); }
  }

  /** Blood splats from a character, each with its own amount. */
  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "splatBloodFloor")
  public static class BloodFloor {
    /**
     * The normal floor splat passes 0.25, which sits between the per-count drops of splatBlood and
     * the 0.6 of the big splat.
     */
    @Patch.OnEnter
    public static void enter(@Patch.This Object chr) { SyleVex.bloodSplat(chr, 0.25f); }
  }

  /**
   * The big floor splat passes 0.6, the largest fixed amount of the three blood hooks.
   */
  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "splatBloodFloorBig")
  public static class BloodFloorBig {
    @Patch.OnEnter
    public static void enter(@Patch.This Object chr) { SyleVex.bloodSplat(chr, 0.6f); }
  }

  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "splatBlood")
  public static class BloodSplat {
    @Patch.OnEnter
    public static void enter(@Patch.This Object chr, @Patch.Argument(0) int count) {
      // The count is floored at 1, so a count of 0 or a negative count still gives 0.08. A count
      // of 5 gives 0.4, and a count of 8 gives 0.64, which is above the big splat's 0.6.
      SyleVex.bloodSplat(chr, 0.08f * Math.max(1, count));
    }
  }

  /** Skips adding a chunk blood splat where the handler says so. */
  @Patch(className = "zombie.iso.IsoChunk", methodName = "addBloodSplat")
  public static class NoBloodOnWater {
    /**
     * When noBloodSplat returns true, addBloodSplat does not run for that x, y and level.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(
        @Patch.Argument(0) float x, @Patch.Argument(1) float y, @Patch.Argument(2) float level) {
      return SyleVex.noBloodSplat(x, y, level);
    }
  }

  /** Skips CanAddFire where the handler rules out fire underwater. */
  @Patch(className = "zombie.iso.objects.IsoFire", methodName = "CanAddFire")
  public static class NoFireUnderwater {
    /**
     * A true result skips CanAddFire's own checks for this square.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.Argument(0) IsoGridSquare sq) {
      return SyleVex.noFireUnderwater(sq);
    }
  }

  /** The lighting update for one player, keyed by that player's index; the handler may skip it. */
  @Patch(className = "zombie.iso.LightingJNI", methodName = "updatePlayer")
  public static class VisionAtSurface {
    /**
     * Each call carries one player index, so a true result skips the lighting update for that
     * player alone, and other players' updates still run.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.Argument(0) int playerIndex) {
      return SyleVex.visionAtSurface(playerIndex);
    }
  }

  /** Brackets a zombie spotting a target, including when the call throws. */
  @Patch(className = "zombie.characters.IsoZombie", methodName = "spotted")
  public static class ZombieSeesSwimmer {
    @Patch.OnEnter
    public static void enter(
        @Patch.This Object zombie, @Patch.Argument(0) IsoMovingObject seen, @Patch.Argument(1) boolean forced) {
      // spottedEnter gets the spotting zombie and the seen object before spotted runs, and
      // spottedExit below closes the bracket.
      SyleVex.spottedEnter(zombie, seen);
    }

    /**
     * Because of onThrowable, spottedExit runs whether spotted returns or throws.
     */
    @Patch.OnExit(onThrowable = Throwable.class)
    public static void exit() { SyleVex.spottedExit(); }
  }

  /**
   * Brackets Viewpoint's item capture; the entity parameter arrives as Object so its compiled field
   * names never enter the mod.
   */
  @Patch(className = "viewpoint.models.RigidCapture", methodName = "item")
  public static class FishItem {
    /**
     * Argument 3 is the captured entity. beginItem receives it before item runs, and endItem ends
     * the bracket on exit.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(3) Object entity) { sylevex.Fish.beginItem(entity); }

    @Patch.OnExit
    public static void exit() { sylevex.Fish.endItem(); }
  }

  /** Skips the snow decal on a square where the handler says so. */
  @Patch(className = "viewpoint.world.FloorDecals", methodName = "snow")
  public static class NoBedSnow {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.Argument(0) IsoGridSquare square) {
      return SyleVex.noBedSnow(square);
    }
  }

  /** Viewpoint gathers blood decals per chunk level; filter them afterwards. */
  @Patch(className = "viewpoint.world.FloorGather", methodName = "bloodOf")
  public static class FloorBloodFilter {
    /**
     * This runs after bloodOf has finished gathering, so filterBlood works on the chunk and level
     * z once their blood decals are gathered.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object chunk, @Patch.Argument(1) int z) {
      SyleVex.filterBlood(chunk, z);
    }
  }

  /** A corpse is about to be drawn. */
  @Patch(className = "viewpoint.models.CorpseCapture", methodName = "draw")
  public static class CorpseDraw {
    /**
     * Argument 1 is the corpse, and beginDraw receives it before draw does any of its own work.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(1) Object corpse) {
      Corpses.beginDraw(corpse);
    }
  }

  /** Adjusts the height of a corpse's floor card. */
  @Patch(className = "viewpoint.world.FloorDecals", methodName = "card")
  public static class CorpseCard {
    /**
     * The card is bound read-only, so cardHeight adjusts the returned card object itself and does
     * not replace it.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object corpse, @Patch.Return Object card) {
      Corpses.cardHeight(corpse, card);
    }
  }

  /** Tilts corpse parts as they are added to the draw list. */
  @Patch(className = "viewpoint.render.ModelDraws", methodName = "add")
  public static class CorpsePart {
    /**
     * Argument 3 is the part, and tiltPart runs before add uses it.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(3) Object part) {
      Corpses.tiltPart(part);
    }
  }

  /**
   * This targets the same method as CorpsePart. That hook runs on entry, while this one runs on
   * exit and has the id that add returned, which markDraw receives together with the submodel and
   * texture.
   */
  @Patch(className = "viewpoint.render.ModelDraws", methodName = "add")
  public static class SkinMark {
    @Patch.OnExit
    public static void exit(@Patch.This Object draws, @Patch.Return int id, @Patch.Argument(1) Object submodel, @Patch.Argument(2) Object texture) {
      Wet.markDraw(draws, id, submodel, texture);
    }
  }

  /**
   * Wet.upload gets the pass only after prepare has finished with it.
   */
  @Patch(className = "viewpoint.render.ModelPass", methodName = "prepare")
  public static class SkinMarksUpload {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) Object pass) { Wet.upload(pass); }
  }

  /**
   * samplerSet sees every sampler name set on a program, once the sampler call has returned.
   */
  @Patch(className = "viewpoint.platform.GlProgram", methodName = "sampler")
  public static class SkinMarksSampler {
    @Patch.OnExit
    public static void exit(@Patch.This Object program, @Patch.Argument(0) String name) {
      Wet.samplerSet(program, name);
    }
  }

  /** Once per world update. */
  @Patch(className = "zombie.iso.IsoWorld", methodName = "update")
  public static class WorldTick {
    /**
     * This is an exit hook, so worldTick follows the whole world update each time.
     */
    @Patch.OnExit public static void exit() { SyleVex.worldTick(); }
  }

  /** Before each ragdoll controller update. */
  @Patch(className = "zombie.core.physics.RagdollController", methodName = "update")
  public static class RagdollStart {
    /**
     * ragdollStart sees each controller before that controller's update runs.
     */
    @Patch.OnEnter
    public static void enter(@Patch.This Object controller) { SyleVex.ragdollStart(controller); }
  }

  /** The Viewpoint model snapshot, with the capture's model list in hand. */
  @Patch(className = "viewpoint.models.Models", methodName = "snapshot")
  public static class FishDraw {
    /**
     * This runs on entry, so inject can work on the snapshot before snapshot itself uses it.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) Object snap) { sylevex.Fish.inject(snap); }
  }

  /** Before a character's model is captured. */
  @Patch(className = "viewpoint.models.ModelCapture", methodName = "capture")
  public static class Capture {
    /**
     * Argument 2 is the character. beforeCapture pairs with afterPlaced in the Placed hook, which
     * runs once the placed step has finished.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(2) zombie.characters.IsoGameCharacter player) { SyleVex.beforeCapture(player); }
  }

  /** After the captured model has been placed. */
  @Patch(className = "viewpoint.models.ModelCapture", methodName = "placed")
  public static class Placed {
    @Patch.OnExit
    public static void exit() { SyleVex.afterPlaced(); }
  }

  /** Skips shouldBeFalling where the handler says the character does not fall. */
  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "shouldBeFalling")
  public static class ShouldBeFalling {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object character) {
      return SyleVex.noFall(character);
    }
  }

  /** Hands the character's height above the floor to the water handler. */
  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "getHeightAboveFloor")
  public static class HeightInWater {
    @Patch.OnExit
    public static void exit(
        @Patch.This Object character, @Patch.Return(readOnly = false) float height) {
      // The writable return binding makes heightInWater's result the height that
      // getHeightAboveFloor returns. The engine's own height is passed in, so the handler can
      // start from it.
      height = SyleVex.heightInWater(character, height);
    }
  }

  /** After the world mesher has emitted. */
  @Patch(className = "viewpoint.world.WorldMesher", methodName = "emit")
  public static class Emit {
    /**
     * Argument 0 is the source and argument 2 is the output, and afterEmit sees both after emit
     * has finished.
     */
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(0) Object src, @Patch.Argument(2) Object out) {
      SyleVex.afterEmit(src, out);
    }
  }

  /** Floor spans: the lake handler may emit its own floor and skip the stock one. */
  @Patch(className = "viewpoint.world.FloorSpans", methodName = "emit")
  public static class LakeFloor {
    /**
     * lakeFloor gets the span, chunk, level, tint and gate before the stock emit runs. A true
     * result skips the stock floor, and false lets it run as usual.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(
        @Patch.Argument(0) Object span,
        @Patch.Argument(1) IsoChunk src,
        @Patch.Argument(2) int z,
        @Patch.Argument(3) FloorArt tint,
        @Patch.Argument(4) float gate) {
      return Lakes.lakeFloor(span, src, z, tint, gate);
    }
  }

  /** After the iris uniforms are updated. */
  @Patch(className = "viewpoint.render.IrisUniforms", methodName = "update")
  public static class IrisWater {
    /**
     * irisWater sees the uniforms object only after update has returned.
     */
    @Patch.OnExit
    public static void exit(@Patch.This Object self) { SyleVex.irisWater(self); }
  }

  /**
   * deeperWalk gets the walk object before run starts, so whatever it sets on the object is in
   * place for the whole walk.
   */
  @Patch(className = "viewpoint.world.ChunkWalk", methodName = "run")
  public static class ChunkWalkRun {
    @Patch.OnEnter
    public static void enter(@Patch.This Object walk) { SyleVex.deeperWalk(walk); }
  }

  /** Before a vehicle's model is captured. */
  @Patch(className = "viewpoint.models.VehicleCapture", methodName = "capture")
  public static class CarCapture {
    /**
     * Argument 2 is the vehicle. Cars.beforeCapture pairs with Cars.afterPlaced in CarPlaced, in
     * the same way that Capture and Placed pair for characters.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(2) BaseVehicle vehicle) { Cars.beforeCapture(vehicle); }
  }

  @Patch(className = "viewpoint.models.VehicleCapture", methodName = "placed")
  public static class CarPlaced {
    @Patch.OnExit
    public static void exit() { Cars.afterPlaced(); }
  }

  /**
   * afterEye gets the character and the eye object once put has returned.
   */
  @Patch(className = "viewpoint.input.Eye", methodName = "put")
  public static class EyePut {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) IsoGameCharacter character, @Patch.Argument(1) Object eye) {
      Cars.afterEye(character, eye);
    }
  }

  /**
   * limitSpeed runs after the engine has computed the velocity multiplier, so the engine's own
   * update in this call cannot overwrite what the handler sets.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "updateVelocityMultiplier")
  public static class CarSpeed {
    @Patch.OnExit
    public static void exit(@Patch.This BaseVehicle vehicle) { Cars.limitSpeed(vehicle); }
  }

  /**
   * iceGrip likewise runs after updateBulletStats has set the engine's own values.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "updateBulletStats")
  public static class CarIceGrip {
    @Patch.OnExit
    public static void exit(@Patch.This BaseVehicle vehicle) { Cars.iceGrip(vehicle); }
  }

  /**
   * iceControl runs after each physics update of the vehicle.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "updatePhysics")
  public static class CarIceControl {
    @Patch.OnExit
    public static void exit(@Patch.This BaseVehicle vehicle) { Cars.iceControl(vehicle); }
  }

  /**
   * ShotRay.capture takes no arguments and runs once at the end of each Shot.draw.
   */
  @Patch(className = "viewpoint.gunplay.Shot", methodName = "draw")
  public static class VpShot {
    @Patch.OnExit
    public static void exit() { ShotRay.capture(); }
  }

  /** Path bits of a square, for the Java and the native pathfinder. */
  @Patch(className = "zombie.pathfind.SquareUpdateTask", methodName = "getBits")
  public static class IcePath {
    /**
     * The Java pathfinder's bits are an int. Ice.pathBits gets them together with the square, and
     * the writable binding makes its result the bits that getBits returns.
     */
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) IsoGridSquare square, @Patch.Return(readOnly = false) int bits) {
      bits = Ice.pathBits(square, bits);
    }
  }

  /**
   * The native pathfinder's task returns its bits as a long, so it has its own hook and calls
   * Ice.pathBitsLong, and each variant keeps its own return type.
   */
  @Patch(className = "zombie.pathfind.nativeCode.SquareUpdateTask", methodName = "getBits")
  public static class IcePathNative {
    @Patch.OnExit
    public static void exit(@Patch.Argument(0) IsoGridSquare square, @Patch.Return(readOnly = false) long bits) {
      bits = Ice.pathBitsLong(square, bits);
    }
  }

  /**
   * This is a two-part hook: useBegin runs before the engine looks up the usable part, and useEnd
   * runs after the lookup.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "getUseablePart")
  public static class CarIceUse {
    @Patch.OnEnter
    public static void enter(
        @Patch.This BaseVehicle vehicle, @Patch.Argument(0) IsoGameCharacter character, @Patch.Argument(1) boolean flag) {
      Cars.useBegin(vehicle, character);
    }

    @Patch.OnExit
    public static void exit(
        @Patch.This BaseVehicle vehicle,
        @Patch.Argument(0) IsoGameCharacter character,
        @Patch.Argument(1) boolean flag,
        @Patch.Return(readOnly = false) VehiclePart part) {
      // The writable return binding makes useEnd's part the one that getUseablePart returns, and
      // the engine's own part is passed in for the handler to start from.
      part = Cars.useEnd(vehicle, character, part);
    }
  }

  /** The exit-blocked checks, in each overload. */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "isExitBlocked")
  public static class CarIceExit {
    @Patch.OnExit
    public static void exit(
        @Patch.This BaseVehicle vehicle, @Patch.Argument(0) int seat, @Patch.Return(readOnly = false) boolean blocked) {
      // exitBlocked gets the vehicle and the engine's answer, and its result is returned in place
      // of that answer.
      blocked = Cars.exitBlocked(vehicle, blocked);
    }
  }

  /**
   * This overload takes a character before the seat, so this class binds that argument shape and
   * still ends in the same exitBlocked call.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "isExitBlocked")
  public static class CarIceExitChr {
    @Patch.OnExit
    public static void exit(
        @Patch.This BaseVehicle vehicle,
        @Patch.Argument(0) IsoGameCharacter character,
        @Patch.Argument(1) int seat,
        @Patch.Return(readOnly = false) boolean blocked) {
      blocked = Cars.exitBlocked(vehicle, blocked);
    }
  }

  /**
   * isExitBlocked2 ends in the same exitBlocked call as both isExitBlocked overloads, so all three
   * checks give the same answer for a given vehicle.
   */
  @Patch(className = "zombie.vehicles.BaseVehicle", methodName = "isExitBlocked2")
  public static class CarIceExit2 {
    @Patch.OnExit
    public static void exit(
        @Patch.This BaseVehicle vehicle, @Patch.Argument(0) int seat, @Patch.Return(readOnly = false) boolean blocked) {
      blocked = Cars.exitBlocked(vehicle, blocked);
    }
  }

  /**
   * beforeScreenTriangle runs on entry to every screenTriangle call.
   */
  @Patch(className = "viewpoint.platform.Gl", methodName = "screenTriangle")
  public static class ScreenTriangle {
    @Patch.OnEnter
    public static void enter() { SyleVex.beforeScreenTriangle(); }
  }

  /** End of a rendered world frame. */
  @Patch(className = "viewpoint.render.WorldRenderer", methodName = "finish")
  public static class FrameEnd {
    /**
     * The five afterFrame calls run in a fixed order. If one of them throws, the ones after it are
     * not reached for that frame.
     */
    @Patch.OnExit
    public static void exit() {
      // Qualified: the nested IrisWater hook above shadows the top-level class.
      sylevex.IrisWater.afterFrame();
      IceShards.afterFrame();
      Insects.afterFrame();
      Particles.afterFrame();
      Lens.afterFrame();
    }
  }

  /**
   * Lens.irisValues gets the frame object after values returns.
   */
  @Patch(className = "viewpoint.render.IrisFrame", methodName = "values")
  public static class IrisValues {
    @Patch.OnExit
    public static void exit(@Patch.This Object frame) { Lens.irisValues(frame); }
  }

  /**
   * afterUse gets each program once its use call has returned.
   */
  @Patch(className = "viewpoint.platform.GlProgram", methodName = "use")
  public static class Use {
    @Patch.OnExit
    public static void exit(@Patch.This Object program) { SyleVex.afterUse(program); }
  }

  /** After a chunk rebuild, including when it throws. */
  @Patch(className = "viewpoint.world.ChunkBuilds", methodName = "rebuild")
  public static class ChunkBuildGuard {
    /**
     * Because of onThrowable, this runs whether rebuild returns or throws, and on a normal return
     * thrown is null.
     */
    @Patch.OnExit(onThrowable = Throwable.class)
    public static void exit(
        @Patch.Argument(1) IsoChunk src,
        @Patch.Argument(2) int z,
        @Patch.Argument(8) boolean surfaceShelf,
        @Patch.Thrown(readOnly = false) Throwable thrown) {
      // The writable throwable binding makes the Throwable that chunkBuildFailed returns take the
      // place of the original. The handler also gets the chunk, the level and the surfaceShelf
      // flag of that build.
      thrown = SyleVex.chunkBuildFailed(src, z, surfaceShelf, thrown);
    }
  }

  /** Sees every Viewpoint crash report with its origin and exception. */
  @Patch(className = "viewpoint.platform.CrashReport", methodName = "report")
  public static class ViewpointCrash {
    /**
     * This is an enter hook, so viewpointCrashed sees the origin and the exception before report
     * does anything with them.
     */
    @Patch.OnEnter
    public static void enter(@Patch.Argument(0) String origin, @Patch.Argument(1) Throwable thrown) {
      SyleVex.viewpointCrashed(origin, thrown);
    }
  }

  @Patch(className = "viewpoint.camera.CameraCapture", methodName = "blocks")
  public static class CameraBlocks {
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(1) Object snap, @Patch.Return(readOnly = false) byte wait) {
      // Argument 1 is the snapshot. cameraBlocks gets the byte that blocks returned, and its
      // result is returned in place of that byte.
      wait = SyleVex.cameraBlocks(snap, wait);
    }
  }

  /** In water the player neither aims nor attacks. */
  @Patch(className = "zombie.characters.IsoPlayer", methodName = "isAiming")
  public static class NoAim {
    /**
     * This hook and the ones below share the check SyleVex.inWater. Whenever it returns true, that
     * player's aim, attack, voice, breathing and footstep methods are skipped.
     */
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  @Patch(className = "zombie.characters.IsoPlayer", methodName = "pressedAttack")
  public static class NoAttackPress {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  @Patch(className = "zombie.characters.IsoPlayer", methodName = "DoAttack")
  public static class NoAttack {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  /** In water the player's voice, breathing and footstep sounds are skipped. */
  @Patch(className = "zombie.characters.IsoPlayer", methodName = "playerVoiceSound")
  public static class NoVoice {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  @Patch(className = "zombie.characters.IsoPlayer", methodName = "possiblyPlayVoiceSound")
  public static class NoVoiceMaybe {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  @Patch(className = "zombie.characters.IsoPlayer", methodName = "updateHeavyBreathing")
  public static class NoHeavyBreathing {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object player) {
      return SyleVex.inWater(player);
    }
  }

  /**
   * DoFootstepSound is hooked by name on both IsoPlayer and IsoGameCharacter, so each class's own
   * declaration of it gets the same in-water check.
   */
  @Patch(className = "zombie.characters.IsoPlayer", methodName = "DoFootstepSound")
  public static class NoFootstepsPlayer {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object character) {
      return SyleVex.inWater(character);
    }
  }

  @Patch(className = "zombie.characters.IsoGameCharacter", methodName = "DoFootstepSound")
  public static class NoFootsteps {
    @Patch.OnEnter(skipOn = true)
    public static boolean enter(@Patch.This Object character) {
      return SyleVex.inWater(character);
    }
  }

  /**
   * Pack reads pass through the same patchShader as the direct reads in ShaderRead, so a shader
   * gets the same edits whichever route loads it.
   */
  @Patch(className = "viewpoint.platform.ShaderPack", methodName = "shader")
  public static class PackShaderRead {
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(0) String name,
        @Patch.Return(readOnly = false) String source) {
      // The name lets patchShader choose what to edit, and the source it returns replaces the one
      // the pack returned.
      source = SyleVex.patchShader(name, source);
    }
  }

  /** Shader sources read by Viewpoint, from the pack or directly. */
  @Patch(className = "viewpoint.platform.Shaders", methodName = "read")
  public static class ShaderRead {
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(0) String name,
        @Patch.Return(readOnly = false) String source) {
      source = SyleVex.patchShader(name, source);
    }
  }

  /** Brackets a program link, including when it throws. */
  @Patch(className = "viewpoint.platform.GlProgram", methodName = "link")
  public static class LinkLevel {
    /**
     * linkEnter gets the program and argument 0 before link runs. linkExit ends the bracket and is
     * reached even when link throws.
     */
    @Patch.OnEnter
    public static void enter(@Patch.This Object self, @Patch.Argument(0) Object vs) {
      SyleVex.linkEnter(self, vs);
    }

    @Patch.OnExit(onThrowable = Throwable.class)
    public static void exit() { SyleVex.linkExit(); }
  }

  /**
   * createExit sees each program that create returns, once create has finished.
   */
  @Patch(className = "viewpoint.platform.GlProgram", methodName = "create")
  public static class CreateRetry {
    @Patch.OnExit
    public static void exit(@Patch.Return Object program) { SyleVex.createExit(program); }
  }

  @Patch(className = "viewpoint.platform.GlProgram", methodName = "relinkAll")
  public static class RelinkRetry {
    @Patch.OnExit
    public static void exit(
        @Patch.Argument(0) Object iterator,
        @Patch.Return(readOnly = false) String skipped) {
      // relinkExit gets the iterator and the skipped string that relinkAll returned, and its
      // result becomes the string that relinkAll returns.
      skipped = SyleVex.relinkExit(iterator, skipped);
    }
  }
}

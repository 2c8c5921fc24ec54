/*
 * Drives a scripted client camera from director instructions. apply and shake store the rig, fade,
 * target, spline, attachment, FOV and shake state in static fields, each stamped with
 * System.nanoTime. The per-frame hooks pose, fov, forcedType and extractFade read that state. pose
 * chooses a wanted pose in this order: spline, then the active rig's base mode, then an attached
 * entity's eye. It blends that pose from the previously shown pose while an ease runs, adds shake
 * noise, and remembers the result. fov eases toward a requested field of view or back to vanilla,
 * and extractFade paints a full-screen colour that fades in, holds and fades out.
 */
package dev.talrorix.translate.hud.client;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.hud.CameraData.Base;
import dev.talrorix.translate.hud.CameraData.Ease;
import dev.talrorix.translate.hud.CameraData.Fade;
import dev.talrorix.translate.hud.CameraData.Fov;
import dev.talrorix.translate.hud.CameraData.Instruction;
import dev.talrorix.translate.hud.CameraData.Preset;
import dev.talrorix.translate.hud.CameraData.ProgressKey;
import dev.talrorix.translate.hud.CameraData.RotationKey;
import dev.talrorix.translate.hud.CameraData.Set;
import dev.talrorix.translate.hud.CameraData.Shake;
import dev.talrorix.translate.hud.CameraData.Spline;
import dev.talrorix.translate.hud.CameraData.Target;
import dev.talrorix.translate.hud.Easing;

import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Applies director camera rigs, splines, fades, shakes, and FOV transitions.
 *
 * <p>All timing is clocked by {@link System#nanoTime}.
 */
public final class CameraController {
  /** Follow-orbit and fixed-boom fallback distance in blocks. */
  private static final float DEFAULT_ORBIT_RADIUS = 10f;

  /** Third-person distance used when a rig gives no radius. */
  private static final float DEFAULT_THIRD_PERSON_RADIUS = 4f;

  /** Maximum boom length from the pivot center. */
  public static final double MAX_BOOM = 320;

  private CameraController() {}

  /** Camera position, rotation and whether the camera is detached from the player. */
  public record Pose(Vec3 position, float yaw, float pitch, boolean detached) {}

  private static List<Preset> presets = List.of();
  private static @Nullable Set active;
  /**
   * Pose the current ease blends from; when null, the rig is shown at once with no blend.
   */
  private static @Nullable Pose easeFrom;
  private static @Nullable Ease ease;
  private static long easeStart;
  private static @Nullable Fade fade;
  private static long fadeStart;
  private static @Nullable Target target;
  private static @Nullable Spline spline;
  private static long splineStart;
  /**
   * Network id of the entity the camera rides; any negative value means the player is the pivot.
   */
  private static int attach = -1;
  /**
   * NaN means a transition starts from the vanilla FOV passed to fov(float).
   */
  private static float fovFrom = Float.NaN;
  /**
   * NaN means no target FOV is held; together with fovReleasing it decides whether fov(float)
   * changes anything.
   */
  private static float fovTo = Float.NaN;
  private static float fovSeconds;
  private static Easing fovEase = Easing.LINEAR;
  private static long fovStart;
  private static boolean fovReleasing;
  /**
   * FOV last returned by fov(float), so a new request starts from what was on screen.
   */
  private static float lastFov = Float.NaN;
  private static @Nullable Shake positionalShake;
  private static long positionalStart;
  private static @Nullable Shake rotationalShake;
  private static long rotationalStart;
  /**
   * Shaken pose last returned by pose, used as the starting point of the next ease.
   */
  private static @Nullable Pose last;
  /**
   * Unshaken pose from the same frame, read by FREE fallbacks so shake offsets do not feed back
   * into the rig.
   */
  private static @Nullable Pose steady;

  /**
   * List.copyOf takes an immutable snapshot, so later edits to the caller's list are not seen, and
   * it rejects null elements.
   */
  static void presets(List<Preset> next) {
    presets = List.copyOf(next);
  }

  public static List<Preset> presets() {
    return presets;
  }

  /**
   * Sections run in a fixed order, so one instruction can clear everything and install a new rig,
   * fade or target in the same call.
   */
  static void apply(Instruction instruction) {
    long now = System.nanoTime();
    if (instruction.clear()) {
      clear();
    }
    if (instruction.set() != null) {
      // A new rig replaces any running spline and eases from the last shown pose; with no ease, or
      // no frame shown yet, easeFrom stays null and the rig snaps in.
      active = instruction.set();
      spline = null;
      ease = instruction.set().ease();
      easeFrom = ease == null ? null : last;
      easeStart = now;
    }
    if (instruction.fade() != null) {
      // A replacing fade resumes from the running fade's alpha. A finished fade reports -1, which
      // is clamped to 0.
      Fade running = fade;
      double alpha = running == null ? 0 : Math.max(0, fadeAlpha(running, (now - fadeStart) / 1e9));
      fade = instruction.fade();
      // The clock is backdated so the new fade-in is already at that alpha: at alpha 0.5 with a 2
      // s fade-in, fadeResume gives 1 s and fadeAlpha at 1 s returns 0.5.
      fadeStart = now - Math.round(fadeResume(fade, alpha) * 1e9);
    }
    // Removal runs before assignment, so an instruction carrying both ends up with the new target;
    // detach and attach below follow the same rule.
    if (instruction.removeTarget()) target = null;
    if (instruction.target() != null) target = instruction.target();
    if (instruction.fov() != null) fov(instruction.fov(), now);
    if (instruction.spline() != null) {
      spline = instruction.spline();
      splineStart = now;
    }
    if (instruction.detach()) attach = -1;
    if (instruction.attachEntity() >= 0) attach = instruction.attachEntity();
  }

  /**
   * Drops rig state only; presets, shakes and the remembered poses survive, so a later rig can
   * still ease from the last shown pose.
   */
  private static void clear() {
    active = null;
    ease = null;
    easeFrom = null;
    target = null;
    spline = null;
    attach = -1;
    fade = null;
    // A release in progress is left to finish easing back to the vanilla FOV.
    if (!Float.isNaN(fovTo)) {
      // A held target FOV is dropped at once, so fov(float) returns vanilla on the next frame with
      // no ease back.
      fovFrom = Float.NaN;
      fovTo = Float.NaN;
      fovReleasing = false;
    }
  }

  /**
   * Starts from the FOV last shown, so retargeting mid-transition has no jump. Before any FOV has
   * been shown it starts at the requested value. A clear request eases back to vanilla over
   * easeSeconds instead of holding a value.
   */
  private static void fov(Fov request, long now) {
    fovFrom = Float.isNaN(lastFov) ? request.fov() : lastFov;
    fovSeconds = request.easeSeconds();
    fovEase = request.ease();
    fovStart = now;
    if (request.clear()) {
      fovReleasing = true;
      fovTo = Float.NaN;
    } else {
      fovReleasing = false;
      fovTo = request.fov();
    }
  }

  /**
   * A stop clears both channels. Otherwise the shake replaces only the shake on its own channel
   * and restarts that channel's clock.
   */
  static void shake(Shake shake) {
    long now = System.nanoTime();
    if (shake.stop()) {
      positionalShake = null;
      rotationalShake = null;
    } else if (shake.rotational()) {
      rotationalShake = shake;
      rotationalStart = now;
    } else {
      positionalShake = shake;
      positionalStart = now;
    }
  }

  /**
   * Unlike clear, this also stops an FOV release, the shakes and the presets, and forgets the
   * shown poses, so the next rig cannot ease from them.
   */
  static void reset() {
    presets = List.of();
    clear();
    fovFrom = Float.NaN;
    fovTo = Float.NaN;
    fovReleasing = false;
    positionalShake = null;
    rotationalShake = null;
    last = null;
    steady = null;
    lastFov = Float.NaN;
  }

  /**
   * null leaves the player's own perspective. A spline always forces the rear third-person view.
   * Riding an entity forces it too, except under THIRD_PERSON_FRONT, which keeps the front view.
   */
  public static @Nullable CameraType forcedType() {
    if (!SessionManager.isActive()) return null;
    if (spline != null) return CameraType.THIRD_PERSON_BACK;
    Set set = active;
    if (set == null) return attach >= 0 ? CameraType.THIRD_PERSON_BACK : null;
    return switch (set.preset().base()) {
      case FIRST_PERSON -> attach >= 0 ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON;
      case THIRD_PERSON, FREE, FOLLOW_ORBIT, FIXED_BOOM -> CameraType.THIRD_PERSON_BACK;
      case THIRD_PERSON_FRONT -> CameraType.THIRD_PERSON_FRONT;
      case OTHER -> attach >= 0 ? CameraType.THIRD_PERSON_BACK : null;
    };
  }

  /**
   * Returns null when nothing changed the pose. The identity check at the end only holds when no
   * rig applies, no ease blends and no shake runs, because each of those builds a new Pose.
   */
  public static @Nullable Pose pose(
      Entity player,
      Vec3 position,
      float yaw,
      float pitch,
      boolean detached,
      float partialTicks) {
    Pose vanilla = new Pose(position, yaw, pitch, detached);
    long now = System.nanoTime();
    Pose wanted = wanted(player, vanilla, partialTicks, now);
    Pose result = wanted == null ? vanilla : wanted;
    if (ease != null && easeFrom != null) {
      // t is the share of the ease that has elapsed, with the duration floored at 1 ms to avoid
      // dividing by zero: 0.5 s into a 2 s ease gives t = 0.25. At t >= 1 the ease is dropped and
      // this frame shows the wanted pose.
      double t = ((now - easeStart) / 1e9) / Math.max(0.001, ease.seconds());
      if (t >= 1) {
        ease = null;
        easeFrom = null;
      } else {
        double e = ease.type().apply(t);
        // Yaw uses rotLerp so it turns the short way across the wrap; the pose stays detached if
        // either end is.
        result =
            new Pose(
                easeFrom.position().lerp(result.position(), e),
                Mth.rotLerp((float) e, easeFrom.yaw(), result.yaw()),
                (float) Mth.lerp(e, easeFrom.pitch(), result.pitch()),
                result.detached() || easeFrom.detached());
      }
    }
    // Recorded before shaking; FREE rigs read this so their frozen position does not drift with
    // shake offsets.
    steady = result;
    result = shaken(result, now);
    // The shaken result is kept so later eases and new rigs start from the pose that was actually
    // shown. FREE fallbacks use the pose from before the shake so offsets do not build up.
    last = result;
    return result == vanilla ? null : result;
  }

  /**
   * null means keep the vanilla pose. A spline overrides any rig. With no rig, an attached
   * entity's eye is used with the player's view rotation.
   */
  private static @Nullable Pose wanted(Entity player, Pose vanilla, float partialTicks, long now) {
    Spline path = spline;
    if (path != null) return splinePose(path, player, partialTicks, now);
    Entity pivot = pivot(player);
    Set set = active;
    if (set == null) {
      if (pivot == player) return null;
      return new Pose(
          pivot.getEyePosition(partialTicks),
          player.getViewYRot(partialTicks),
          player.getViewXRot(partialTicks),
          true);
    }
    Preset preset = set.preset();
    Vec3 entityOffset = set.entityOffset() != null ? set.entityOffset() : preset.entityOffset();
    Vec2 viewOffset = set.viewOffset() != null ? set.viewOffset() : preset.viewOffset();
    return switch (preset.base()) {
      case FIRST_PERSON -> {
        // On the player with no offset this is plain first person. On another entity the camera
        // must be detached so the player's body is drawn.
        if (pivot == player && entityOffset == null) yield null;
        Vec3 eye = pivot.getEyePosition(partialTicks);
        if (entityOffset != null) eye = eye.add(entityOffset);
        yield new Pose(
            eye,
            player.getViewYRot(partialTicks),
            player.getViewXRot(partialTicks),
            pivot == player ? vanilla.detached() : true);
      }
      case THIRD_PERSON, THIRD_PERSON_FRONT -> {
        // A bare third-person rig on the player with no radius, offsets or target leaves vanilla
        // third person in charge.
        if (preset.radius() == null
            && entityOffset == null
            && viewOffset == null
            && target == null
            && pivot == player) yield null;
        boolean front = preset.base() == Base.THIRD_PERSON_FRONT;
        // The front view turns yaw by 180 degrees and negates pitch, so the boom sits in front of
        // the pivot and looks back at it.
        float yaw = player.getViewYRot(partialTicks) + (front ? 180f : 0f);
        float pitch =
            front ? -player.getViewXRot(partialTicks) : player.getViewXRot(partialTicks);
        float radius = preset.radius() != null ? preset.radius() : DEFAULT_THIRD_PERSON_RADIUS;
        yield targeted(
            boom(pivot, partialTicks, yaw, pitch, radius, entityOffset, viewOffset), partialTicks);
      }
      case FREE -> {
        // Position falls back from the instruction to the preset to the last unshaken position, so
        // a bare FREE rig freezes in place.
        Vec3 pos =
            set.pos() != null
                ? set.pos()
                : preset.pos() != null ? preset.pos() : steady != null ? steady.position() : vanilla.position();
        float pitch;
        float yaw;
        if (set.facing() != null) {
          // lookAt packs pitch in x and yaw in y. Facing wins over rot, then preset angles (a
          // missing one becomes 0), then the last unshaken rotation.
          Vec2 look = lookAt(pos, set.facing());
          pitch = look.x;
          yaw = look.y;
        } else if (set.rot() != null) {
          // Rotation packs pitch in x and yaw in y.
          pitch = set.rot().x;
          yaw = set.rot().y;
        } else if (preset.yaw() != null || preset.pitch() != null) {
          pitch = preset.pitch() != null ? preset.pitch() : 0;
          yaw = preset.yaw() != null ? preset.yaw() : 0;
        } else {
          Pose base = steady != null ? steady : vanilla;
          pitch = base.pitch();
          yaw = base.yaw();
        }
        Pose free = new Pose(pos, yaw, pitch, true);
        yield targeted(free, partialTicks);
      }
      // The boom follows the player's view, so turning the mouse swings the camera around the
      // pivot at the preset radius or 10 blocks.
      case FOLLOW_ORBIT ->
          targeted(
              boom(
                  pivot,
                  partialTicks,
                  player.getViewYRot(partialTicks),
                  player.getViewXRot(partialTicks),
                  preset.radius() != null ? preset.radius() : DEFAULT_ORBIT_RADIUS,
                  entityOffset,
                  viewOffset),
              partialTicks);
      // Angles come from the instruction, then the preset, then the player's yaw with a 45 degree
      // pitch. The result skips targeted, so a look target does not turn this rig.
      case FIXED_BOOM -> {
        float yaw = set.rot() != null
            ? set.rot().y
            : preset.yaw() != null ? preset.yaw() : player.getViewYRot(partialTicks);
        float pitch = set.rot() != null
            ? set.rot().x
            : preset.pitch() != null ? preset.pitch() : 45f;
        yield boom(pivot, partialTicks, yaw, pitch, preset.radius() != null ? preset.radius() : DEFAULT_ORBIT_RADIUS, entityOffset, viewOffset);
      }
      // OTHER keeps the vanilla pose.
      case OTHER -> null;
    };
  }

  /**
   * Falls back to the player when nothing is attached, no level is loaded or the id is not found.
   */
  private static Entity pivot(Entity player) {
    if (attach < 0 || Minecraft.getInstance().level == null) return player;
    Entity entity = Minecraft.getInstance().level.getEntity(attach);
    return entity == null ? player : entity;
  }

  /**
   * Places the camera radius blocks behind the pivot's eye, plus entityOffset, along the view
   * direction. viewOffset then shifts it along the right and up axes and limitBoom caps the
   * length. Finally a ray from the centre pulls the camera back from blocks.
   */
  private static Pose boom(
      Entity pivot,
      float partialTicks,
      float yaw,
      float pitch,
      float radius,
      @Nullable Vec3 entityOffset,
      @Nullable Vec2 viewOffset) {
    Vec3 center = pivot.getEyePosition(partialTicks);
    if (entityOffset != null) center = center.add(entityOffset);
    Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
    Vec3 desired = center.subtract(forward.scale(radius));
    if (viewOffset != null) {
      // The right axis is horizontal, taken at pitch 0 and yaw plus 90, so viewOffset.x never
      // tilts with pitch.
      Vec3 right = Vec3.directionFromRotation(0f, yaw + 90f);
      Vec3 up = forward.cross(right).scale(-1);
      desired = desired.add(right.scale(viewOffset.x)).add(up.scale(viewOffset.y));
    }
    desired = limitBoom(center, desired);
    if (pivot.level() != null) {
      HitResult hit =
          pivot.level()
              .clip(
                  new ClipContext(
                      center, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, pivot));
      if (hit.getType() != HitResult.Type.MISS) {
        var back = hit.getLocation().subtract(center);
        double length = back.length();
        // The camera stops 0.2 blocks short of the hit: a hit 3 blocks out leaves it 2.8 blocks
        // out, and a hit closer than 0.2 puts it at the centre.
        desired = length > 0.2 ? center.add(back.scale((length - 0.2) / length)) : center;
      }
    }
    return new Pose(desired, yaw, pitch, true);
  }

  /**
   * A non-finite target collapses to the centre. A longer boom is scaled back along the same
   * direction: a 640-block offset is halved to 320.
   */
  public static Vec3 limitBoom(Vec3 center, Vec3 desired) {
    if (!Double.isFinite(desired.x) || !Double.isFinite(desired.y) || !Double.isFinite(desired.z)) {
      return center;
    }
    var delta = desired.subtract(center);
    double length = delta.length();
    return length <= MAX_BOOM ? desired : center.add(delta.scale(MAX_BOOM / length));
  }

  /**
   * Aims at the middle of the target's bounding box height plus centerOffset, keeping position and
   * detached. No level, no target or an unknown id leave the pose unchanged.
   */
  private static Pose targeted(Pose pose, float partialTicks) {
    Target aim = target;
    if (aim == null || Minecraft.getInstance().level == null) return pose;
    Entity entity = Minecraft.getInstance().level.getEntity(aim.javaEntityId());
    if (entity == null) return pose;
    Vec3 center =
        entity
            .getPosition(partialTicks)
            .add(0, entity.getBbHeight() / 2f, 0)
            .add(aim.centerOffset());
    Vec2 look = lookAt(pose.position(), center);
    return new Pose(pose.position(), look.y, look.x, pose.detached());
  }

  /**
   * 57.2957... converts radians to degrees. Subtracting 90 makes +z yaw 0: a point due +z gives
   * atan2(1, 0) = 90 degrees, so yaw is 0. Pitch is negated, so looking up is negative.
   */
  public static Vec2 lookAt(Vec3 from, Vec3 to) {
    double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
    double horizontal = Math.sqrt(dx * dx + dz * dz);
    float yaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90;
    float pitch = (float) -(Mth.atan2(dy, horizontal) * 57.2957763671875);
    return new Vec2(pitch, Mth.wrapDegrees(yaw));
  }

  /**
   * Elapsed time is clamped to totalTime, so the camera holds at the end of the path until
   * something replaces the spline. Without rotation keys it follows the player's view, and a
   * target overrides both.
   */
  private static Pose splinePose(Spline path, Entity player, float partialTicks, long now) {
    double seconds = Math.min((now - splineStart) / 1e9, path.totalTime());
    double progress = progress(path, seconds);
    Vec3 pos = pointAt(path, progress);
    float pitch;
    float yaw;
    if (!path.rotations().isEmpty()) {
      var rotation = rotationAt(path.rotations(), seconds);
      pitch = (float) rotation.x;
      yaw = (float) rotation.y;
    } else {
      yaw = player.getViewYRot(partialTicks);
      pitch = player.getViewXRot(partialTicks);
    }
    return targeted(new Pose(pos, yaw, pitch, true), partialTicks);
  }

  /**
   * Without keys, progress is linear: 3 s of a 6 s path gives 0.5. Keys are scanned in list order
   * and the first key at or after seconds decides. Before the first key, progress eases from 0;
   * after the last it holds the last value. With keys (2 s, 0.4) and (6 s, 1.0) under linear
   * easing, 4 s gives 0.4 + 0.6 * 0.5 = 0.7.
   */
  public static double progress(Spline path, double seconds) {
    List<ProgressKey> keys = path.progress();
    if (keys.isEmpty()) return seconds / path.totalTime();
    ProgressKey previous = null;
    for (ProgressKey key : keys) {
      if (seconds <= key.time()) {
        if (previous == null) {
          return key.time() <= 0 ? key.value() : key.value() * key.ease().apply(seconds / key.time());
        }
        double span = key.time() - previous.time();
        double t = span <= 0 ? 1 : (seconds - previous.time()) / span;
        return previous.value() + (key.value() - previous.value()) * key.ease().apply(t);
      }
      previous = key;
    }
    return previous.value();
  }

  /**
   * Before the first key the first rotation is held without easing; after the last, the last is
   * held. x and z lerp while y, read as yaw, uses rotLerp.
   */
  private static Vec3 rotationAt(List<RotationKey> keys, double seconds) {
    RotationKey previous = null;
    for (RotationKey key : keys) {
      if (seconds <= key.time()) {
        if (previous == null) return key.rotation();
        double span = key.time() - previous.time();
        double t = key.ease().apply(span <= 0 ? 1 : (seconds - previous.time()) / span);
        Vec3 from = previous.rotation(), to = key.rotation();
        return new Vec3(
            Mth.lerp(t, from.x, to.x),
            Mth.rotLerp((float) t, (float) from.y, (float) to.y),
            Mth.lerp(t, from.z, to.z));
      }
      previous = key;
    }
    return previous.rotation();
  }

  /**
   * The clamped fraction is spread over the segments: with 5 points, 0.6 scales to 2.4, giving
   * segment 2 at t = 0.4. i is capped so a fraction of 1 lands at the end of the last segment with
   * t = 1.
   */
  public static Vec3 pointAt(Spline path, double fraction) {
    List<Vec3> points = path.curve();
    if (points.size() == 1) return points.getFirst();
    double scaled = Mth.clamp(fraction, 0, 1) * (points.size() - 1);
    int i = Math.min(points.size() - 2, (int) Math.floor(scaled));
    double t = scaled - i;
    Vec3 p1 = points.get(i), p2 = points.get(i + 1);
    if (!path.catmullRom()) return p1.lerp(p2, t);
    // At the ends, the missing neighbour is mirrored through the end point, so the curve's tangent
    // continues straight past the first and last points.
    Vec3 p0 = i > 0 ? points.get(i - 1) : p1.subtract(p2.subtract(p1));
    Vec3 p3 = i + 2 < points.size() ? points.get(i + 2) : p2.add(p2.subtract(p1));
    double t2 = t * t, t3 = t2 * t;
    return new Vec3(
        catmull(p0.x, p1.x, p2.x, p3.x, t, t2, t3),
        catmull(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
        catmull(p0.z, p1.z, p2.z, p3.z, t, t2, t3));
  }

  /**
   * Uniform Catmull-Rom for one axis: it returns p1 at t = 0 and p2 at t = 1, so adjacent segments
   * join.
   */
  private static double catmull(
      double p0, double p1, double p2, double p3, double t, double t2, double t3) {
    return 0.5
        * ((2 * p1)
            + (-p0 + p2) * t
            + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
  }

  /**
   * Expired shakes clear themselves here, so they only end while pose is being called. Rotation
   * moves by up to 2.5 degrees per unit of intensity and position by up to 0.08 blocks. Pitch is
   * clamped to plus or minus 90.
   */
  private static Pose shaken(Pose pose, long now) {
    Shake rotational = rotationalShake, positional = positionalShake;
    if (rotational == null && positional == null) return pose;
    float yaw = pose.yaw(), pitch = pose.pitch();
    Vec3 pos = pose.position();
    if (rotational != null) {
      double t = (now - rotationalStart) / 1e9;
      if (t > rotational.seconds()) rotationalShake = null;
      else {
        double amplitude = rotational.intensity() * 2.5;
        yaw += (float) (amplitude * noise(t, 0));
        pitch += (float) (amplitude * noise(t, 1));
      }
    }
    if (positional != null) {
      double t = (now - positionalStart) / 1e9;
      if (t > positional.seconds()) positionalShake = null;
      else {
        double amplitude = positional.intensity() * 0.08;
        pos =
            pos.add(
                amplitude * noise(t, 2), amplitude * noise(t, 3), amplitude * noise(t, 4));
      }
    }
    return new Pose(pos, yaw, Mth.clamp(pitch, -90, 90), pose.detached());
  }

  /**
   * Two sines at 7.3 and 13.1 cycles per second, divided by 1.5 so the result stays within -1 to
   * 1. The channel shifts the phase so each axis moves differently.
   */
  private static double noise(double t, int channel) {
    double phase = channel * 1.618;
    return (Math.sin(t * 2 * Math.PI * 7.3 + phase)
            + 0.5 * Math.sin(t * 2 * Math.PI * 13.1 + phase * 2.3))
        / 1.5;
  }

  /** Applies the director FOV only while a session is active. */
  public static float fov(float vanilla) {
    // lastFov is updated even when no transition runs, so the next request starts from the value
    // on screen.
    if (!SessionManager.isActive()) return vanilla;
    float result = vanilla;
    if (!Float.isNaN(fovTo) || fovReleasing) {
      // fraction is the share of the transition that has elapsed. A duration of zero or less
      // jumps straight to the end.
      double fraction = fovSeconds <= 0 ? 1 : (System.nanoTime() - fovStart) / 1e9 / fovSeconds;
      // A release ends at the current vanilla value, which follows any change the player makes to
      // their own FOV.
      float end = fovReleasing ? vanilla : fovTo;
      if (fraction >= 1) {
        result = end;
        // A finished release goes idle; a finished non-release keeps returning fovTo until it is
        // cleared.
        if (fovReleasing) fovReleasing = false;
      } else {
        float start = Float.isNaN(fovFrom) ? vanilla : fovFrom;
        result = (float) Mth.lerp(fovEase.apply(fraction), start, end);
      }
    }
    lastFov = result;
    return result;
  }

  /**
   * With fade-in 1, hold 2 and fade-out 1: 0.5 s gives 0.5, 2 s gives 1, 3.5 s gives 0.5, and 4 s
   * or later gives -1, meaning finished.
   */
  public static double fadeAlpha(Fade fade, double seconds) {
    if (seconds < fade.fadeIn()) {
      return fade.fadeIn() <= 0 ? 1 : seconds / fade.fadeIn();
    }
    if (seconds < fade.fadeIn() + fade.hold()) return 1;
    if (seconds < fade.fadeIn() + fade.hold() + fade.fadeOut()) {
      return fade.fadeOut() <= 0 ? 0 : 1 - (seconds - fade.fadeIn() - fade.hold()) / fade.fadeOut();
    }
    return -1;
  }

  /**
   * Returns how far into the next fade-in its alpha equals the current alpha; alpha is capped at
   * 1, so the offset never exceeds fadeIn.
   */
  public static double fadeResume(Fade next, double currentAlpha) {
    if (currentAlpha <= 0 || next.fadeIn() <= 0) return 0;
    return Math.min(1, currentAlpha) * next.fadeIn();
  }

  /**
   * A finished fade is dropped here. Alpha is scaled to 0 to 255 and combined with the fade's
   * colour, and a rounded alpha of 0 draws nothing.
   */
  public static void extractFade(GuiGraphicsExtractor graphics) {
    Fade current = fade;
    if (current == null) return;
    double alpha = fadeAlpha(current, (System.nanoTime() - fadeStart) / 1e9);
    if (alpha < 0) {
      fade = null;
      return;
    }
    int a = (int) Math.round(Mth.clamp(alpha, 0, 1) * 255);
    if (a > 0) {
      graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), ARGB.color(a, current.rgb()));
    }
  }

  /**
   * Only a rig, a spline or an attachment count; fades, shakes and FOV changes alone leave this
   * false.
   */
  public static boolean isActive() {
    return active != null || spline != null || attach >= 0;
  }
}

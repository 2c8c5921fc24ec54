/*
 * Immutable records that carry camera presets, camera instructions and shakes from the Bedrock
 * translation in Cameras to the HUD payloads sent to the Java client. A null field means the value
 * was absent or rejected, so consumers must treat null as not set.
 */
package dev.talrorix.translate.hud;

import java.util.List;

import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Protocol-neutral camera model used by the HUD layer.
 */
public final class CameraData {
    private CameraData() {}

    /** Base camera type named by a Bedrock preset identifier. */
    public enum Base {
        FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_FRONT, FREE, FOLLOW_ORBIT, FIXED_BOOM, OTHER;

        /**
         * Identifiers outside the listed ones map to OTHER. The identifier must not be null, since
         * a switch on a null String throws NullPointerException.
         */
        public static Base of(String identifier) {
            return switch (identifier) {
                case "minecraft:first_person" -> FIRST_PERSON;
                case "minecraft:third_person" -> THIRD_PERSON;
                case "minecraft:third_person_front" -> THIRD_PERSON_FRONT;
                case "minecraft:free" -> FREE;
                case "minecraft:follow_orbit" -> FOLLOW_ORBIT;
                case "minecraft:fixed_boom" -> FIXED_BOOM;
                default -> OTHER;
            };
        }
    }

    /**
     * Bedrock preset with its parent chain resolved.  Fields that no preset in the chain sets are
     * null.
     */
    public record Preset(String identifier, Base base, @Nullable Vec3 pos, @Nullable Float yaw,
            @Nullable Float pitch, @Nullable Vec2 viewOffset, @Nullable Vec3 entityOffset,
            @Nullable Float radius, @Nullable Vec2 horizontalLimit, @Nullable Vec2 verticalLimit,
            @Nullable Vec2 startingRotation) {}

    /**
     * Cameras builds this only when the ease time is finite and greater than zero.
     */
    public record Ease(Easing type, float seconds) {}

    /** One fully resolved CameraSet command.  Every pose field may be provided independently. */
    public record Set(Preset preset, @Nullable Ease ease, @Nullable Vec3 pos, @Nullable Vec2 rot,
            @Nullable Vec3 facing, @Nullable Vec2 viewOffset, @Nullable Vec3 entityOffset) {}

    /**
     * rgb holds only the low 24 color bits, and the three times are never negative when Cameras
     * builds the record.
     */
    public record Fade(float fadeIn, float hold, float fadeOut, int rgb) {}
    public record Target(int javaEntityId, Vec3 centerOffset) {}
    public record Fov(float fov, float easeSeconds, Easing ease, boolean clear) {}
    public record ProgressKey(float value, float time, Easing ease) {}
    public record RotationKey(Vec3 rotation, float time, Easing ease) {}

    public record Spline(float totalTime, boolean catmullRom, List<Vec3> curve,
            List<ProgressKey> progress, List<RotationKey> rotations) {
        /**
         * List.copyOf stores unmodifiable copies, so later edits to the caller's lists do not show
         * through. It throws NullPointerException on a null list or a null element.
         */
        public Spline {
            curve = List.copyOf(curve);
            progress = List.copyOf(progress);
            rotations = List.copyOf(rotations);
        }
    }

    /**
     * attachEntity is a Java entity id, or -1 when no attach was requested or the target entity is
     * not spawned.
     */
    public record Instruction(boolean clear, @Nullable Set set, @Nullable Fade fade,
            boolean removeTarget, @Nullable Target target, @Nullable Fov fov, @Nullable Spline spline,
            boolean detach, int attachEntity) {}

    public record Shake(float intensity, float seconds, boolean rotational, boolean stop) {}
}

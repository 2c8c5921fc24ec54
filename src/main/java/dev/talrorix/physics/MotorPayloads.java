/*
 * Builds motor tick payloads from the motor's own state and input, and holds the shared flag
 * helpers that JavaFallback also uses. The flag set starts from the input's edge flags, then adds
 * held-key and direction flags, state flags from MotorState, and raw key flags from comparing this
 * tick's keys with the previous tick's. The sent move vector is scaled by moveFactor.
 */
package dev.talrorix.physics;

import dev.talrorix.translate.movement.MotorTickPayload;

import java.util.EnumSet;

import net.minecraft.world.entity.player.Input;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

public final class MotorPayloads {

    private MotorPayloads() {
    }

    public static MotorTickPayload motor(long tick, MotorState s, MotorInput in,
            boolean handleTeleport, Input raw, Input prevRaw) {
        return motor(tick, s, in, handleTeleport, raw, prevRaw, null);
    }

    /**
     * {@code camera}, when not null, is sent as the view vector; otherwise
     * the view vector is derived from the input's pitch and yaw.
     */
    public static MotorTickPayload motor(long tick, MotorState s, MotorInput in,
            boolean handleTeleport, Input raw, Input prevRaw, Vec3f camera) {
        EnumSet<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        flags.addAll(in.edges);
        addKeyFlags(flags, in.jumpHeld, in.sneakHeld, in.sprintKey, in.moveX, in.moveZ);

        if (s.sneaking)
            flags.add(PlayerAuthInputData.SNEAKING);
        // SPRINTING is also set on a tick that carries a START_SPRINTING edge, even when the state
        // does not show sprinting.
        if (in.sprintFlag || s.sprinting || in.has(PlayerAuthInputData.START_SPRINTING))
            flags.add(PlayerAuthInputData.SPRINTING);
        if (s.horizontalCollision)
            flags.add(PlayerAuthInputData.HORIZONTAL_COLLISION);
        if (s.verticalCollision)
            flags.add(PlayerAuthInputData.VERTICAL_COLLISION);
        if (handleTeleport)
            flags.add(PlayerAuthInputData.HANDLE_TELEPORT);
        addRawFlags(flags, raw, prevRaw);

        float factor = moveFactor(s, in);
        Vec3f view = camera != null ? camera : BedrockMath.rotationVector(in.pitch, in.yaw);
        // The y sent is the state's y plus MotorController.EYE_OFFSET, the same as in
        // JavaFallback, and yaw fills both yaw slots.
        return new MotorTickPayload(
                tick,
                s.x, s.y + MotorController.EYE_OFFSET, s.z,
                in.pitch, in.yaw, in.yaw,
                s.velocity.x, s.velocity.y, s.velocity.z,
                in.moveX * factor, in.moveZ * factor,
                in.rawMoveX, in.rawMoveZ,
                view.x, view.y, view.z,
                flags,
                -1,
                0.0F,
                0.0F);
    }

    public static float moveFactor(MotorState s, MotorInput in) {
        float factor = 1.0F;
        // The STOP_SNEAKING and STOP_CRAWLING edges keep the 0.3 slowdown on a tick that carries a
        // stop edge, even when the state no longer sneaks or crawls.
        boolean sneakSlow = s.sneaking || in.has(PlayerAuthInputData.STOP_SNEAKING)
                || s.crawling || in.has(PlayerAuthInputData.STOP_CRAWLING);
        if (sneakSlow && !s.gliding && !s.touchingWater && !s.isInLava() && !s.flying)
            factor *= 0.3F;
        // The factors multiply: sneaking on land while using an item gives 0.3 × 0.122499995 ≈
        // 0.0367.
        if (s.usingItem)
            factor *= 0.122499995F;
        return factor;
    }

    /**
     * Positive moveX maps to LEFT and negative to RIGHT; positive moveZ maps to UP and negative to
     * DOWN. A zero axis adds no direction flag.
     */
    public static void addKeyFlags(EnumSet<PlayerAuthInputData> flags, boolean jump,
            boolean sneak, boolean sprintKey, float moveX, float moveZ) {
        // Held-key flags.
        if (jump) {
            flags.add(PlayerAuthInputData.JUMP_DOWN);
            flags.add(PlayerAuthInputData.JUMPING);
            flags.add(PlayerAuthInputData.WANT_UP);
        }
        if (sneak) {
            flags.add(PlayerAuthInputData.SNEAK_DOWN);
            flags.add(PlayerAuthInputData.WANT_DOWN);
        }
        if (sprintKey) {
            flags.add(PlayerAuthInputData.SPRINT_DOWN);
        }

        // Direction flags from the move vector.
        if (moveZ > 0)
            flags.add(PlayerAuthInputData.UP);
        if (moveZ < 0)
            flags.add(PlayerAuthInputData.DOWN);
        if (moveX > 0)
            flags.add(PlayerAuthInputData.LEFT);
        if (moveX < 0)
            flags.add(PlayerAuthInputData.RIGHT);
    }

    /**
     * The CURRENT flags follow this tick's raw keys. PRESSED and RELEASED need a change from prev,
     * so prev must hold the previous tick's raw input.
     */
    public static void addRawFlags(EnumSet<PlayerAuthInputData> flags, Input raw, Input prev) {
        if (raw.jump())
            flags.add(PlayerAuthInputData.JUMP_CURRENT_RAW);
        if (raw.jump() && !prev.jump())
            flags.add(PlayerAuthInputData.JUMP_PRESSED_RAW);
        if (!raw.jump() && prev.jump())
            flags.add(PlayerAuthInputData.JUMP_RELEASED_RAW);
        if (raw.shift())
            flags.add(PlayerAuthInputData.SNEAK_CURRENT_RAW);
        if (raw.shift() && !prev.shift())
            flags.add(PlayerAuthInputData.SNEAK_PRESSED_RAW);
        if (!raw.shift() && prev.shift())
            flags.add(PlayerAuthInputData.SNEAK_RELEASED_RAW);
    }
}

/*
 * Turns the Java client's own player state into a motor tick payload, and applies server movement
 * events back onto that player. payload reads held keys, the move vector and the player's sprint,
 * sneak, swim, glide, fly and crawl states. It compares those states with the values saved on the
 * previous call to add start and stop flags, then saves the new values. reset clears the saved
 * values, so the next call treats every state as previously off.
 */
package dev.talrorix.physics;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.movement.MotorEvent;
import dev.talrorix.translate.movement.MotorTickPayload;

import java.util.EnumSet;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/** Builds movement payloads from the Java client's own player movement. */
final class JavaFallback {

    /**
     * These hold the states seen on the previous payload call. edge compares each one with its
     * current value, and they are overwritten only after all the edge calls have run.
     */
    private boolean sprinting, sneaking, swimming, gliding, flying, crawling, onGround;
    /**
     * False after reset until the first payload call, so START_JUMPING cannot fire from the
     * cleared onGround value.
     */
    private boolean reported;

    void reset() {
        reported = false;
        onGround = crawling = flying = gliding = swimming = sneaking = sprinting = false;
    }

    /** Reconstructs the tick payload from the local player's state, adding
     * start/stop flags for state changes since the previous call. */
    MotorTickPayload payload(LocalPlayer player, long tick, Input raw, Input prev,
                             boolean handleTeleport) {
        Input keys = player.input.keyPresses;
        Vec2 move = player.input.getMoveVector();

        EnumSet<PlayerAuthInputData> flags = EnumSet.noneOf(PlayerAuthInputData.class);
        MotorPayloads.addKeyFlags(flags, keys.jump(), keys.shift(), keys.sprint(),
                move.x, move.y);
        MotorPayloads.addRawFlags(flags, raw, prev);

        boolean sprint = player.isSprinting();
        // Flying with shift held does not count as sneaking, so no sneak flags, sneak edges or
        // sneak slowdown apply in flight.
        boolean sneak = player.isShiftKeyDown() && !player.getAbilities().flying;
        boolean swim = player.isSwimming();
        boolean glide = player.isFallFlying();
        boolean fly = player.getAbilities().flying;
        boolean crawl = player.isVisuallyCrawling();

        edge(flags, sprint, sprinting,
                PlayerAuthInputData.START_SPRINTING, PlayerAuthInputData.STOP_SPRINTING);
        edge(flags, sneak, sneaking,
                PlayerAuthInputData.START_SNEAKING, PlayerAuthInputData.STOP_SNEAKING);
        edge(flags, swim, swimming,
                PlayerAuthInputData.START_SWIMMING, PlayerAuthInputData.STOP_SWIMMING);
        edge(flags, glide, gliding,
                PlayerAuthInputData.START_GLIDING, PlayerAuthInputData.STOP_GLIDING);
        edge(flags, fly, flying,
                PlayerAuthInputData.START_FLYING, PlayerAuthInputData.STOP_FLYING);
        edge(flags, crawl, crawling,
                PlayerAuthInputData.START_CRAWLING, PlayerAuthInputData.STOP_CRAWLING);

        Vec3 v = player.getDeltaMovement();
        // A jump is inferred, not read: on the ground at the previous call, off the ground now,
        // moving upward with jump held. Example: the saved onGround is true, player.onGround() is
        // now false, v.y is 0.42 and jump is down, so START_JUMPING is added.
        if (reported && onGround && !player.onGround() && v.y > 0 && keys.jump()) {
            flags.add(PlayerAuthInputData.START_JUMPING);
        }
        sprinting = sprint;
        sneaking = sneak;
        swimming = swim;
        gliding = glide;
        flying = fly;
        crawling = crawl;
        onGround = player.onGround();
        reported = true;

        if (sprint) flags.add(PlayerAuthInputData.SPRINTING);
        if (sneak) flags.add(PlayerAuthInputData.SNEAKING);
        if (player.horizontalCollision) flags.add(PlayerAuthInputData.HORIZONTAL_COLLISION);
        if (player.verticalCollision) flags.add(PlayerAuthInputData.VERTICAL_COLLISION);
        if (handleTeleport) flags.add(PlayerAuthInputData.HANDLE_TELEPORT);

        // Yaw wrapped, pitch clamped to ±90.
        float yaw = BedrockMath.wrapDegrees(player.getYRot());
        float pitch = Mth.clamp(player.getXRot(), -90F, 90F);
        Vec3f look = BedrockMath.rotationVector(pitch, yaw);

        // Raw WASD as a normalized direction.
        Vec2 rawMove = new Vec2(
                raw.left() == raw.right() ? 0F : raw.left() ? 1F : -1F,
                raw.forward() == raw.backward() ? 0F : raw.forward() ? 1F : -1F)
                .normalized();
        // Only the sent move vector is scaled. Sneaking out of water turns a move.y of 1.0 into
        // 0.3, while the raw direction stays 1.0.
        float moveScale = sneak && !player.isInWater() ? 0.3F : 1F;
        // Position is sent at eye level, the player's Y plus MotorController.EYE_OFFSET, and the
        // wrapped yaw fills both yaw slots.
        return new MotorTickPayload(tick,
                (float) player.getX(), (float) player.getY() + MotorController.EYE_OFFSET, (float) player.getZ(),
                pitch, yaw, yaw,
                (float) v.x, (float) v.y, (float) v.z,
                move.x * moveScale, move.y * moveScale,
                rawMove.x, rawMove.y,
                look.x, look.y, look.z,
                flags,
                -1,
                0.0F,
                0.0F);
    }

    private static void edge(
            EnumSet<PlayerAuthInputData> flags,
            boolean now,
            boolean before,
            PlayerAuthInputData start,
            PlayerAuthInputData stop) {
        // Adds start only on an off-to-on change and stop only on an on-to-off change; an
        // unchanged state adds nothing.
        if (now && !before) flags.add(start);
        if (!now && before) flags.add(stop);
    }

    /** Applies server movement events to the local player. */
    void onEvent(LocalPlayer player, MotorEvent event, MotorController motor) {
        if (player == null) return;
        switch (event) {
            case MotorEvent.Teleport t -> {
                // The controller is told the teleport was handled before the player is moved.
                if (t.handled()) motor.markTeleportHandled();
                player.setPos(t.x(), t.y(), t.z());
                // A soft teleport moves the position only, keeping velocity, rotation and the
                // previous-tick values.
                if (t.soft()) return;
                player.setDeltaMovement(Vec3.ZERO);
                player.setYRot(t.yaw());
                player.setXRot(Mth.clamp(t.pitch(), -90F, 90F));
                player.setYHeadRot(t.yaw());
                // Copies the new position and rotation into the previous-tick values, so the
                // player is not drawn sliding from the old spot.
                player.setOldPosAndRot();
            }
            case MotorEvent.Correction c -> {
                // A correction overwrites position, velocity and ground state but leaves rotation
                // as it is; it is counted in the debug stats.
                DebugStats.inc("movement.corrections");
                player.setPos(c.x(), c.y(), c.z());
                player.setDeltaMovement(c.deltaX(), c.deltaY(), c.deltaZ());
                player.setOnGround(c.onGround());
            }
            case MotorEvent.Motion m -> player.setDeltaMovement(m.x(), m.y(), m.z());
            // Other event types change nothing here.
            default -> {}
        }
    }
}

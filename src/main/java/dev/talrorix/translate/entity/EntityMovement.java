/*
 * Applies Bedrock movement, rotation and velocity packets to remote tracked entities. Each handler
 * finds the entity by runtime id, ignores unknown ids and the local player, and stores the new
 * values on the TrackedEntity before sending anything. Java packets go out only when the entity is
 * spawned on the Java side. send builds the Java position sync from the stored fields, so absent
 * values keep their last known state, and it always reports the move to BedrockView. Head yaw is
 * sent through its own packet and tracked in sentHeadYaw, which suppresses repeats of an unchanged
 * packed value.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.player.PlayerLocator;

import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.entity.PositionStep;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.packet.MotionPredictionHintsPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;

/**
 * Movement of tracked entities other than the local player. Each move is sent
 * to Java and mirrored to BedrockView.
 */
public final class EntityMovement {
    private EntityMovement() {
    }

    public static void onMoveAbsolute(TalrorixSession session, MoveEntityAbsolutePacket packet) {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (e == null || e.local) {
            return;
        }
        // Position is always read; rotation is optional and maps x to pitch, y to yaw and z to
        // head yaw.
        var pos = packet.getPosition();
        e.x = pos.getX();
        e.y = pos.getY();
        e.z = pos.getZ();
        var rot = packet.getRotation();
        if (rot != null) {
            e.pitch = rot.getX();
            e.yaw = rot.getY();
            e.headYaw = rot.getZ();
        }
        e.onGround = packet.isOnGround();
        // Teleported or force-completed moves use the one-tick teleport lerp instead of the normal
        // step.
        send(session, e, packet.isTeleported() || packet.isForceCompletion(), true);
    }

    public static void onMoveDelta(TalrorixSession session, MoveEntityDeltaPacket packet) {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (e == null || e.local) {
            return;
        }
        // Only flagged fields are written, and a flagged coordinate replaces the stored value
        // rather than being added to it.
        Set<MoveEntityDeltaPacket.Flag> flags = packet.getFlags();
        boolean moved = false;
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_X)) {
            e.x = packet.getX();
            moved = true;
        }
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_Y)) {
            e.y = packet.getY();
            moved = true;
        }
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_Z)) {
            e.z = packet.getZ();
            moved = true;
        }
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_PITCH)) {
            e.pitch = packet.getPitch();
        }
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_YAW)) {
            e.yaw = packet.getYaw();
        }
        if (flags.contains(MoveEntityDeltaPacket.Flag.HAS_HEAD_YAW)) {
            e.headYaw = packet.getHeadYaw();
        }
        // onGround is updated even when the packet carries no flags at all.
        e.onGround = packet.isOnGround();
        boolean rotated = flags.contains(MoveEntityDeltaPacket.Flag.HAS_PITCH)
                || flags.contains(MoveEntityDeltaPacket.Flag.HAS_YAW);
        // A packet with only HAS_HEAD_YAW sends no position sync and no BedrockView update, only a
        // head packet if the packed yaw changed.
        if (!moved && !rotated) {
            sendHeadYaw(session, e);//Neither position nor body rotation changed
            return;
        }
        // Pitch or yaw alone still sends the full position, with the stored coordinates reused.
        send(session, e, packet.isForceMove() || packet.isForceCompletion(), true);
    }

    /**
     * A replicated player. Head-rotation mode sends only the look and the head
     * yaw; other modes send the full position.
     */
    public static void onMovePlayer(TalrorixSession session, MovePlayerPacket packet) {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (e == null || e.local) {
            return;
        }
        var rot = packet.getRotation();
        if (rot != null) {
            e.pitch = rot.getX();
            e.yaw = rot.getY();
            e.headYaw = rot.getZ();
        }
        e.onGround = packet.isOnGround();
        // In head-rotation mode the packet's position is ignored; only the body look and head yaw
        // reach Java.
        if (packet.getMode() == MovePlayerPacket.Mode.HEAD_ROTATION) {
            if (e.spawned) {
                session.sendJava(new ClientboundMoveEntityPacket.Rot(e.javaId,
                        Mth.packDegrees(e.yaw), Mth.packDegrees(e.pitch), e.onGround));
            }
            sendHeadYaw(session, e);
            return;
        }
        var pos = packet.getPosition();
        e.x = pos.getX();
        e.y = pos.getY();
        e.z = pos.getZ();
        // TELEPORT and RESPAWN snap with the teleport lerp, and every other mode uses the normal
        // lerp.
        boolean teleport = packet.getMode() == MovePlayerPacket.Mode.TELEPORT
                || packet.getMode() == MovePlayerPacket.Mode.RESPAWN;
        send(session, e, teleport, true);
    }

    /**
     * Sends the tracked position, less the entity's vertical offset, to Java
     * (stepped with a lerp for living entities) and mirrors the move to
     * BedrockView.
     */
    public static void send(TalrorixSession session, TrackedEntity e, boolean teleport, boolean withHead) {
        // Unspawned entities skip all Java output but still reach BedrockView below.
        if (e.spawned) {
            // Example: a standing player at Bedrock y 65.62001 is sent at about y 64.0, and an
            // item at y 64.125 is sent at y 64.0.
            Vec3 pos = new Vec3(e.x, e.y - EntityOffsets.moveOffset(e), e.z);
            PositionPath path;
            // Living entities get one step lasting 1 tick on teleport, 3 for players and 6
            // otherwise; non-living entities get a plain position.
            if (e.living) {
                path = PositionPath.stepped(List.of(
                        new PositionStep(pos, teleport ? EntityOffsets.TELEPORT_LERP_TICKS : EntityOffsets.lerpTicks(e))));
            } else {
                path = PositionPath.of(pos);
            }
            session.sendJava(new ClientboundEntityPositionSyncPacket(e.javaId,
                    path, EntityOffsets.javaYaw(e, e.yaw), e.pitch, e.onGround));
            DebugStats.inc(teleport ? "entity.move.teleport" : "entity.move");
            // Every caller in this class passes true.
            if (withHead) {
                sendHeadYaw(session, e);
            }
            if (e.isPlayer()) {
                PlayerLocator.onPlayerMoved(session, e);
            }
        }
        BedrockView.moved(session, e, teleport);
    }

    /** The head yaw rides its own packet in Java; sent only when the packed value changes. */
    private static void sendHeadYaw(TalrorixSession session, TrackedEntity e) {
        // Non-living entities never get head rotation packets.
        if (!e.spawned || !e.living) {
            return;
        }
        byte packed = Mth.packDegrees(e.headYaw);
        // Because the comparison uses the packed byte, a head turn too small to change the byte is
        // never sent.
        if (packed == e.sentHeadYaw) {
            return;
        }
        e.sentHeadYaw = packed;
        session.sendJava(JavaPackets.rotateHead(e.javaId, packed));
    }

    /**
     * Velocity of a tracked entity; a stationary arrow is marked as in the ground.
     */
    public static void onSetMotion(TalrorixSession session, SetEntityMotionPacket packet) {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        if (e == null || e.local) {
            return;
        }
        // Velocity is handled the same way as for motion hints, without touching onGround.
        setMotion(session, e, packet.getMotion());
    }

    /**
     * Motion prediction hints, applied to non-living entities only.
     */
    public static void onMotionHints(TalrorixSession session, MotionPredictionHintsPacket packet) {
        TrackedEntity e = session.state(EntityTracker.class).byRuntimeId(packet.getRuntimeEntityId());
        // Living entities ignore hints entirely, including their onGround value.
        if (e == null || e.local || e.living) {
            return;
        }
        e.onGround = packet.isOnGround();
        setMotion(session, e, packet.getMotion());
    }

    private static void setMotion(TalrorixSession session, TrackedEntity e, Vector3f motion) {
        // A null motion leaves the stored velocity unchanged.
        if (motion == null) {
            return;
        }
        e.motionX = motion.getX();
        e.motionY = motion.getY();
        e.motionZ = motion.getZ();
        // The velocity is stored even when the entity is not spawned on the Java side.
        if (!e.spawned) {
            return;
        }
        session.sendJava(new ClientboundSetEntityMotionPacket(e.javaId, new Vec3(motion.getX(), motion.getY(), motion.getZ())));
        if (AbstractArrow.class.isAssignableFrom(e.javaClass)) {
            var batch = new DataBatch(e);
            // The in-ground flag is true exactly when the motion is the zero vector: (0, 0, 0)
            // gives true, and (0, -0.05, 0) gives false.
            batch.set(DataFields.ARROW_IN_GROUND, motion.lengthSquared() == 0.0f);
            batch.sendTo(session);
        }
    }
}

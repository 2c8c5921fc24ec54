package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PassengerOfBlockArguments;
import org.cloudburstmc.protocol.bedrock.packet.SetPassengerOfBlockPacket;

/**
 * Mirrors Bedrock block-seat state onto Java: riding seats use an invisible interaction entity at the
 * seat position, laying and other emotes place the entity at the seat.
 */
public final class BlockSeats {

    private BlockSeats() {}

    public static void onSetPassengerOfBlock(TalrorixSession s, SetPassengerOfBlockPacket packet) {
        var e = s.state(EntityTracker.class).byUniqueId(packet.getEntityUniqueId());
        if (e != null) apply(s, e, packet.getData());
    }

    /** Applies {@code seat} (or clears it, when {@code null}) to {@code e}. */
    public static void apply(TalrorixSession s, TrackedEntity e, PassengerOfBlockArguments seat) {
        if (e.local) {
            // The local player's seat is not mirrored.
            DebugStats.inc("entity.seat.local");
            return;
        }
        // Captured before clear() resets both fields.
        boolean wasSeated = e.seatProxyId >= 0 || e.layingOn != null;
        // Clearing first makes a new seat replace the old proxy or laying position instead of
        // stacking on it.
        clear(s, e);

        // An entity that has not spawned is cleared but gets no new seat.
        if (seat == null || seat.getBlockPos() == null || !e.spawned) {
            // Only restate the pose when there is one to undo.
            if (wasSeated) EntityUpdater.sync(s, e);
            return;
        }

        var blockPos = seat.getBlockPos();
        var offset = seat.getOffset() == null ? Vector3f.ZERO : seat.getOffset();
        double x = blockPos.getX() + offset.getX();
        double y = blockPos.getY() + offset.getY();
        double z = blockPos.getZ() + offset.getZ();

        // A missing emote type is treated as riding.
        var emoteType = seat.getEmoteType() == null
                ? PassengerOfBlockArguments.EmoteType.RIDING
                : seat.getEmoteType();
        switch (emoteType) {
            case RIDING -> {
                // A zero-sized interaction entity at the seat, ridden by the entity.
                var proxyId = s.state(EntityTracker.class).allocateJavaId();
                s.sendJava(new ClientboundAddEntityPacket(
                        proxyId, UUID.randomUUID(),
                        x, y, z, 0, seat.getRotation(),
                        EntityTypes.INTERACTION, 0, Vec3.ZERO, seat.getRotation()));
                // This TrackedEntity only carries the id for the DataBatch. It is not added to the
                // tracker here.
                var proxy = new TrackedEntity(Long.MIN_VALUE, Long.MIN_VALUE, proxyId, UUID.randomUUID(),
                        "talrorix:seat", EntityTypes.INTERACTION, false);
                var fields = new DataBatch(proxy);
                fields.set(DataFields.INTERACTION_WIDTH, 0f);
                fields.set(DataFields.INTERACTION_HEIGHT, 0f);
                fields.sendTo(s);
                // The passengers packet comes after the add and data packets, so the proxy exists
                // on Java first.
                s.sendJava(JavaPackets.setPassengers(proxyId, new int[] {e.javaId}));
                e.seatProxyId = proxyId;
            }
            case LAYING -> {
                e.layingOn = new BlockPos(blockPos.getX(), blockPos.getY(), blockPos.getZ());
                // Tracked y holds the position plus the move offset, the reverse of what
                // BedrockView subtracts. The fields are floats, so the doubles are narrowed.
                e.x = (float) x;
                e.y = (float) (y + EntityOffsets.moveOffset(e));
                e.z = (float) z;
                e.yaw = seat.getRotation();
                e.headYaw = seat.getRotation();
                EntityMovement.send(s, e, true, true);
            }
            default -> {
                // Other emotes: move the entity onto the seat.
                e.x = (float) x;
                e.y = (float) (y + EntityOffsets.moveOffset(e));
                e.z = (float) z;
                e.yaw = seat.getRotation();
                e.headYaw = seat.getRotation();
                EntityMovement.send(s, e, true, true);
            }
        }
        // Runs for every emote type so the Java pose reflects the new seat.
        EntityUpdater.sync(s, e);
        DebugStats.inc("entity.seat");
    }

    public static void clear(TalrorixSession s, TrackedEntity e) {
        if (e.seatProxyId >= 0) {
            s.sendJava(new ClientboundRemoveEntitiesPacket(e.seatProxyId));
            e.seatProxyId = -1;
        }
        e.layingOn = null;
    }
}

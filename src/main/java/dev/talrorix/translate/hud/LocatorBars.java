package dev.talrorix.translate.hud;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.EntityOffsets;
import dev.talrorix.translate.entity.EntityTracker;
import dev.talrorix.translate.entity.EntityUuids;
import dev.talrorix.translate.entity.TrackedEntity;
import dev.talrorix.translate.join.JoinState;
import dev.talrorix.translate.world.WorldEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.world.waypoints.Waypoint;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.LocatorBarWaypoint;
import org.cloudburstmc.protocol.bedrock.packet.LocatorBarPacket;
import org.jspecify.annotations.Nullable;

/**
 * {@code LocatorBarPacket}. Bedrock keys its waypoints by a group handle; each handle keeps
 * one Java waypoint so updates move the same marker instead of rebuilding it.
 */
public final class LocatorBars {

    /**
     * Gamerule read in sync; an unset rule counts as enabled.
     */
    private static final String GAME_RULE = "locatorbar";
    // Lifts the feet position just off the block boundary.
    private static final double FEET_EPSILON = 0.001;

    /** Active locator marks. */
    public static final class State {
        /**
         * Insertion order is kept, so syncAll revisits marks in the order they were added.
         */
        final Map<UUID, Mark> marks = new LinkedHashMap<>();

        public int size() { return marks.size(); }

        /** The Java UUID a Bedrock mark is shown under, or null while it is not visible. */
        @Nullable
        public UUID shownAs(UUID handle) {
            Mark mark = marks.get(handle);
            return mark == null ? null : mark.javaUuid;
        }
    }

    /** One mark; null fields have not been received yet. */
    static final class Mark {
        boolean visible = true;
        /** Last position received. */
        @Nullable Vector3f position;
        /**
         * Stays 0 until a position arrives and is only read together with position.
         */
        int dimension;
        @Nullable Integer color;
        /** The Bedrock unique entity id the mark is bound to, if any. */
        @Nullable Long entity;
        boolean authority;

        /** Java identity while the mark is on screen, null while hidden. */
        @Nullable UUID javaUuid;
        /** Position most recently sent for the current javaUuid. */
        @Nullable BlockPos sent;
        /** Color most recently sent for javaUuid. */
        @Nullable Integer sentColor;
        /** Whether the client is following javaUuid with a position override. */
        boolean following;
    }

    private LocatorBars() {}

    static void onLocatorBar(TalrorixSession session, LocatorBarPacket packet) {
        State state = session.state(State.class);
        for (LocatorBarPacket.Payload payload : packet.getWaypoints()) {
            // Entries without a handle or action are skipped without counting.
            if (payload == null || payload.getGroupHandle() == null || payload.getActionFlag() == null) continue;
            UUID handle = payload.getGroupHandle();
            switch (payload.getActionFlag()) {
                case ADD -> {
                    // ADD on a known handle replaces it: the old marker is removed and the new
                    // mark starts from defaults instead of merging into the old fields.
                    Mark old = state.marks.remove(handle);
                    if (old != null) hide(session, old);
                    Mark mark = new Mark();
                    merge(mark, payload.getWaypoint());
                    state.marks.put(handle, mark);
                    sync(session, handle, mark);
                    DebugStats.inc("formhud.locator.add");
                }
                case UPDATE -> {
                    Mark mark = state.marks.get(handle);
                    if (mark == null) {
                        // Update for an unknown handle: counted and skipped.
                        DebugStats.inc("formhud.locator.unknownUpdate");
                        continue;
                    }
                    merge(mark, payload.getWaypoint());
                    sync(session, handle, mark);
                }
                case REMOVE -> {
                    Mark mark = state.marks.remove(handle);
                    if (mark != null) hide(session, mark);
                    DebugStats.inc("formhud.locator.remove");
                }
            }
        }
    }

    /** Re-evaluates every mark against the current gamerule and dimension. */
    static void syncAll(TalrorixSession session) {
        State state = session.state(State.class);
        for (Map.Entry<UUID, Mark> entry : state.marks.entrySet()) {
            sync(session, entry.getKey(), entry.getValue());
        }
    }

    /** Absent fields keep their previous value. */
    private static void merge(Mark mark, @Nullable LocatorBarWaypoint waypoint) {
        if (waypoint == null) return;
        if (waypoint.getVisible() != null) mark.visible = waypoint.getVisible();
        if (waypoint.getWorldPosition() != null && waypoint.getWorldPosition().getPosition() != null) {
            mark.position = waypoint.getWorldPosition().getPosition();
            mark.dimension = waypoint.getWorldPosition().getDimension();
        }
        if (waypoint.getColor() != null) mark.color = waypoint.getColor().getRGB();
        if (waypoint.getClientPositionAuthority() != null) mark.authority = waypoint.getClientPositionAuthority();
        // -1 unbinds the entity; the fixed position stays.
        if (waypoint.getEntityUniqueId() != null) {
            mark.entity = waypoint.getEntityUniqueId() == -1L ? null : waypoint.getEntityUniqueId();
        }
    }

    private static void sync(TalrorixSession session, UUID handle, Mark mark) {
        boolean enabled = session.state(WorldEnvironment.class).booleanRule(GAME_RULE, true);
        int dimension = session.state(JoinState.class).dimension();

        TrackedEntity entity = mark.entity == null ? null
                : session.state(EntityTracker.class).byUniqueId(mark.entity);
        // With client position authority a spawned tracked entity gives the position, lowered
        // to its feet; otherwise the last position, if it is in the current dimension.
        boolean onEntity = mark.authority && entity != null && entity.spawned;
        BlockPos pos = null;
        if (onEntity) {
            // BlockPos.containing floors each coordinate. Feet computed as 65.62 - 1.62 can land
            // at 63.9999999, which would floor to block 63; adding 0.001 keeps it in block 64.
            pos = BlockPos.containing(entity.x,
                    entity.y - EntityOffsets.moveOffset(entity) + FEET_EPSILON, entity.z);
        } else if (mark.position != null && mark.dimension == dimension) {
            pos = BlockPos.containing(mark.position.getX(), mark.position.getY(), mark.position.getZ());
        }

        boolean show = enabled && mark.visible && pos != null;
        if (!show) {
            hide(session, mark);
            return;
        }

        // A bound mark shows under the entity's Java UUID, so rebinding changes uuid; an unbound
        // mark uses its Bedrock handle.
        UUID uuid = mark.entity != null ? EntityUuids.resolve(session, mark.entity) : handle;
        if (mark.javaUuid != null && !mark.javaUuid.equals(uuid)) {
            // The bound entity changed: remove the old marker first.
            hide(session, mark);
        }

        Waypoint.Icon icon = new Waypoint.Icon();
        // Alpha is dropped: 0x80FF0000 is sent as 0xFF0000.
        if (mark.color != null) icon.color = Optional.of(mark.color & 0xFFFFFF);

        // A hidden or new mark has no javaUuid, so it is always added; a same-block, same-color
        // sync sends no waypoint packet at all.
        if (mark.javaUuid == null || !Objects.equals(mark.sentColor, mark.color)) {
            // New marker or changed color: add it again.
            session.sendJava(ClientboundTrackedWaypointPacket.addWaypointPosition(uuid, icon, pos));
        } else if (!pos.equals(mark.sent)) {
            session.sendJava(ClientboundTrackedWaypointPacket.updateWaypointPosition(uuid, icon, pos));
        }
        mark.javaUuid = uuid;
        mark.sent = pos;
        mark.sentColor = mark.color;

        // Tell the client to follow the entity by uuid, or to stop following.
        boolean follow = mark.authority && mark.entity != null;
        // While following, the override is re-sent on every sync with the newest position; the
        // stop payload goes out once, when following ends.
        if (follow || mark.following) {
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new HudPayloads.WaypointFollow(uuid, follow ? pos : null)));
            mark.following = follow;
        }
    }

    private static void hide(TalrorixSession session, Mark mark) {
        // No-op for a mark not on screen. Clearing sent and sentColor forces the next sync to add
        // the marker anew.
        if (mark.javaUuid == null) return;
        if (mark.following) {
            // Stop following before removing, so the client drops the override for the uuid first.
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new HudPayloads.WaypointFollow(mark.javaUuid, null)));
            mark.following = false;
        }
        session.sendJava(ClientboundTrackedWaypointPacket.removeWaypoint(mark.javaUuid));
        mark.javaUuid = null;
        mark.sent = null;
        mark.sentColor = null;
    }
}

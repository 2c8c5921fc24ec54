package dev.talrorix.translate.item;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.join.Dimensions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.cloudburstmc.protocol.bedrock.packet.PositionTrackingDBClientRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.PositionTrackingDBServerBroadcastPacket;

/**
 * Lodestone compass targets from Bedrock's position tracking database.
 *
 * <p>A Bedrock compass carries a tracking handle instead of a position. The database has to be
 * queried about a handle before it reports where that handle points, and broadcasts changes
 * afterwards.
 */
public final class LodestoneTargets {

    /** Known answers, with an empty value for a handle the database reported as meaning nothing. */
    private final Map<Integer, Optional<GlobalPos>> known = new HashMap<>();
    /** Handles already asked about, so an absent one is not queried every time it is drawn. */
    private final Set<Integer> requested = new HashSet<>();

    /**
     * The position a handle points at, or empty when it is not known yet.
     *
     * <p>The query goes out once per handle; the answer arrives later as a broadcast.
     */
    public Optional<GlobalPos> target(TalrorixSession session, int handle) {
        // A null result means no broadcast has answered yet. An empty Optional means the database
        // answered with no target.
        Optional<GlobalPos> target = known.get(handle);
        if (target != null) {
            return target;
        }
        // Nothing here removes a handle from requested, so an unanswered handle is only queried
        // once.
        if (requested.add(handle)) {
            PositionTrackingDBClientRequestPacket query = new PositionTrackingDBClientRequestPacket();
            query.setAction(PositionTrackingDBClientRequestPacket.Action.QUERY);
            query.setTrackingId(handle);
            session.sendBedrock(query);
            DebugStats.inc("inventory.lodestoneQueries");
        }
        return Optional.empty();
    }

    /**
     * Remember what a broadcast says, and report whether the handle's target changed.
     *
     * <p>A handle not seen before counts as having had no target.
     */
    public boolean onBroadcast(PositionTrackingDBServerBroadcastPacket packet) {
        // Any action other than UPDATE, or a missing tag, stores an empty target.
        Optional<GlobalPos> target = Optional.empty();
        if (packet.getAction() == PositionTrackingDBServerBroadcastPacket.Action.UPDATE
                && packet.getTag() != null) {
            target = position(packet.getTag());
        }
        // Broadcasts are stored even for handles that were never queried.
        Optional<GlobalPos> old = known.put(packet.getTrackingId(), target);
        if (target.isPresent()) {
            DebugStats.inc("inventory.lodestoneTargets");
        }
        // A first broadcast with no target counts as unchanged, because absent and empty compare
        // equal.
        return !target.equals(old == null ? Optional.empty() : old);
    }

    /**
     * Where a tracking tag points: its {@code pos} in the dimension {@code dim} (1 nether, 2 end,
     * anything else the overworld), or empty when the position is malformed.
     */
    static Optional<GlobalPos> position(NbtMap tag) {
        // A missing pos list, or one that is not exactly three ints, gives empty.
        List<Integer> pos = tag.getList("pos", NbtType.INT, List.of());
        if (pos.size() != 3) {
            return Optional.empty();
        }
        // A missing dim reads as 0 and therefore as the overworld.
        ResourceKey<Level> dimension = switch (tag.getInt("dim", 0)) {
            case Dimensions.NETHER -> Level.NETHER;
            case Dimensions.END -> Level.END;
            default -> Level.OVERWORLD;
        };
        return Optional.of(GlobalPos.of(dimension, new BlockPos(
                pos.get(0), pos.get(1), pos.get(2))));
    }
}

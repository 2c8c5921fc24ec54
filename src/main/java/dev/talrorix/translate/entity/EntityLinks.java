package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.EntityTypes;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;

/**
 * Rider/vehicle links and leashes: Bedrock entity links become Java passengers, and ride/leash state is re-sent
 * when an entity spawns.
 */
public final class EntityLinks
{
    /** Drop queued links whose vehicle never appears. */
    private static final long PENDING_TIMEOUT_NANOS = 5_000_000_000L;
    /** Maximum ride-chain depth walked by the cycle check. */
    private static final int MAX_CHAIN = 64;

    /**
     * Links waiting for their vehicle, keyed by the vehicle's unique id, with at most one link per
     * rider.
     */
    public static final class Pending
    {
        final Long2ObjectMap<List<EntityLinkData>> byVehicle = new Long2ObjectOpenHashMap<>();
        /** unique id of the pending vehicle -> time its latest link was queued. */
        final Long2ObjectMap<Long> since = new Long2ObjectOpenHashMap<>();
    }

    /** Leash reverse index: holder -> entities leashed to it. */
    public static final class Leashes
    {
        final Long2ObjectMap<LongSet> byHolder = new Long2ObjectOpenHashMap<>();

        /**
         * Long.MIN_VALUE means "no holder" for either argument. With equal holders nothing is
         * removed, and the set add is idempotent.
         */
        void move(long entity, long oldHolder, long newHolder)
        {
            if (oldHolder != newHolder)
            {
                remove(entity, oldHolder);
            }
            if (newHolder != TrackedEntity.NONE)
            {
                byHolder.computeIfAbsent(newHolder, k -> new LongOpenHashSet()).add(entity);
            }
        }

        void remove(long entity, long holder)
        {
            if (holder == TrackedEntity.NONE)
            {
                return;
            }
            LongSet leashed = byHolder.get(holder);
            // A holder whose set becomes empty is dropped, so byHolder holds no empty sets.
            if (leashed != null && leashed.remove(entity) && leashed.isEmpty())
            {
                byHolder.remove(holder);
            }
        }
    }

    private EntityLinks()
    {
    }

    public static void onSetEntityLink(TalrorixSession session, SetEntityLinkPacket packet)
    {
        if (packet.getEntityLink() != null)
        {
            apply(session, packet.getEntityLink());
        }
    }

    /** Apply one link, or queue it until its vehicle is tracked. */
    public static void apply(TalrorixSession session, EntityLinkData link)
    {
        EntityTracker tracker = session.state(EntityTracker.class);
        long vehicleId = link.getFrom();
        long riderId = link.getTo();

        // Ignore a link that would make the vehicle ride (directly or through a chain) its own rider.
        if (link.getType() != EntityLinkData.Type.REMOVE && ridesThrough(tracker, vehicleId, riderId))
        {
            DebugStats.inc("entity.link.cycle");
            return;
        }
        TrackedEntity vehicle = tracker.byUniqueId(vehicleId);
        if (vehicle == null)
        {
            // Vehicle not tracked yet: hold the link until it spawns.
            Pending pending = session.state(Pending.class);
            // Expired entries are purged on every enqueue, so the queue needs no separate timer.
            purge(pending);
            List<EntityLinkData> list = pending.byVehicle.computeIfAbsent(vehicleId, k -> new ArrayList<>());
            list.removeIf(old -> old.getTo() == riderId); // latest link per (vehicle, rider) wins
            // A queued REMOVE only cancels the rider's earlier pending link. It adds nothing and
            // does not refresh the timestamp.
            if (link.getType() != EntityLinkData.Type.REMOVE)
            {
                list.add(link);
                // The timeout runs from the latest link queued for this vehicle.
                pending.since.put(vehicleId, Long.valueOf(System.nanoTime()));
            }
            DebugStats.inc("entity.link.pending");
            return;
        }

        TrackedEntity rider = tracker.byUniqueId(riderId);
        // The rider is removed first, so RIDER or PASSENGER re-inserts it without a duplicate and
        // REMOVE leaves it out. RIDER puts it at the front of the list.
        vehicle.passengers.rem(riderId);
        switch (link.getType())
        {
            case RIDER -> vehicle.passengers.add(0, riderId);
            case PASSENGER -> vehicle.passengers.add(riderId);
            default ->
            {
            } // REMOVE: already gone
        }
        boolean riding = link.getType() != EntityLinkData.Type.REMOVE;
        // An untracked rider still enters the passenger list. Only its own vehicle field and
        // parrot handling are skipped.
        if (rider != null)
        {
            // Only a removal naming the rider's current vehicle detaches it.
            if (!riding && rider.vehicle == vehicleId)
            {
                rider.vehicle = TrackedEntity.NONE;
            }
            if (riding)
            {
                rider.vehicle = vehicleId;
            }
            if (vehicle.isPlayer() && rider.javaType == EntityTypes.PARROT)
            {
                shoulder(session, vehicle, rider, riding);
            }
        }
        sendPassengers(session, vehicle);
        DebugStats.inc("entity.link");
    }

    private static boolean ridesThrough(EntityTracker tracker, long vehicleId, long riderId)
    {
        long current = vehicleId;
        for (int depth = 0; depth < MAX_CHAIN; depth++)
        {
            if (current == riderId)
            {
                return true;
            }
            TrackedEntity entity = tracker.byUniqueId(current);
            if (entity == null || entity.vehicle == TrackedEntity.NONE)
            {
                return false;
            }
            current = entity.vehicle;
        }
        return true;
    }

    /**
     * Java shows shoulder parrots from the player's synced data: hide a parrot entity while it rides the player,
     * bring it back once it dismounts, and set the player's shoulder flags from the parrots still riding.
     */
    private static void shoulder(TalrorixSession session, TrackedEntity player, TrackedEntity parrot, boolean riding)
    {
        if (riding)
        {
            if (parrot.spawned)
            {
                parrot.spawned = false;
                session.sendJava(new ClientboundRemoveEntitiesPacket(parrot.javaId));
            }
        }
        else if (!parrot.spawned)
        {
            parrot.spawned = true;
            EntitySpawns.respawnJava(session, parrot);
        }

        // Counted after the passenger list changed. The first parrot sets the left shoulder and a
        // second sets the right. Parrots beyond two change nothing.
        int parrots = 0;
        EntityTracker tracker = session.state(EntityTracker.class);
        for (int i = 0; i < player.passengers.size(); i++)
        {
            TrackedEntity p = tracker.byUniqueId(player.passengers.getLong(i));
            if (p != null && p.javaType == EntityTypes.PARROT)
            {
                parrots++;
            }
        }

        player.shoulderParrotLeft = parrots >= 1;
        player.shoulderParrotRight = parrots >= 2;
        EntityUpdater.sync(session, player);
    }

    /** Full passenger sync: sent whole, as Java expects (set_passengers IS the complete list). */
    public static void sendPassengers(TalrorixSession session, TrackedEntity vehicle)
    {
        if (!vehicle.spawned)
        {
            return;
        }
        EntityTracker tracker = session.state(EntityTracker.class);
        IntArrayList ids = new IntArrayList();
        for (int i = 0; i < vehicle.passengers.size(); i++)
        {
            TrackedEntity passenger = tracker.byUniqueId(vehicle.passengers.getLong(i));
            // Passengers not spawned on Java are left out of the list sent.
            if (passenger != null && passenger.spawned)
            {
                ids.add(passenger.javaId);
            }
        }

        session.sendJava(JavaPackets.setPassengers(vehicle.javaId, ids.toIntArray()));
    }

    /** After a spawn: deliver pending links, re-send its ride/leash state, re-render its leads. */
    public static void onSpawn(TalrorixSession session, TrackedEntity entity)
    {
        Pending pending = session.state(Pending.class);
        purge(pending);
        // The queue is removed before the links are applied, and each link now finds this entity
        // as a tracked vehicle.
        List<EntityLinkData> waiting = pending.byVehicle.remove(entity.uniqueId);
        pending.since.remove(entity.uniqueId);
        if (waiting != null)
        {
            for (EntityLinkData link : waiting)
            {
                apply(session, link);
            }
        }

        EntityTracker tracker = session.state(EntityTracker.class);
        // Re-send the vehicle's passengers if this entity rides it.
        if (entity.vehicle != TrackedEntity.NONE)
        {
            TrackedEntity vehicle = tracker.byUniqueId(entity.vehicle);
            if (vehicle != null && vehicle.passengers.contains(entity.uniqueId))
            {
                sendPassengers(session, vehicle);
            }
        }
        // Re-attach the entities leashed to this one.
        int leashed = 0;
        LongSet leashedIds = session.state(Leashes.class).byHolder.get(entity.uniqueId);
        if (leashedIds != null)
        {
            // Iterates over a copied array instead of the live set.
            for (long id : leashedIds.toLongArray())
            {
                TrackedEntity other = tracker.byUniqueId(id);
                // Index entries whose entity now names another holder are skipped. Unspawned
                // entities still count toward leashedCount but get no lead packet.
                if (other != null && other != entity && other.leashHolder == entity.uniqueId)
                {
                    leashed++;
                    if (other.spawned)
                    {
                        session.sendJava(JavaPackets.leash(other.javaId, entity.javaId));
                    }
                }
            }
        }
        // Recount the leashed entities and sync the holder if the count changed.
        if (leashed != entity.leashedCount)
        {
            entity.leashedCount = leashed;
            EntityUpdater.sync(session, entity);
        }
        // Re-send this entity's own leash.
        if (entity.leashHolder != TrackedEntity.NONE)
        {
            // Long.MIN_VALUE as the old holder means no previous holder is decremented or removed
            // from the index.
            updateLeash(session, entity, TrackedEntity.NONE);
        }
    }

    /** Before a despawn: clean both relations so Java never holds a dangling id. */
    public static void onRemove(TalrorixSession session, TrackedEntity entity)
    {
        EntityTracker tracker = session.state(EntityTracker.class);
        if (entity.vehicle != TrackedEntity.NONE)
        {
            TrackedEntity vehicle = tracker.byUniqueId(entity.vehicle);
            // Only a vehicle that actually listed this entity is updated and re-synced.
            if (vehicle != null && vehicle.passengers.rem(entity.uniqueId))
            {
                if (vehicle.isPlayer() && entity.javaType == EntityTypes.PARROT)
                {
                    shoulder(session, vehicle, entity, false); // parrot despawned - drop its shoulders
                }
                sendPassengers(session, vehicle);
            }
        }
        for (int i = 0; i < entity.passengers.size(); i++)
        {
            TrackedEntity rider = tracker.byUniqueId(entity.passengers.getLong(i));
            // A rider's back-reference is cleared only if it still points at this entity.
            if (rider != null && rider.vehicle == entity.uniqueId)
            {
                rider.vehicle = TrackedEntity.NONE;
            }
        }
        entity.passengers.clear();
        if (entity.leashHolder != TrackedEntity.NONE)
        {
            TrackedEntity holder = tracker.byUniqueId(entity.leashHolder);
            if (holder != null && holder.leashedCount > 0)
            {
                holder.leashedCount--;
                EntityUpdater.sync(session, holder);
            }
            session.state(Leashes.class).remove(entity.uniqueId, entity.leashHolder);
        }
        session.state(Pending.class).byVehicle.remove(entity.uniqueId);
    }

    /** Set the lead on the Java side (or clear it) to match a changed leashHolder. */
    public static void updateLeash(TalrorixSession session, TrackedEntity e, long oldHolder)
    {
        // The index and holder counts are updated even while the entity is not spawned, and only
        // the Java packet depends on spawn state.
        session.state(Leashes.class).move(e.uniqueId, oldHolder, e.leashHolder);
        EntityTracker tracker = session.state(EntityTracker.class);
        if (oldHolder != TrackedEntity.NONE && oldHolder != e.leashHolder)
        {
            TrackedEntity old = tracker.byUniqueId(oldHolder);
            if (old != null && old.leashedCount > 0)
            {
                old.leashedCount--;
                EntityUpdater.sync(session, old);
            }
        }
        if (!e.spawned)
        {
            return;
        }
        TrackedEntity holder = e.leashHolder == TrackedEntity.NONE ? null : tracker.byUniqueId(e.leashHolder);
        if (holder != null && oldHolder != e.leashHolder)
        {
            holder.leashedCount++;
            EntityUpdater.sync(session, holder);
        }
        // 0 is sent in place of a holder id when there is no holder or the holder is not spawned
        // on Java.
        session.sendJava(JavaPackets.leash(e.javaId, holder != null && holder.spawned ? holder.javaId : 0));
    }

    /** Clear this entity's leash. */
    public static void detachLeash(TalrorixSession session, TrackedEntity e)
    {
        long old = e.leashHolder;
        // The field is cleared before the call, so updateLeash sees no new holder and only
        // releases the old one.
        e.leashHolder = TrackedEntity.NONE;
        updateLeash(session, e, old);
    }

    private static void purge(Pending pending)
    {
        long now = System.nanoTime();
        // Removing a timestamp entry also removes that vehicle's queued links, so entries expire
        // together after 5 seconds without a new link.
        pending.since.long2ObjectEntrySet().removeIf(entry ->
        {
            if (now - entry.getValue() > PENDING_TIMEOUT_NANOS)
            {
                pending.byVehicle.remove(entry.getLongKey());
                return true;
            }
            return false;
        });
    }
}

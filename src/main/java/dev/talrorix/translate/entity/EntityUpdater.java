package dev.talrorix.translate.entity;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.entity.client.LocalPlayerFlagsPayload;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;

import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataType;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataTypes;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityProperties;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;

/**
 * The inbound entity-metadata/properties pipeline: merges each
 * {@code SetEntityData} into the tracked entity's accumulated state, applies
 * its properties, then fans the results out to the metadata wire
 * ({@link #sync}) and the post-merge delta handlers (flag edges, scale and
 * name-distance attributes, leash/saddle/armor, burn/invisibility, and the
 * client-side appearance overrides).
 */
public final class EntityUpdater {

    private EntityUpdater() {
    }

    // -------------------------------------------------------------- inbound data pipeline

    /**
     * Handle a Bedrock {@code SetEntityData} for a tracked entity; untracked
     * runtime ids are ignored.
     */
    public static void onSetEntityData(TalrorixSession session, SetEntityDataPacket packet) {
        EntityTracker tracker = session.state(EntityTracker.class);
        TrackedEntity e = tracker.byRuntimeId(packet.getRuntimeEntityId());
        if (e == null) {
            return;
        }
        DebugStats.inc("entity.data");
        update(session, e, packet.getMetadata(), packet.getProperties());
    }

    /**
     * Merge new metadata/properties into {@code e}'s accumulated state, sync the
     * Java-mapped metadata out, then fan out the post-merge deltas: flag-edge
     * events ({@link EntityEvents#flagEdges}), scale and name-distance attributes
     * ({@link EntityAttributes}), leash/saddle/armor updates, and the client-side
     * appearance overrides ({@link EntityVisuals}).
     */
    public static void update(TalrorixSession session, TrackedEntity e,
                              EntityDataMap metadata, EntityProperties properties) {
        // Baseline the pre-merge state so the deltas can be fanned out below.
        float oldScale = e.scale;
        // These baselines must be read before merge, which mutates e in place.
        boolean oldBaby = e.flag(EntityFlag.BABY);
        boolean oldSaddled = e.flag(EntityFlag.SADDLED);
        boolean oldHideArmor = e.flag(EntityFlag.TODO_NAME_HIDE_ARMOR);
        boolean oldOnFire = e.flag(EntityFlag.ON_FIRE);
        boolean oldInvisible = e.flag(EntityFlag.INVISIBLE);
        long oldLeash = e.leashHolder;
        // Baseline the action flags so their edges can be detected after the merge.
        boolean stunned = e.flag(EntityFlag.STUNNED);
        boolean roaring = e.flag(EntityFlag.ROARING);
        boolean sonicBoom = e.flag(EntityFlag.SONIC_BOOM);
        boolean ramming = e.flag(EntityFlag.RAM_ATTACK);
        boolean eating = e.flag(EntityFlag.EATING);

        // Merge and properties run before sync so the outgoing metadata reflects both.
        merge(e, metadata);
        if (properties != null) {
            PropertyRegistry.apply(e, properties);
        }
        // Re-sync whenever fresh metadata arrives, not only on a detected change.
        sync(session, e);
        flagEdges(session, e, stunned, roaring, sonicBoom, ramming, eating);
        // The baby flag feeds into the effective scale, so toggling either one resends it.
        if (e.scale != oldScale || e.flag(EntityFlag.BABY) != oldBaby) {
            EntityAttributes.sendScale(session, e);
        }
        // Sent on every update, with or without a change.
        EntityAttributes.sendNameDistances(session, e);
        if (e.leashHolder != oldLeash) {
            // Receives the previous holder, which is Long.MIN_VALUE when the entity was not
            // leashed.
            EntityLinks.updateLeash(session, e, oldLeash);
        }
        if (e.flag(EntityFlag.SADDLED) != oldSaddled) {
            EntityEquipment.sendSaddle(session, e);
        }
        // Runs on every update; it decides by itself whether anything changed.
        EntityEquipment.syncCopperGolemFlower(session, e);
        // Re-apply armor whenever the hide-armor flag changes.
        if (e.flag(EntityFlag.TODO_NAME_HIDE_ARMOR) != oldHideArmor) {
            EntityEquipment.resendArmor(session, e);
        }
        // Forward the local player's burn and invisibility state to the client
        // when either changes; burning excludes fire-immune players.
        if (e.local && (e.flag(EntityFlag.ON_FIRE) != oldOnFire
                || e.flag(EntityFlag.INVISIBLE) != oldInvisible)) {
            session.sendJava(new ClientboundCustomPayloadPacket(
                    new LocalPlayerFlagsPayload(e.flag(EntityFlag.ON_FIRE)
                            && !e.flag(EntityFlag.FIRE_IMMUNE), e.flag(EntityFlag.INVISIBLE))));
        }
        // Re-evaluate the client-side appearance overrides for any change.
        EntityVisuals.update(session, e);
        // Runs last, after every other handler has seen the merged state.
        BedrockView.reshaped(session, e);
    }

    private static void flagEdges(TalrorixSession session, TrackedEntity e, boolean stunned, boolean roaring,
                                  boolean sonicBoom, boolean ramming, boolean eating) {
        EntityEvents.flagEdges(session, e, stunned, roaring, sonicBoom, ramming, eating);
    }

    /**
     * Merge Bedrock metadata into the entity's accumulated state. Flag entries
     * are assigned per flag from the first flags entry only; scale, size and
     * leash holder are refreshed when present.
     */
    public static void merge(TrackedEntity e, EntityDataMap metadata) {
        if (metadata == null) {
            return;
        }
        // Only the first FLAGS or FLAGS_2 entry met during iteration is applied; any later one is
        // skipped. Neither is stored in e.data.
        boolean flagsDone = false;
        for (Map.Entry<EntityDataType<?>, Object> entry : metadata.entrySet()) {
            EntityDataType<?> type = entry.getKey();
            if (type != EntityDataTypes.FLAGS && type != EntityDataTypes.FLAGS_2) {
                e.data.put(type, entry.getValue());
                continue;
            }
            if (flagsDone) {
                continue;
            }
            flagsDone = true;
            @SuppressWarnings("unchecked")
            Set<Map.Entry<EntityFlag, Boolean>> flags =
                    ((EnumMap<EntityFlag, Boolean>) entry.getValue()).entrySet();
            for (Map.Entry<EntityFlag, Boolean> flag : flags) {
                // A false or null value clears the flag, so an entry present in the map always
                // decides that flag.
                if (Boolean.TRUE.equals(flag.getValue())) {
                    e.flags.add(flag.getKey());
                } else {
                    e.flags.remove(flag.getKey());
                }
            }
            // Set once any flags entry has been applied, even if it was empty.
            e.flagsKnown = true;
        }
        if (metadata.containsKey(EntityDataTypes.SCALE)) {
            // The loop above already stored the raw value in e.data, so it is read back from
            // there; 1.0 is the fallback.
            e.scale = e.getFloat(EntityDataTypes.SCALE, 1.0F);
        }
        if (metadata.containsKey(EntityDataTypes.WIDTH)) {
            // NaN marks a size that could not be read.
            e.width = e.getFloat(EntityDataTypes.WIDTH, Float.NaN);
        }
        if (metadata.containsKey(EntityDataTypes.HEIGHT)) {
            e.height = e.getFloat(EntityDataTypes.HEIGHT, Float.NaN);
        }
        if (metadata.containsKey(EntityDataTypes.LEASH_HOLDER)) {
            long holder = e.getLong(EntityDataTypes.LEASH_HOLDER, -1L);
            // -1 and 0 both mean "not leashed".
            e.leashHolder = holder != -1L && holder != 0L ? holder : TrackedEntity.NONE;
        }
    }

    // ------------------------------------------------- metadata wire translation

    /**
     * Translate the entity's metadata for the Java client and send it when the
     * batch produces a packet. Does nothing before the entity is spawned.
     */
    public static void sync(TalrorixSession session, TrackedEntity e) {
        // Before spawn the data is still merged, just not sent; a later sync picks it up.
        if (!e.spawned) {
            return;
        }
        DataBatch out = new DataBatch(e);
        MetadataTranslator.translate(session, e, out);
        ClientboundSetEntityDataPacket pkt = out.packet();
        // No packet when the batch holds nothing to send.
        if (pkt != null) {
            session.sendJava(pkt);
        }
    }

}

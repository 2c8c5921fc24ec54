/*
 * Wires the entity translators into the registry: every Bedrock packet listed here is routed to a
 * static handler in the spawn, movement, data, attribute, effect, equipment, event, link or
 * block-seat classes, and two Java serverbound packets drive per-tick upkeep and local player
 * resyncs. loadData parses the mapping tables before any session runs. onSessionStart creates the
 * local player's tracked entity from the StartGamePacket ids, sends a visual reset payload and
 * then pushes that entity's data, while onSessionEnd hands visual cleanup to ClientEntityVisuals.
 * Handlers share per-session state through the EntityTracker obtained from session.state.
 */
package dev.talrorix.translate.entity;

import dev.talrorix.Talrorix;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.entity.client.ClientEntityVisuals;
import dev.talrorix.translate.entity.client.EntityVisualResetPayload;
import dev.talrorix.translate.entity.client.LocalPlayerFlagsPayload;
import dev.talrorix.translate.player.PlayerListTranslator;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundClientInformationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;

import org.cloudburstmc.protocol.bedrock.packet.AddEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddItemEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPaintingPacket;
import org.cloudburstmc.protocol.bedrock.packet.AddPlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimateEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.AnimatePacket;
import org.cloudburstmc.protocol.bedrock.packet.AvailableEntityIdentifiersPacket;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.EntityEventPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobArmorEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEffectPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.MotionPredictionHintsPacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityAbsolutePacket;
import org.cloudburstmc.protocol.bedrock.packet.MoveEntityDeltaPacket;
import org.cloudburstmc.protocol.bedrock.packet.MovePlayerPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerUpdateEntityOverridesPacket;
import org.cloudburstmc.protocol.bedrock.packet.RemoveEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityLinkPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetEntityMotionPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPassengerOfBlockPacket;
import org.cloudburstmc.protocol.bedrock.packet.SpawnExperienceOrbPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.SyncEntityPropertyPacket;
import org.cloudburstmc.protocol.bedrock.packet.TakeItemEntityPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateAttributesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateBlockSyncedPacket;

/**
 * Entity packets (spawning, movement, properties, equipment, effects, events,
 * links) plus the local player's entity state.
 */
public final class EntityModule implements TranslatorModule {
    @Override
    public void register(TranslatorRegistry registry) {
        ClientEntityVisuals.register();
        LocalPlayerFlagsPayload.register();
        // Spawn, removal, dimension change and block-sync packets all go to EntitySpawns; the
        // movement handlers below find entities in the session's EntityTracker and ignore ids they
        // cannot find.
        registry.onBedrock(AvailableEntityIdentifiersPacket.class,
                EntitySpawns::onAvailableIdentifiers);
        registry.onBedrock(SyncEntityPropertyPacket.class, EntitySpawns::onSyncProperty);
        registry.onBedrock(AddEntityPacket.class, EntitySpawns::onAddEntity);
        registry.onBedrock(AddPlayerPacket.class, EntitySpawns::onAddPlayer);
        registry.onBedrock(AddItemEntityPacket.class, EntitySpawns::onAddItemEntity);
        registry.onBedrock(AddPaintingPacket.class, EntitySpawns::onAddPainting);
        registry.onBedrock(SpawnExperienceOrbPacket.class, EntitySpawns::onSpawnExperienceOrb);
        registry.onBedrock(RemoveEntityPacket.class, EntitySpawns::onRemoveEntity);
        registry.onBedrock(ChangeDimensionPacket.class, EntitySpawns::onChangeDimension);
        registry.onBedrock(UpdateBlockSyncedPacket.class, EntitySpawns::onBlockSynced);

        // Each movement handler skips the local player, so these routes only move remote entities.
        registry.onBedrock(MoveEntityAbsolutePacket.class, EntityMovement::onMoveAbsolute);
        registry.onBedrock(MoveEntityDeltaPacket.class, EntityMovement::onMoveDelta);
        registry.onBedrock(MovePlayerPacket.class, EntityMovement::onMovePlayer);
        registry.onBedrock(SetEntityMotionPacket.class, EntityMovement::onSetMotion);
        registry.onBedrock(MotionPredictionHintsPacket.class, EntityMovement::onMotionHints);

        registry.onBedrock(SetEntityDataPacket.class, EntityUpdater::onSetEntityData);
        // Property overrides are handled in this class, because they only adjust the tracked
        // override map before a data sync.
        registry.onBedrock(PlayerUpdateEntityOverridesPacket.class,
                EntityModule::onPropertyOverride);
        registry.onBedrock(UpdateAttributesPacket.class, EntityAttributes::onUpdate);
        registry.onBedrock(MobEffectPacket.class, EntityEffects::onMobEffect);
        registry.onBedrock(MobEquipmentPacket.class, EntityEquipment::onMobEquipment);
        registry.onBedrock(MobArmorEquipmentPacket.class, EntityEquipment::onMobArmorEquipment);
        registry.onBedrock(EntityEventPacket.class, EntityEvents::onEntityEvent);
        registry.onBedrock(AnimatePacket.class, EntityEvents::onAnimate);
        registry.onBedrock(AnimateEntityPacket.class, EntityEvents::onAnimateEntity);
        registry.onBedrock(TakeItemEntityPacket.class, EntityEvents::onTakeItem);
        registry.onBedrock(SetEntityLinkPacket.class, EntityLinks::onSetEntityLink);
        registry.onBedrock(SetPassengerOfBlockPacket.class, BlockSeats::onSetPassengerOfBlock);

        // End of each client tick: per-tick effect and event upkeep
        registry.onJava(ServerboundClientTickEndPacket.class, (session, packet) -> {
            // Effect upkeep runs before event upkeep on every client tick end, and both get the
            // same session.
            EntityEffects.tick(session);
            EntityEvents.tick(session);
            return false;
        });
        // Client settings changes resync the local player's entity data
        registry.onJava(ServerboundClientInformationPacket.class, EntityModule::onClientInformation);
    }

    /**
     * Any client information packet resyncs the whole local player entity, whatever setting
     * changed; while the tracker has no local player yet, nothing is sent.
     */
    private static boolean onClientInformation(TalrorixSession session,
                                               ServerboundClientInformationPacket packet) {
        var local = session.state(EntityTracker.class).localPlayer();
        if (local != null) {
            EntityUpdater.sync(session, local);
        }
        return false;
    }

    @Override
    public void loadData() throws Exception {
        // Repeated calls are cheap, because load returns at once when its tables are already set;
        // an IOException from missing data propagates out of loadData.
        EntityMappings.load();
        Talrorix.LOG.debug("Entity classes resolved for {} types", JavaEntityClasses.size());
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        StartGamePacket start = session.startGame();
        var tracker = session.state(EntityTracker.class);
        // Both Bedrock ids from the start packet and the Java UUID from the player list translator
        // are passed, so the local player is registered under the same identities that later
        // packets and the player list use.
        var local = tracker.initLocalPlayer(start.getUniqueEntityId(),
                start.getRuntimeEntityId(), PlayerListTranslator.localJavaUuid(session));
        // Reset the client's entity visuals for the new session
        session.sendJava(new ClientboundCustomPayloadPacket(
                new EntityVisualResetPayload(true, true)));
        // The sync is sent after the reset payload, so the local player's data reaches the client
        // after its entity visuals have been reset.
        EntityUpdater.sync(session, local);
    }

    @Override
    public void onSessionEnd(TalrorixSession session) {
        ClientEntityVisuals.clearLater();
    }

    /**
     * Bedrock property overrides change a property's effective value without a
     * sync packet; fold them in and republish.
     */
    private static void onPropertyOverride(TalrorixSession session, PlayerUpdateEntityOverridesPacket packet) {
        // An unknown unique id or a packet without an update type is dropped with no sync.
        TrackedEntity e = session.state(EntityTracker.class).byUniqueId(packet.getEntityUniqueId());
        if (e == null || packet.getUpdateType() == null) {
            return;
        }
        switch (packet.getUpdateType()) {
            // Overrides are keyed by property index; clearing removes every override for this
            // entity before the resync.
            case CLEAR_OVERRIDES -> e.propertyOverrides.clear();
            case REMOVE_OVERRIDE -> e.propertyOverrides.remove(packet.getPropertyIndex());
            case SET_INT_OVERRIDE -> {
                Number value = packet.getIntValue();
                // Int and float values are both stored as Number in one map, so a later set of
                // either kind replaces the earlier one: SET_INT index 3 value 5 followed by
                // SET_FLOAT index 3 value 0.5 leaves 0.5.
                e.propertyOverrides.put(packet.getPropertyIndex(), value);
            }
            case SET_FLOAT_OVERRIDE -> {
                Number value = packet.getFloatValue();
                e.propertyOverrides.put(packet.getPropertyIndex(), value);
            }
            // Any other update type returns here, before the sync, so nothing is sent.
            default -> {
                return;
            }
        }
        // Every handled override change republishes the entity's data, including a clear or a
        // remove of an index that was absent.
        EntityUpdater.sync(session, e);
    }
}

/*
 * Translates inventory traffic in both directions between Bedrock and Java. Each Bedrock packet
 * handler looks up the session's InventoryTracker and passes the packet to the tracker or to a
 * static helper (HeldItems, Containers, TradeOffers, TransientInventory). Java handlers return
 * true to consume the packet, or false to observe it and let it continue. Session start copies the
 * server-authoritative flag and the offhand experiment from the start-game data. Respawns and
 * dimension changes interrupt transient inventory state, then resync once the Java client has
 * applied the change.
 */
package dev.talrorix.translate.inventory;

import dev.talrorix.bridge.ClientPayloads;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.interaction.InteractionPayloads;
import dev.talrorix.translate.item.BedrockItemRegistry;
import dev.talrorix.translate.item.ItemMappings;
import dev.talrorix.translate.item.LodestoneTargets;
import dev.talrorix.translate.movement.MotorTickPayload;

import java.util.Locale;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromBlockPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemFromEntityPacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPunchPacket;
import net.minecraft.network.protocol.game.ServerboundRecipeBookChangeSettingsPacket;
import net.minecraft.network.protocol.game.ServerboundRecipeBookSeenRecipePacket;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.network.protocol.game.ServerboundSelectBundleItemPacket;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;

import org.cloudburstmc.protocol.bedrock.data.ExperimentData;
import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerSlotType;
import org.cloudburstmc.protocol.bedrock.data.inventory.FullContainerName;
import org.cloudburstmc.protocol.bedrock.packet.ChangeDimensionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundStonecutterSetRecipePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerOpenPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerRegistryCleanupPacket;
import org.cloudburstmc.protocol.bedrock.packet.ContainerSetDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CraftingDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CreativeContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventorySlotPacket;
import org.cloudburstmc.protocol.bedrock.packet.InventoryTransactionPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemComponentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ItemStackResponsePacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerArmorDamagePacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerEnchantOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerHotbarPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayerStartItemCooldownPacket;
import org.cloudburstmc.protocol.bedrock.packet.PositionTrackingDBServerBroadcastPacket;
import org.cloudburstmc.protocol.bedrock.packet.RespawnPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerFurnaceOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.SetPlayerInventoryOptionsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ToggleCrafterSlotRequestPacket;
import org.cloudburstmc.protocol.bedrock.packet.TrimDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.UnlockedRecipesPacket;
import org.cloudburstmc.protocol.bedrock.packet.UpdateTradePacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerClosePacket;
import org.cloudburstmc.protocol.bedrock.packet.VirtualContainerOpenPacket;

/**
 * Registers the inventory packet translators in both directions.
 */
public final class InventoryModule implements TranslatorModule {

    @Override
    public void loadData() throws Exception {
        // Loads the static item mappings and then the furnace input tables; any exception from
        // either propagates to the caller of loadData.
        ItemMappings.load();
        FurnaceInputs.load();
    }

    @Override
    public void register(TranslatorRegistry r) {
        // Client-side route: a CreativeCatalog payload is handed to CreativeCatalogClient.set.
        ClientPayloads.register(InventoryPayloads.CreativeCatalog.class, CreativeCatalogClient::set);

        // Item component definitions go into the session's BedrockItemRegistry state rather than
        // the tracker.
        r.onBedrock(ItemComponentPacket.class, (s, p) ->
                s.state(BedrockItemRegistry.class).install(p.getItems()));

        // Every handler resolves the tracker through tracker(s) on each packet, so the registry
        // holds no tracker reference and each session gets its own.
        r.onBedrock(InventoryContentPacket.class, (s, p) -> tracker(s).onInventoryContent(p));
        r.onBedrock(InventorySlotPacket.class, (s, p) -> tracker(s).onInventorySlot(p));
        r.onBedrock(ItemStackResponsePacket.class, (s, p) -> tracker(s).onResponse(p));
        r.onBedrock(InventoryTransactionPacket.class, (s, p) -> tracker(s).onServerTransaction(p));
        // Hotbar, equipment, armor damage and cooldown updates go through the static HeldItems
        // helpers, which receive the tracker explicitly.
        r.onBedrock(PlayerHotbarPacket.class, (s, p) -> HeldItems.onPlayerHotbar(tracker(s), p));
        r.onBedrock(MobEquipmentPacket.class, (s, p) -> HeldItems.onServerEquipment(tracker(s), p));
        r.onBedrock(PlayerArmorDamagePacket.class, (s, p) -> HeldItems.onArmorDamage(tracker(s), p));
        r.onBedrock(PlayerStartItemCooldownPacket.class, (s, p) -> HeldItems.onCooldown(tracker(s), p));
        // Released dynamic containers drop their bundle state before the inventory is rebuilt.
        r.onBedrock(ContainerRegistryCleanupPacket.class, (s, p) -> {
            InventoryTracker t = tracker(s);
            for (FullContainerName name : p.getContainers()) {
                // Only dynamic containers that carry a dynamic id have bundle state to drop; any
                // other released container name is skipped.
                if (name.getContainer() == ContainerSlotType.DYNAMIC_CONTAINER && name.getDynamicId() != null) {
                    BundleSync.cleanup(t, name.getDynamicId());
                }
            }
            // The rebuild runs once after the loop, even when no container matched.
            t.rebuildAndPush();
        });
        r.onBedrock(VirtualContainerOpenPacket.class, (s, p) ->
                Containers.onVirtualOpen(tracker(s), p));
        r.onBedrock(VirtualContainerClosePacket.class, (s, p) ->
                Containers.onVirtualClose(tracker(s), p));
        r.onBedrock(ContainerOpenPacket.class, (s, p) -> Containers.onOpen(tracker(s), p));
        r.onBedrock(ContainerClosePacket.class, (s, p) -> Containers.onServerClose(tracker(s), p));
        r.onBedrock(ContainerSetDataPacket.class, (s, p) -> Containers.onSetData(tracker(s), p));
        r.onBedrock(UpdateTradePacket.class, (s, p) ->
                TradeOffers.onUpdateTrade(tracker(s), p));
        r.onBedrock(PlayerEnchantOptionsPacket.class, (s, p) ->
                tracker(s).workstations.onEnchantOptions(p.getOptions()));
        // The & 0xFF keeps only the low 8 bits, so a signed byte id of -1 reaches the workstation
        // as 255.
        r.onBedrock(ClientboundStonecutterSetRecipePacket.class, (s, p) ->
                tracker(s).workstations.onServerStonecutterSelection(p.getContainerId() & 0xFF,
                        p.getRecipeIndex()));
        r.onBedrock(CraftingDataPacket.class, (s, p) -> {
            InventoryTracker tracker = tracker(s);
            // Recipes are updated before the recipe book is sent, so the Java book reflects the
            // new data; the unlock handler below keeps the same order.
            tracker.recipes.onCraftingData(p);
            tracker.recipeBook.send();
        });
        r.onBedrock(UnlockedRecipesPacket.class, (s, p) -> {
            InventoryTracker tracker = tracker(s);
            tracker.recipes.onUnlocked(p);
            tracker.recipeBook.send();
        });
        r.onBedrock(CreativeContentPacket.class, (s, p) ->
                tracker(s).creative.onContent(p));
        r.onBedrock(SetPlayerInventoryOptionsPacket.class, (s, p) ->
                tracker(s).options.onInventoryOptions(p));
        r.onBedrock(SetPlayerFurnaceOptionsPacket.class, (s, p) ->
                tracker(s).options.onFurnaceOptions(p));
        r.onBedrock(TrimDataPacket.class, (s, p) ->
                tracker(s).workstations.onTrimData(p));
        r.onBedrock(PositionTrackingDBServerBroadcastPacket.class, (s, p) -> {
            // onBroadcast returns a flag, and a full resync happens only when that flag is true.
            if (s.state(LodestoneTargets.class).onBroadcast(p)) {
                tracker(s).resync();
            }
        });

        r.onBedrock(ChangeDimensionPacket.class, (s, p) -> {
            // A dimension change is treated like a respawn: transient inventory is interrupted and
            // a resync is deferred until the client applies it.
            TransientInventory.interrupt(tracker(s), "respawn");
            afterJavaRespawn(s);
        });
        r.onBedrock(RespawnPacket.class, (s, p) -> {
            // Respawn packets in any state other than SERVER_READY are ignored, so only the ready
            // stage interrupts and resyncs.
            if (p.getState() != RespawnPacket.State.SERVER_READY) return;
            TransientInventory.interrupt(tracker(s), "respawn");
            afterJavaRespawn(s);
        });

        // Vanilla container clicks are consumed; clicks are translated from the Click payload instead.
        r.onJava(ServerboundContainerClickPacket.class, (s, p) -> true);
        r.onJava(ServerboundCustomPayloadPacket.class, (s, p) -> {
            // The first four payload cases fall through to return true and are consumed. Motor
            // ticks, swings and key edges are only observed, and return false so the payload still
            // continues. Unknown payloads also pass through.
            switch (p.payload()) {
                case InventoryPayloads.Click click -> ClickTranslator.onClick(tracker(s), click);
                case InventoryPayloads.InventoryOpened opened ->
                        Containers.onJavaInventoryOpened(tracker(s), opened.creative());
                case InventoryPayloads.InventoryScreenGone ignored ->
                        Containers.onJavaInventoryGone(tracker(s));
                case InventoryPayloads.CreativeCursor creative ->
                        tracker(s).creative.onCursor(creative.carried());
                case MotorTickPayload motor -> {
                    TransientInventory.onMotorTick(tracker(s), motor);
                    return false;
                }
                case InteractionPayloads.Swing ignored -> {
                    TransientInventory.onSwing(tracker(s));
                    return false;
                }
                case InteractionPayloads.KeyEdge key -> {
                    TransientInventory.onKeyEdge(tracker(s), key.attack(), key.down());
                    return false;
                }
                default -> { return false; }
            }
            return true;
        });

        // Whether a Java close is consumed is decided by Containers.onJavaClose's return value.
        r.onJava(ServerboundContainerClosePacket.class, (s, p) -> Containers.onJavaClose(tracker(s), p));
        // Punches and attacks both count as a swing for transient inventory and still pass
        // through.
        r.onJava(ServerboundPunchPacket.class, (s, p) -> {
            TransientInventory.onSwing(tracker(s));
            return false;
        });
        r.onJava(ServerboundAttackPacket.class, (s, p) -> {
            TransientInventory.onSwing(tracker(s));
            return false;
        });
        // Using an item, using it on a block or interacting with an entity all interrupt transient
        // inventory with reason "use". The Java packet is not consumed.
        r.onJava(ServerboundUseItemPacket.class, (s, p) -> {
            TransientInventory.interrupt(tracker(s), "use");
            return false;
        });
        r.onJava(ServerboundUseItemOnPacket.class, (s, p) -> {
            TransientInventory.interrupt(tracker(s), "use");
            return false;
        });
        r.onJava(ServerboundInteractPacket.class, (s, p) -> {
            TransientInventory.interrupt(tracker(s), "use");
            return false;
        });
        // Hotbar selection is consumed here; HeldItems sends whatever Bedrock needs.
        r.onJava(ServerboundSetCarriedItemPacket.class, (s, p) -> {
            HeldItems.onSetCarried(tracker(s), p.getSlot());
            return true;
        });
        r.onJava(ServerboundSetCreativeModeSlotPacket.class, (s, p) ->
                {
                    tracker(s).creative.onSetSlot(p);
                    return true;
                });
        r.onJava(ServerboundPlaceRecipePacket.class, (s, p) ->
                    { tracker(s).recipeBook.onPlaceRecipe(p); return true; });
        r.onJava(ServerboundContainerButtonClickPacket.class, (s, p) ->
                    { tracker(s).workstations.onButton(p.containerId(), p.buttonId()); return true; });
        r.onJava(ServerboundRenameItemPacket.class, (s, p) ->
                    { tracker(s).workstations.onRename(p.getName()); return true; });
        r.onJava(ServerboundSelectTradePacket.class, (s, p) ->
                    { TradeOffers.onSelect(tracker(s), p.getItem()); return true; });
        r.onJava(ServerboundSetBeaconPacket.class, (s, p) ->
                    { tracker(s).workstations.onBeacon(p.primary(), p.secondary()); return true; });
        r.onJava(ServerboundContainerSlotStateChangedPacket.class, (s, p) -> {
            toggleCrafterSlot(tracker(s), p);
            return true;
        });
        // Bundle selection and seen-recipe notices are consumed without any Bedrock translation.
        r.onJava(ServerboundSelectBundleItemPacket.class, (s, p) -> true);
        r.onJava(ServerboundRecipeBookSeenRecipePacket.class, (s, p) -> true);
        r.onJava(ServerboundRecipeBookChangeSettingsPacket.class, (s, p) -> {
            tracker(s).options.onJavaChange(p);
            return true;
        });
        // HeldItems.onPlayerAction's return value decides whether the action packet is consumed.
        r.onJava(ServerboundPlayerActionPacket.class, (s, p) ->
                HeldItems.onPlayerAction(tracker(s), p));
        r.onJava(ServerboundPickItemFromBlockPacket.class, (s, p) -> {
            HeldItems.onPickBlock(tracker(s), p);
            return true;
        });
        r.onJava(ServerboundPickItemFromEntityPacket.class, (s, p) -> {
            HeldItems.onPickEntity(tracker(s), p);
            return true;
        });

        // The tracker's own tick runs before the HeldItems tick-end step, and the tick-end packet
        // is never consumed.
        r.onJava(ServerboundClientTickEndPacket.class, (s, p) -> {
            InventoryTracker t = tracker(s);
            t.onTick();
            HeldItems.onTickEnd(t);
            return false;
        });
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        InventoryTracker tracker = tracker(session);
        // Copied from the start-game data once per session, before any inventory packet is
        // handled.
        tracker.serverAuthoritative = session.startGame().isInventoriesServerAuthoritative();
        boolean offhand = false;
        // Offhand parity becomes true if any enabled experiment name contains "offhand" or
        // "off_hand" in any letter case. With no matching experiment it is false.
        for (ExperimentData experiment :
                session.startGame().getExperiments()) {
            // Locale.ROOT keeps the lowercase conversion independent of the host's default locale.
            String name = experiment.getName().toLowerCase(Locale.ROOT);
            if (experiment.isEnabled() && (name.contains("offhand") || name.contains("off_hand"))) {
                offhand = true;
            }
        }
        session.state(BedrockItemRegistry.class).setOffhandParity(offhand);
    }

    @Override
    public void onSessionEnd(TalrorixSession session) {
        // Clearing of the client-side creative catalog is deferred via clearLater rather than done
        // immediately.
        CreativeCatalogClient.clearLater(session);
    }

    private static InventoryTracker tracker(TalrorixSession session) {
        return InventoryTracker.of(session);
    }

    private static void afterJavaRespawn(TalrorixSession session) {
        // Resync and held-slot echo wait until the client has applied the respawn, so the Java
        // client receives the tracker's selectedSlot after its own reset.
        session.afterClientApplied(() -> {
            InventoryTracker t = tracker(session);
            t.resync();
            session.sendJava(new ClientboundSetHeldSlotPacket(t.selectedSlot));
        });
    }

    /** Forwards a crafter slot toggle for the open crafter to Bedrock. */
    private static void toggleCrafterSlot(InventoryTracker t,
            ServerboundContainerSlotStateChangedPacket p) {
        OpenContainer open = t.open;
        // Every condition must pass: an open container with a layout, the CRAFTER station, a Java
        // id equal to the packet's container id, and a known block position.
        if (open == null || open.layout == null ||
                open.layout.station != MenuLayout.Station.CRAFTER ||
                open.javaId != p.containerId() || open.position == null ||
                p.slotId() < 0 || p.slotId() > 8) {
            // Only slots 0-8 of the currently open crafter are forwarded.
            return;
        }
        ToggleCrafterSlotRequestPacket toggle = new ToggleCrafterSlotRequestPacket();
        toggle.setBlockPosition(open.position);
        // The cast to byte is lossless because the slot has already been limited to 0-8.
        toggle.setSlot((byte) p.slotId());
        // Java reports the new enabled state, while Bedrock expects a disabled flag, so the value
        // is inverted; newState false sends disabled true.
        toggle.setDisabled(!p.newState());
        t.session.sendBedrock(toggle);
    }
}

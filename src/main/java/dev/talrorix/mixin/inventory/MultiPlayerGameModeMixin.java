/*
 * Reports each container click that passes through handleContainerInput during an active session
 * as a Click payload with origin CLICK. The HEAD injector copies the open menu's slots, its
 * carried stack and the offhand stack into fields. The RETURN injector sends those copies with
 * fresh copies of the same three, plus the call's container id, slot, button and input type.
 * Nothing is cancelled, so the click itself proceeds unchanged.
 */
package dev.talrorix.mixin.inventory;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.inventory.InventoryPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards inventory clicks the client has applied locally to the
 *  relay. Non-cancelling: the click still flows through the existing
 *  connection.
 *
 *  <p>Listens at HEAD to snapshot the container before the click is
 *  applied, then captures the post slot contents at RETURN. Clicks on
 *  a container other than the open menu are not reported. */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {

    /**
     * Null whenever the current click is not being reported, which is how the RETURN injector
     * knows to skip.
     */
    @Unique private List<ItemStack> talrorix$before;
    @Unique private ItemStack talrorix$carriedBefore;
    @Unique private ItemStack talrorix$offhandBefore;

    @Inject(method = "handleContainerInput", at = @At("HEAD"))
    private void talrorix$snapshot(int containerId, int slotNum, int buttonNum,
                                   ContainerInput containerInput, Player player, CallbackInfo ci) {
        talrorix$before = null;
        if (!SessionManager.isActive()) return;
        // Only the open menu is snapshotted. If containerId names another container, for example 2
        // while containerMenu has id 0, before stays null and no report follows.
        if (player.containerMenu.containerId != containerId) return;
        talrorix$before = talrorix$copy(player.containerMenu);
        talrorix$carriedBefore = player.containerMenu.getCarried().copy();
        talrorix$offhandBefore = player.getInventory().getItem(40).copy();
    }

    @Inject(method = "handleContainerInput", at = @At("RETURN"))
    private void talrorix$report(int containerId, int slotNum, int buttonNum,
                                 ContainerInput containerInput, Player player, CallbackInfo ci) {
        List<ItemStack> before = talrorix$before;
        // Cleared before the checks, so one snapshot is never sent twice.
        talrorix$before = null;
        if (before == null || !SessionManager.isActive()) return;

        // The after copies come from player.containerMenu as it stands at RETURN.
        AbstractContainerMenu menu = player.containerMenu;
        ClientPacketListener connection =
                Minecraft.getInstance().getConnection();
        if (connection == null) return;

        connection.send(new ServerboundCustomPayloadPacket(
                new InventoryPayloads.Click(
                        InventoryPayloads.ClickOrigin.CLICK,
                        containerId, slotNum, buttonNum, containerInput,
                        before, talrorix$copy(menu),
                        talrorix$carriedBefore, menu.getCarried().copy(),
                        talrorix$offhandBefore,
                        player.getInventory().getItem(40).copy())));
    }

    /**
     * Returns one copied stack per slot, in menu.slots order, so the before and after lists line
     * up index by index.
     */
    @Unique
    private static List<ItemStack> talrorix$copy(AbstractContainerMenu menu) {
        List<ItemStack> out = new ArrayList<>(menu.slots.size());
        for (Slot slot : menu.slots) out.add(slot.getItem().copy());
        return out;
    }
}

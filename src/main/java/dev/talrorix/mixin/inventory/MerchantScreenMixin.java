/*
 * Reports a trade selection in a merchant screen as a Click payload with origin TRADE_SELECT. A
 * HEAD injector on postButtonClick copies the menu slots, carried stack and offhand stack into
 * fields, and the RETURN injector takes fresh copies and sends both sets together. The before
 * field doubles as a flag, so each report pairs with the snapshot of the same call.
 */
package dev.talrorix.mixin.inventory;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.inventory.InventoryPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The trading sibling of {@link MultiPlayerGameModeMixin}. Trade
 *  selection is a button click rather than a slot click, so it never
 *  reaches {@code handleContainerInput}; snapshot at
 *  {@code postButtonClick} HEAD and report at RETURN as a
 *  {@link InventoryPayloads.ClickOrigin#TRADE_SELECT}. The carried and
 *  offhand snapshots are taken at HEAD as well. */
@Mixin(MerchantScreen.class)
public abstract class MerchantScreenMixin {

    /**
     * Per-slot copies taken at HEAD, in menu.slots order; null means no snapshot exists for the
     * current button click.
     */
    @Unique private List<ItemStack> talrorix$before;
    @Unique private ItemStack talrorix$carriedBefore;
    /**
     * Copy of the player's inventory item at index 40, the offhand slot in the vanilla inventory
     * layout, read again at RETURN for the after value.
     */
    @Unique private ItemStack talrorix$offhandBefore;

    @Inject(method = "postButtonClick", at = @At("HEAD"))
    private void talrorix$snapshot(CallbackInfo ci) {
        // Cleared first, so an inactive session leaves no stale snapshot for the RETURN injector
        // to send.
        talrorix$before = null;
        if (!SessionManager.isActive()) return;
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        talrorix$before = talrorix$copy(menu);
        talrorix$carriedBefore = menu.getCarried().copy();
        talrorix$offhandBefore = Minecraft.getInstance().player.getInventory()
                .getItem(40).copy();
    }

    @Inject(method = "postButtonClick", at = @At("RETURN"))
    private void talrorix$report(CallbackInfo ci) {
        List<ItemStack> before = talrorix$before;
        // Cleared before any check, so a snapshot is used at most once.
        talrorix$before = null;
        if (before == null || !SessionManager.isActive()) return;
        if (Minecraft.getInstance().getConnection() == null) return;

        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        // A trade selection has no slot, so slot -1, button 0 and PICKUP fill the click fields,
        // and the menu's own containerId is used.
        Minecraft.getInstance().getConnection().send(
                new ServerboundCustomPayloadPacket(new InventoryPayloads.Click(
                        InventoryPayloads.ClickOrigin.TRADE_SELECT,
                        menu.containerId, -1, 0, ContainerInput.PICKUP,
                        before, talrorix$copy(menu),
                        talrorix$carriedBefore, menu.getCarried().copy(),
                        talrorix$offhandBefore,
                        Minecraft.getInstance().player.getInventory().getItem(40).copy())));
    }

    /**
     * Copies each slot's stack, so later changes to the menu do not alter the snapshot.
     */
    @Unique
    private static List<ItemStack> talrorix$copy(AbstractContainerMenu menu) {
        List<ItemStack> out = new ArrayList<>(menu.slots.size());
        for (Slot slot : menu.slots) out.add(slot.getItem().copy());
        return out;
    }
}

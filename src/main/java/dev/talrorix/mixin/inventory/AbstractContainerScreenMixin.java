/*
 * Sends the relay an InventoryScreenGone payload when the player's own inventory screen is removed
 * during an active session. Other container screens are ignored. So is the survival screen when
 * infinite materials mean it merely gives way to the creative screen. Nothing is sent without a
 * connection.
 */
package dev.talrorix.mixin.inventory;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.inventory.InventoryPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the relay when the player's own inventory screen goes away,
 *  e.g. replaced by another screen, which sends no close packet. After a
 *  normal close the relay has already closed it, so the report is a no-op. */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {

    @Inject(method = "removed", at = @At("HEAD"))
    private void talrorix$inventoryGone(CallbackInfo ci) {
        // Held as an Object so the instanceof checks against target subclasses compile in the
        // mixin class.
        Object self = this;
        // Outside a Bedrock session, vanilla screens behave as usual and nothing is sent.
        if (!SessionManager.isActive()) return;
        if (!(self instanceof InventoryScreen) && !(self instanceof CreativeModeInventoryScreen)) return;
        Minecraft minecraft = Minecraft.getInstance();
        // With infinite materials the inventory screen only hands over to the creative screen,
        // and the inventory stays open.
        if (self instanceof InventoryScreen && minecraft.player != null
                && minecraft.player.hasInfiniteMaterials()) return;
        // Without a connection there is nowhere to send the report, so the removal passes
        // silently.
        if (minecraft.getConnection() == null) return;
        minecraft.getConnection().send(
                new ServerboundCustomPayloadPacket(new InventoryPayloads.InventoryScreenGone()));
    }
}

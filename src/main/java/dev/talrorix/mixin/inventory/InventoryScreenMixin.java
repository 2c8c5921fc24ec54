/*
 * Sends an InventoryOpened custom payload over the client connection whenever an InventoryScreen
 * is constructed during an active session, carrying whether the player has infinite materials.
 */
package dev.talrorix.mixin.inventory;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.inventory.InventoryPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tells the relay when the player opens their own inventory, along
 *  with whether the player has infinite materials. */
@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {

    /**
     * Injects at the constructor's TAIL, after the screen is fully built, and reads infinite
     * materials from the player passed to the constructor.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void talrorix$opened(Player player, CallbackInfo ci) {
        if (!SessionManager.isActive()) return;
        // With no connection the notice is dropped, not queued.
        if (Minecraft.getInstance().getConnection() == null) return;

        Minecraft.getInstance().getConnection().send(
                new ServerboundCustomPayloadPacket(
                        new InventoryPayloads.InventoryOpened(player.hasInfiniteMaterials())));
    }
}

package dev.talrorix.mixin.inventory;

import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.inventory.InventoryPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Forwards the creative cursor stack to the relay after each slot
 *  click. The click has already been applied locally by the time the
 *  {@code slotClicked} RETURN runs, so the payload carries the stack
 *  now held on the cursor. */
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeModeInventoryScreenMixin {

    /**
     * Runs at RETURN, after the click is applied locally, so the carried stack reflects its
     * result. It fires for every click, including ones where slot is null.
     */
    @Inject(method = "slotClicked", at = @At("RETURN"))
    private void talrorix$cursor(@Nullable Slot slot, int slotId, int buttonNum, ContainerInput containerInput, CallbackInfo ci) {
        if (!SessionManager.isActive()) return;
        // getConnection() is read again below; this check keeps that second call from being made
        // on a null connection.
        if (Minecraft.getInstance().getConnection() == null) return;

        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        // A copy is sent so that later changes to the cursor stack cannot alter the payload.
        Minecraft.getInstance().getConnection().send(
                new ServerboundCustomPayloadPacket(
                        new InventoryPayloads.CreativeCursor(menu.getCarried().copy())));
    }
}

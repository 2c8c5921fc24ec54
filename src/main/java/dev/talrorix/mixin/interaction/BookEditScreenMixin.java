/*
 * Records the book's pages when the edit screen is constructed. Later, inside saveChanges and just
 * before the packet is sent, it hands ClientInteraction the book's inventory slot and the screen's
 * current page list. For a given screen, openBook is therefore called before beforeBookSave.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Snapshots the pages when the book screen opens and hands the live pages to
 * {@link ClientInteraction} just before the save packet is sent.
 */
@Mixin(BookEditScreen.class)
public abstract class BookEditScreenMixin {

    @Shadow @Final private Player owner;
    @Shadow @Final private InteractionHand hand;
    @Shadow @Final private List<String> pages;

    @Inject(method = "<init>", at = @At("TAIL"))
    private void talrorix$rememberPages(Player owner, ItemStack book, InteractionHand hand,
            WritableBookContent content, CallbackInfo ci) {
        // Passes the unfiltered pages as they stood when the screen opened, collected into a list.
        ClientInteraction.openBook(content.getPages(false).toList());
    }

    /**
     * Injected at the send call inside saveChanges, so this fires only when saveChanges reaches
     * sending, immediately before the packet goes out.
     */
    @Inject(method = "saveChanges", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V"))
    private void talrorix$beforeSave(CallbackInfo ci) {
        // Slot 40 is the offhand.
        final int slot = hand == InteractionHand.MAIN_HAND
            ? owner.getInventory().getSelectedSlot() : 40;
        // The main hand maps to the selected hotbar index, for example 3, and any other hand to
        // 40. pages is the screen's own list, holding the edits made since opening.
        ClientInteraction.beforeBookSave(slot, pages);
    }
}

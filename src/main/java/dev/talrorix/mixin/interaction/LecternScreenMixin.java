/*
 * Reports each lectern button click before it is sent, then closes the screen after a take-book
 * click, both only while the client interaction layer is active.
 */
package dev.talrorix.mixin.interaction;

import dev.talrorix.translate.interaction.client.ClientInteraction;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.world.inventory.LecternMenu;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports lectern button clicks together with the current page and the book's page count, and
 * closes the screen after the book is taken.
 */
@Mixin(LecternScreen.class)
public abstract class LecternScreenMixin {
    /**
     * Button id that the tail hook treats as taking the book.
     */
    @Unique
    private static final int TALRORIX$TAKE_BOOK = 3;

    @Shadow @Final private LecternMenu menu;

    @Inject(method = "sendButtonClick", at = @At("HEAD"))
    private void talrorix$describeClick(int id, CallbackInfo ci) {
        // At the head, the page is read before the click can change it.
        if (!ClientInteraction.active()) return;
        // A book that yields no access is reported with a page count of 0.
        BookViewScreen.BookAccess book = BookViewScreen.BookAccess.fromItem(menu.getBook());
        ClientInteraction.lecternClick(menu.containerId, id, menu.getPage(),
            book == null ? 0 : book.getPageCount());
    }

    @Inject(method = "sendButtonClick", at = @At("TAIL"))
    private void talrorix$closeAfterTakingBook(int id, CallbackInfo ci) {
        // Runs after the click was sent; the cast through Object is needed because the mixin class
        // is not a Screen at compile time.
        if (id == TALRORIX$TAKE_BOOK && ClientInteraction.active()) ((Screen) (Object) this).onClose();
    }
}

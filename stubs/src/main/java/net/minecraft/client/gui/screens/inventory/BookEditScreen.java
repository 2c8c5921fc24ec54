// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;

public class BookEditScreen extends Screen {
    private final Player owner;
    private final ItemStack book;
    private final InteractionHand hand;
    private final List<String> pages = new ArrayList<>();

    /**
     * The content argument is ignored, so pages stays empty. Minecraft fills the pages from that
     * content.
     */
    public BookEditScreen(Player owner, ItemStack book, InteractionHand hand, WritableBookContent content) {
        super(Component.translatable("book.edit.title"));
        this.owner = owner;
        this.book = book;
        this.hand = hand;
    }

    private void saveChanges() {
        int slot = hand == InteractionHand.MAIN_HAND ? owner.getInventory().getSelectedSlot() : 40;
        minecraft.getConnection().send(new ServerboundEditBookPacket(slot, pages, Optional.empty()));
    }
}

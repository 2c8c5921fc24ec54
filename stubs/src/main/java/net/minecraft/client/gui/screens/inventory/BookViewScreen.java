// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import org.jspecify.annotations.Nullable;

public class BookViewScreen extends Screen {
    private BookAccess bookAccess;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.translatable("book.view.title"));
        this.bookAccess = bookAccess;
    }

    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        /** The pages of a written book, or of a writable book as literal text; null for any other item. */
        public static @Nullable BookAccess fromItem(ItemStack stack) {
            WrittenBookContent written = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (written != null) {
                // This always takes the unfiltered text. Minecraft takes the filtered pages when
                // the client has text filtering enabled.
                return new BookAccess(written.pages().stream().map(Filterable::raw).toList());
            }
            WritableBookContent writable = stack.get(DataComponents.WRITABLE_BOOK_CONTENT);
            return writable == null ? null
                    : new BookAccess(writable.getPages(false).<Component>map(Component::literal).toList());
        }
    }
}

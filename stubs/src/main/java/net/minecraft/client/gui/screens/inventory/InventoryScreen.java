// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super((InventoryMenu) player.inventoryMenu, Component.translatable("container.crafting"));
    }

    /**
     * Empty in this stub, so no entity is drawn. Minecraft renders the entity turned toward the
     * mouse.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
            int y1, int size, float offsetY, float mouseX, float mouseY, LivingEntity entity) {
    }
}

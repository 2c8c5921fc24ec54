// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class StructureBlockEditScreen extends Screen {
    public StructureBlockEditScreen() {
        super(Component.translatable("structure_block.title"));
    }
}

// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class JigsawBlockEditScreen extends Screen {
    public JigsawBlockEditScreen() {
        super(Component.translatable("jigsaw_block.title"));
    }
}

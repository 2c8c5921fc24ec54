// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

public abstract class AbstractSignEditScreen extends Screen {
    protected final SignBlockEntity sign;
    private final SignTextSlot slot;
    private final String[] messages = new String[4];

    protected AbstractSignEditScreen(SignBlockEntity sign, SignTextSlot slot, Component title) {
        super(title);
        this.sign = sign;
        this.slot = slot;
        java.util.Arrays.fill(messages, "");
    }

    /**
     * Empty here, so the edited lines are never sent. Minecraft sends a sign update to the server
     * on close.
     */
    @Override
    public void removed() {
    }
}

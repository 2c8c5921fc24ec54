// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class DirectJoinServerScreen extends Screen {
    private Button selectButton;
    private final ServerData serverData;
    private EditBox ipEdit;
    private final BooleanConsumer callback;
    private final Screen lastScreen;

    public DirectJoinServerScreen(Screen lastScreen, BooleanConsumer callback, ServerData serverData) {
        super(Component.translatable("selectServer.direct"));
        this.lastScreen = lastScreen;
        this.serverData = serverData;
        this.callback = callback;
    }

    @Override
    protected void init() {
        ipEdit = new EditBox(font, width / 2 - 100, 116, 200, 20, Component.translatable("addServer.enterIp"));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip);
        ipEdit.setResponder(value -> updateSelectButtonStatus());
        addWidget(ipEdit);
        selectButton = addRenderableWidget(Button.builder(Component.translatable("selectServer.select"), button -> onSelect())
                .bounds(width / 2 - 100, height / 4 + 96 + 12, 200, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> callback.accept(false))
                .bounds(width / 2 - 100, height / 4 + 120 + 12, 200, 20).build());
        updateSelectButtonStatus();
    }

    private void onSelect() {
        serverData.ip = ipEdit.getValue();
        callback.accept(true);
    }

    private void updateSelectButtonStatus() {
        selectButton.active = ServerAddress.isValidAddress(ipEdit.getValue());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    /**
     * Only the background and the two buttons are drawn here, because the address box was added
     * with addWidget alone. Minecraft's screen also draws the title, the address label and the
     * box.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}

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

public class ManageServerScreen extends Screen {
    private Button addButton;
    private final BooleanConsumer callback;
    private final ServerData serverData;
    private EditBox ipEdit;
    private EditBox nameEdit;
    private final Screen lastScreen;

    public ManageServerScreen(Screen lastScreen, Component title, BooleanConsumer callback, ServerData serverData) {
        super(title);
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.serverData = serverData;
    }

    /**
     * Builds only the name and address boxes and the two buttons. Minecraft's screen also offers a
     * server resource-pack setting.
     */
    @Override
    protected void init() {
        nameEdit = new EditBox(font, width / 2 - 100, 66, 200, 20, Component.translatable("addServer.enterName"));
        nameEdit.setValue(serverData.name);
        nameEdit.setResponder(value -> updateAddButtonStatus());
        addWidget(nameEdit);
        ipEdit = new EditBox(font, width / 2 - 100, 106, 200, 20, Component.translatable("addServer.enterIp"));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip);
        ipEdit.setResponder(value -> updateAddButtonStatus());
        addWidget(ipEdit);
        addButton = addRenderableWidget(Button.builder(Component.translatable("addServer.add"), button -> onAdd())
                .bounds(width / 2 - 100, height / 4 + 96 + 18, 200, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> callback.accept(false))
                .bounds(width / 2 - 100, height / 4 + 120 + 18, 200, 20).build());
        updateAddButtonStatus();
    }

    private void onAdd() {
        serverData.name = nameEdit.getValue();
        serverData.ip = ipEdit.getValue();
        callback.accept(true);
    }

    private void updateAddButtonStatus() {
        addButton.active = ServerAddress.isValidAddress(ipEdit.getValue()) && !nameEdit.getValue().isEmpty();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    /**
     * Draws only what addRenderableWidget registered, which leaves out both edit boxes and the
     * labels. Minecraft draws these too.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}

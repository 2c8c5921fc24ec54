// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ServerReconfigScreen extends Screen {
    private final LinearLayout layout = LinearLayout.vertical();
    private final Connection connection;
    private Button disconnectButton;
    private int delayTicker;

    public ServerReconfigScreen(Component title, Connection connection) {
        super(title);
        this.connection = connection;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    protected void init() {
        layout.defaultCellSetting().alignHorizontallyCenter().padding(10);
        layout.addChild(new StringWidget(title, font));
        disconnectButton = layout.addChild(Button.builder(CommonComponents.GUI_BACK,
                button -> connection.disconnect(Component.translatable("disconnect.disconnected"))).build());
        disconnectButton.active = false;
        layout.arrangeElements();
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        FrameLayout.centerInRectangle(layout, getRectangle());
    }

    @Override
    public void tick() {
        super.tick();
        delayTicker++;
        if (delayTicker == 600) disconnectButton.active = true;
    }
}

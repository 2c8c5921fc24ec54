// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components.tabs;

import com.google.common.collect.ImmutableList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class TabNavigationBar extends AbstractContainerWidget {
    protected final TabManager tabManager;
    protected final ImmutableList<TabButton> tabButtons;
    protected final ImmutableList<Tab> tabs;

    protected TabNavigationBar(int x, int y, int width, int height, TabManager tabManager,
            ImmutableList<TabButton> tabButtons, ImmutableList<Tab> tabs) {
        super(x, y, width, height, Component.empty());
        this.tabManager = tabManager;
        this.tabButtons = tabButtons;
        this.tabs = tabs;
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return tabButtons;
    }

    public void selectTab(int index, boolean playClickSound) {
        if (index >= 0 && index < tabs.size()) tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    /**
     * Only the width is stored; the game's version also lays the tab buttons out across it.
     */
    public void arrangeElements(int width) {
        setWidth(width);
    }

    @Override
    protected int contentHeight() {
        return height;
    }

    @Override
    protected double scrollRate() {
        return 0.0;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (TabButton button : tabButtons) button.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Writes no narration here; the game's bar narrates the selected tab.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}

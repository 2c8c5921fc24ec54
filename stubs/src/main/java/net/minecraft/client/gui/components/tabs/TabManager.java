// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components.tabs;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.jspecify.annotations.Nullable;

public class TabManager {
    private final Consumer<AbstractWidget> addWidget;
    private final Consumer<AbstractWidget> removeWidget;
    private final Consumer<Tab> onSelected;
    private final Consumer<Tab> onDeselected;
    private @Nullable Tab currentTab;
    private ScreenRectangle tabArea = ScreenRectangle.empty();

    public TabManager(Consumer<AbstractWidget> addWidget, Consumer<AbstractWidget> removeWidget,
            Consumer<Tab> onSelected, Consumer<Tab> onDeselected) {
        this.addWidget = addWidget;
        this.removeWidget = removeWidget;
        this.onSelected = onSelected;
        this.onDeselected = onDeselected;
    }

    public void setTabArea(ScreenRectangle tabArea) {
        this.tabArea = tabArea;
        if (currentTab != null) currentTab.doLayout(tabArea);
    }

    public @Nullable Tab getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(Tab tab, boolean playClickSound) {
        setCurrentTab(tab, playClickSound, true);
    }

    /**
     * playClickSound is ignored here, while the game plays the button click sound when it is true.
     */
    public void setCurrentTab(Tab tab, boolean playClickSound, boolean notify) {
        if (tab == currentTab) return;
        if (currentTab != null) {
            currentTab.visitChildren(removeWidget);
            if (notify) onDeselected.accept(currentTab);
        }
        currentTab = tab;
        tab.visitChildren(addWidget);
        tab.doLayout(tabArea);
        if (notify) onSelected.accept(tab);
    }
}

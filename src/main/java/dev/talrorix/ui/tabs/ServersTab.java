package dev.talrorix.ui.tabs;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The servers panel as a {@link Tab}: it only lists the panel's widgets so the tab manager can show and hide them.
 */
public final class ServersTab implements Tab {

    public static final Component TITLE = Component.translatableWithFallback("talrorix.ui.tab.servers", "Servers");

    private final List<AbstractWidget> widgets;
    /**
     * Nothing is ever added to this layout. The servers panel places its widgets itself.
     */
    private final FrameLayout layout = new FrameLayout();

    /** @param widgets the widgets that make up the servers panel. */
    public ServersTab(List<AbstractWidget> widgets) {
        // The tab keeps a fixed copy, so later changes to the caller's list do not change its
        // children.
        this.widgets = List.copyOf(widgets);
    }

    @Override
    public Component getTabTitle() {
        return TITLE;
    }

    public Component getTabExtraNarration() {
        // The Servers tab adds nothing to the narration beyond its title.
        return CommonComponents.EMPTY;
    }

    @Override
    public void visitChildren(Consumer<AbstractWidget> childrenConsumer) {
        widgets.forEach(childrenConsumer);
    }

    @Override
    public void doLayout(ScreenRectangle screenRectangle) {
        // The servers panel positions its widgets itself.
    }

    public Layout getLayout() {
        return layout; // always empty
    }
}

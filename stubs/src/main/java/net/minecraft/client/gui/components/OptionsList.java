// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class OptionsList extends ContainerObjectSelectionList<OptionsList.Entry> {
    private final OptionsSubScreen screen;

    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(minecraft, width, screen.layout.getContentHeight(), screen.layout.getHeaderHeight(), 25);
        this.screen = screen;
    }

    public void addBig(AbstractWidget widget) {
        addEntry(new Entry(List.of(widget)));
    }

    public void addSmall(AbstractWidget left, @Nullable AbstractWidget right) {
        addEntry(new Entry(right == null ? List.of(left) : List.of(left, right)));
    }

    public void addHeader(Component header) {
        addEntry(new Entry(List.of(new StringWidget(header, minecraft.font))), 25);
    }

    @Override
    public int getRowWidth() {
        return 310;
    }

    @Override
    protected void repositionEntries() {
        super.repositionEntries();
        for (Entry entry : children()) {
            int x = entry.getX();
            for (AbstractWidget widget : entry.children) {
                widget.setPosition(x, entry.getY());
                x += widget.getWidth() + 10;
            }
        }
    }

    public static class Entry extends ContainerObjectSelectionList.Entry<Entry> {
        private final List<AbstractWidget> children;

        Entry(List<AbstractWidget> children) {
            this.children = new ArrayList<>(children);
        }

        @Override
        public List<AbstractWidget> children() {
            return children;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            for (AbstractWidget widget : children) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}

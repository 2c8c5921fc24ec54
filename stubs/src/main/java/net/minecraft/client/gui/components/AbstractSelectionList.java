// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerWidget {
    public static final Identifier MENU_LIST_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_list_background.png");
    public static final Identifier INWORLD_MENU_LIST_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/inworld_menu_list_background.png");
    protected final Minecraft minecraft;
    protected final int defaultEntryHeight;
    protected boolean centerListVertically = true;
    private final List<E> children = new ArrayList<>();
    private @Nullable E selected;

    protected AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int defaultEntryHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.defaultEntryHeight = defaultEntryHeight;
    }

    @Override
    public List<E> children() {
        return children;
    }

    public @Nullable E getSelected() {
        return selected;
    }

    public void setSelected(@Nullable E selected) {
        this.selected = selected;
    }

    @Override
    public @Nullable E getFocused() {
        @SuppressWarnings("unchecked")
        E focused = (E) super.getFocused();
        return focused;
    }

    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        super.setFocused(focused);
        int index = children.indexOf(focused);
        if (index >= 0) setSelected(children.get(index));
    }

    protected int addEntry(E entry) {
        return addEntry(entry, defaultEntryHeight);
    }

    protected int addEntry(E entry, int height) {
        entry.setHeight(height);
        children.add(entry);
        repositionEntries();
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    public void replaceEntries(Collection<E> entries) {
        children.clear();
        for (E entry : entries) {
            if (entry.getHeight() == 0) entry.setHeight(defaultEntryHeight);
            children.add(entry);
        }
        if (selected != null && !children.contains(selected)) selected = null;
        repositionEntries();
    }

    protected void swap(int first, int second) {
        E entry = children.get(first);
        children.set(first, children.get(second));
        children.set(second, entry);
        repositionEntries();
    }

    protected void repositionEntries() {
        int top = getY() + 4 - (int) scrollAmount();
        for (E entry : children) {
            entry.setX(getRowLeft());
            entry.setY(top);
            entry.setWidth(getRowWidth());
            top += entry.getHeight();
        }
    }

    @Override
    public void setScrollAmount(double amount) {
        super.setScrollAmount(amount);
        repositionEntries();
    }

    public void updateSize(int width, HeaderAndFooterLayout layout) {
        updateSizeAndPosition(width, layout.getContentHeight(), layout.getHeaderHeight());
    }

    public void updateSizeAndPosition(int width, int height, int y) {
        updateSizeAndPosition(width, height, 0, y);
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        setSize(width, height);
        setPosition(x, y);
        setScrollAmount(scrollAmount());
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    @Override
    protected int contentHeight() {
        int total = 4;
        for (E entry : children) total += entry.getHeight();
        return total;
    }

    @Override
    protected double scrollRate() {
        return defaultEntryHeight / 2.0;
    }

    @Override
    protected int scrollBarX() {
        return getRowRight() + 6;
    }

    protected void scrollToEntry(E entry) {
        int index = children.indexOf(entry);
        if (index < 0) return;
        int top = 4;
        for (int i = 0; i < index; i++) top += children.get(i).getHeight();
        if (top < scrollAmount()) setScrollAmount(top);
        else if (top + entry.getHeight() > scrollAmount() + height) setScrollAmount(top + entry.getHeight() - height);
    }

    protected @Nullable E nextEntry(ScreenDirection direction) {
        return nextEntry(direction, entry -> true);
    }

    protected @Nullable E nextEntry(ScreenDirection direction, Predicate<E> canSelect) {
        int step = switch (direction) {
            case UP -> -1;
            case DOWN -> 1;
            default -> 0;
        };
        if (step == 0 || children.isEmpty()) return null;
        int index = selected == null ? (step > 0 ? -1 : children.size()) : children.indexOf(selected);
        for (int i = index + step; i >= 0 && i < children.size(); i += step) {
            if (canSelect.test(children.get(i))) return children.get(i);
        }
        return null;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only clicks on entries count in this stub; Minecraft also lets a click on the scrollbar
        // start scrolling.
        if (!isMouseOver(event.x(), event.y())) return false;
        for (E entry : List.copyOf(children)) {
            if (entry.isMouseOver(event.x(), event.y())) {
                setFocused(entry);
                setDragging(true);
                entry.mouseClicked(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractListBackground(graphics);
        extractListItems(graphics, mouseX, mouseY, partialTick);
        extractListSeparators(graphics);
        extractScrollbar(graphics, mouseX, mouseY);
    }

    /**
     * Background, separators and the selection highlight are all left undrawn in this stub, unlike
     * Minecraft, which draws the list textures and the selection outline.
     */
    protected void extractListBackground(GuiGraphicsExtractor graphics) {
    }

    protected void extractListSeparators(GuiGraphicsExtractor graphics) {
    }

    protected void extractListItems(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (E entry : children) {
            if (entry == selected) extractSelection(graphics, entry, -1);
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), partialTick);
        }
    }

    protected void extractSelection(GuiGraphicsExtractor graphics, E entry, int outlineColor) {
    }

    /**
     * Narrates nothing here, whereas Minecraft narrates the hovered and selected entries.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener, LayoutElement {
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }

        @Override
        public void setX(int x) {
            this.x = x;
        }

        @Override
        public void setY(int y) {
            this.y = y;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getY() {
            return y;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }

        public int getContentHeight() {
            return height - 4;
        }

        public int getContentXMiddle() {
            return getContentX() + getContentWidth() / 2;
        }

        public int getContentRight() {
            return getContentX() + getContentWidth();
        }

        @Override
        public ScreenRectangle getRectangle() {
            return LayoutElement.super.getRectangle();
        }

        @Override
        public void visitWidgets(Consumer<AbstractWidget> consumer) {
        }
    }
}

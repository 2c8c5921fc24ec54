// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LinearLayout extends AbstractLayout {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private final List<LayoutSettings> settings = new ArrayList<>();
    private final LayoutSettings defaultSettings = LayoutSettings.defaults();
    private int spacing;

    private LinearLayout(boolean vertical) {
        super(0, 0, 0, 0);
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public LayoutSettings defaultCellSetting() {
        return defaultSettings;
    }

    public <T extends LayoutElement> T addChild(T child) {
        return addChild(child, defaultSettings.copy());
    }

    public <T extends LayoutElement> T addChild(T child, LayoutSettings cell) {
        children.add(child);
        settings.add(cell);
        return child;
    }

    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> cell) {
        LayoutSettings copy = defaultSettings.copy();
        cell.accept(copy);
        return addChild(child, copy);
    }

    public void removeChildren() {
        children.clear();
        settings.clear();
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        children.forEach(consumer);
    }

    @Override
    public void arrangeElements() {
        int across = 0;
        for (int i = 0; i < children.size(); i++) {
            LayoutElement child = children.get(i);
            if (child instanceof Layout layout) layout.arrangeElements();
            LayoutSettings cell = settings.get(i);
            int size = vertical ? child.getWidth() + cell.paddingLeft + cell.paddingRight
                    : child.getHeight() + cell.paddingTop + cell.paddingBottom;
            across = Math.max(across, size);
        }
        int pos = vertical ? getY() : getX();
        for (int i = 0; i < children.size(); i++) {
            LayoutElement child = children.get(i);
            LayoutSettings cell = settings.get(i);
            if (i > 0) pos += spacing;
            if (vertical) {
                int free = across - cell.paddingLeft - cell.paddingRight - child.getWidth();
                child.setPosition(getX() + cell.paddingLeft + (int) (free * cell.xAlignment), pos + cell.paddingTop);
                pos += cell.paddingTop + child.getHeight() + cell.paddingBottom;
            } else {
                int free = across - cell.paddingTop - cell.paddingBottom - child.getHeight();
                child.setPosition(pos + cell.paddingLeft, getY() + cell.paddingTop + (int) (free * cell.yAlignment));
                pos += cell.paddingLeft + child.getWidth() + cell.paddingRight;
            }
        }
        if (vertical) {
            width = across;
            height = pos - getY();
        } else {
            width = pos - getX();
            height = across;
        }
    }
}

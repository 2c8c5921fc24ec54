// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public class FrameLayout extends AbstractLayout {
    private final List<LayoutElement> children = new ArrayList<>();
    private int minWidth;
    private int minHeight;

    public FrameLayout() {
        this(0, 0);
    }

    public FrameLayout(int minWidth, int minHeight) {
        super(0, 0, minWidth, minHeight);
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    public FrameLayout setMinDimensions(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void visitChildren(Consumer<LayoutElement> consumer) {
        children.forEach(consumer);
    }

    @Override
    public void arrangeElements() {
        int w = minWidth;
        int h = minHeight;
        for (LayoutElement child : children) {
            if (child instanceof Layout layout) layout.arrangeElements();
            w = Math.max(w, child.getWidth());
            h = Math.max(h, child.getHeight());
        }
        width = w;
        height = h;
        for (LayoutElement child : children) {
            child.setPosition(getX() + (w - child.getWidth()) / 2, getY() + (h - child.getHeight()) / 2);
        }
    }

    public static void centerInRectangle(LayoutElement element, ScreenRectangle rectangle) {
        element.setPosition(rectangle.left() + (rectangle.width() - element.getWidth()) / 2,
                rectangle.top() + (rectangle.height() - element.getHeight()) / 2);
    }
}

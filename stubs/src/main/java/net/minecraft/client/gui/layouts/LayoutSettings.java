// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.layouts;

public final class LayoutSettings {
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    float xAlignment;
    float yAlignment;

    public static LayoutSettings defaults() {
        return new LayoutSettings();
    }

    public LayoutSettings copy() {
        LayoutSettings copy = new LayoutSettings();
        copy.paddingLeft = paddingLeft;
        copy.paddingTop = paddingTop;
        copy.paddingRight = paddingRight;
        copy.paddingBottom = paddingBottom;
        copy.xAlignment = xAlignment;
        copy.yAlignment = yAlignment;
        return copy;
    }

    public LayoutSettings padding(int padding) {
        return padding(padding, padding);
    }

    public LayoutSettings padding(int horizontal, int vertical) {
        paddingLeft = paddingRight = horizontal;
        paddingTop = paddingBottom = vertical;
        return this;
    }

    public LayoutSettings paddingLeft(int padding) {
        paddingLeft = padding;
        return this;
    }

    public LayoutSettings paddingTop(int padding) {
        paddingTop = padding;
        return this;
    }

    public LayoutSettings paddingBottom(int padding) {
        paddingBottom = padding;
        return this;
    }

    public LayoutSettings alignHorizontallyCenter() {
        xAlignment = 0.5F;
        return this;
    }

    public LayoutSettings alignVerticallyMiddle() {
        yAlignment = 0.5F;
        return this;
    }
}

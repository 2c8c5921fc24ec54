// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractScrollArea extends AbstractWidget {
    private double scrollAmount;

    protected AbstractScrollArea(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    protected abstract int contentHeight();

    protected abstract double scrollRate();

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.clamp(amount, 0.0, maxScrollAmount());
    }

    public int maxScrollAmount() {
        return Math.max(0, contentHeight() - height);
    }

    protected boolean scrollable() {
        return maxScrollAmount() > 0;
    }

    protected int scrollBarX() {
        return getRight() - 6;
    }

    protected int scrollerHeight() {
        int content = Math.max(1, contentHeight());
        return Math.clamp((long) height * height / content, 32, Math.max(32, height - 8));
    }

    protected int scrollBarY() {
        int max = maxScrollAmount();
        return max == 0 ? getY() : (int) scrollAmount * (height - scrollerHeight()) / max + getY();
    }

    /**
     * Empty here, so no scrollbar is drawn, unlike Minecraft.
     */
    protected void extractScrollbar(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) return false;
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }
}

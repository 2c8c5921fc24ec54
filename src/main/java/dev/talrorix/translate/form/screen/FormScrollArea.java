/*
 * Scrolls a form's laid-out widgets inside a fixed rectangle. The constructor collects the
 * layout's widgets once as children, so clicks and focus go to them, and places the layout at the
 * pane's top-left. Each scroll change moves the whole layout up by the scroll amount. Rendering
 * clips the widgets to the pane and draws a scrollbar thumb on the right edge when the content
 * overflows.
 */
package dev.talrorix.translate.form.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A pane that shows an arranged layout and scrolls it vertically when it is taller than the pane;
 * the layout's widgets are its children, so input and focus reach them through it.
 */
public final class FormScrollArea extends AbstractContainerWidget {
    private static final int SCROLLBAR_WIDTH = 4;

    private final Layout content;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    public FormScrollArea(int x, int y, int width, int height, Layout content) {
        super(x, y, width, height, Component.empty());
        this.content = content;
        // Widgets are gathered only here, so anything added to the layout later is neither drawn
        // nor given input.
        content.visitWidgets(this.widgets::add);
        content.setPosition(x, y);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return this.widgets;
    }

    @Override
    protected int contentHeight() {
        return this.content.getHeight();
    }

    @Override
    protected double scrollRate() {
        // Each mouse-wheel step moves the content 10 pixels.
        return 10.0;
    }

    @Override
    public void setScrollAmount(double amount) {
        super.setScrollAmount(amount);
        // The layout moves up by the scrolled amount, so its widgets are hit where they are drawn.
        this.content.setPosition(getX(), getY() - (int) scrollAmount());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // Widgets scrolled partly or fully outside the pane are cut off at its edges.
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        for (AbstractWidget widget : this.widgets) {
            widget.extractRenderState(graphics, mouseX, mouseY, a);
        }
        graphics.disableScissor();
        if (maxScrollAmount() > 0) {
            // The thumb's length is the visible share of the content.
            int thumb = Math.max(8, getHeight() * getHeight() / contentHeight());
            // The thumb travels over the pane height minus its own length. At scroll 150 of a 300
            // maximum with a 25-pixel thumb, top is y + 75*150/300 = y + 37.
            int top = getY() + (int) ((getHeight() - thumb) * scrollAmount() / maxScrollAmount());
            graphics.fill(getRight() - SCROLLBAR_WIDTH, top, getRight(), top + thumb, 0xFF8B8B8B);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // The children narrate themselves when focused.
    }
}

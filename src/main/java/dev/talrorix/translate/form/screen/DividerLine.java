package dev.talrorix.translate.form.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A thin horizontal rule: a 1px line across the full width, centred in a
 * 9px row.
 */
public final class DividerLine extends AbstractWidget {

    public DividerLine(int width) {
        super(0, 0, width, 9, Component.empty());
        // Inactive, so it takes no clicks or focus.
        this.active = false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        // In a 9px row, an offset of 4 leaves 4px above and 4px below the line.
        int y = getY() + 4;
        graphics.fill(getX(), y, getX() + getWidth(), y + 1, BedrockStyle.DIVIDER);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Decorative
    }
}

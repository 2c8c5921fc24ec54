/*
 * Wraps the message to the widget's width and draws as many lines as the height holds, at least
 * one, each centred on the widget's middle and the block centred vertically. Extra lines are
 * dropped, and narration reads the whole message as a title.
 */
package dev.talrorix.ui.widget;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A multi-line message centred horizontally and vertically in its rectangle. */
public final class CenteredLabel extends AbstractWidget {

    private final int color;

    public CenteredLabel(int width, int height, Component message, int color) {
        super(0, 0, width, height, message);
        this.color = color;
        active = false;
    }

    @Override
    protected void extractWidgetRenderState(
        GuiGraphicsExtractor graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(getMessage(), getWidth());
        // Caps the line count at what the height holds, but never below one. With a height of 30
        // and a line height of 9, at most 3 of 5 wrapped lines are drawn. A height of 5 still
        // draws 1.
        int shown = Math.min(lines.size(), Math.max(1, getHeight() / font.lineHeight));
        // Splits the leftover height evenly. For 3 lines of 9 in a height of 30, the block starts
        // 1 pixel below the top.
        int top = getY() + (getHeight() - shown * font.lineHeight) / 2;
        for (int i = 0; i < shown; i++) {
            graphics.centeredText(
                font,
                lines.get(i),
                getX() + getWidth() / 2,
                top + i * font.lineHeight,
                color
            );
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}

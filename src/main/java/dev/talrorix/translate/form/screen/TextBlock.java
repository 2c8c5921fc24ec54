package dev.talrorix.translate.form.screen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * A static, inactive paragraph wrapped to the row's width and sized to its
 * wrapped lines. It may be drawn scaled, and may carry a tooltip shown from an
 * info bulb at its right edge.
 */
public final class TextBlock extends AbstractWidget {

    private final Font font;

    private final List<FormattedCharSequence> lines;

    private final float scale;

    /** The horizontal inset from the row's left edge, in logical pixels. */
    private final int indent;

    /** Padding above the first line. */
    private final int padTop;

    private final @Nullable Component tooltip;

    /** The text's own dimming, composed over the widget's alpha; {@code 1} for static rows. */
    private final float textAlpha;

    /**
     * -1 is opaque white in ARGB. npc() replaces it with opaque black.
     */
    private int color = -1;

    private TextBlock(final Font font, final Component text, final int width, final float scale, final int indent, final int padTop, final int padBottom, final @Nullable Component tooltip, final float textAlpha) {
        super(0, 0, width, 0, text);
        this.font = font;
        // Wrap narrow enough that the scaled lines fit the row
        final int wrapWidth = Math.max(8, Math.round((width - indent - (tooltip != null ? BedrockStyle.BULB_RESERVE : 0)) / scale));
        this.lines = font.split(text, wrapWidth);
        this.scale = scale;
        this.indent = indent;
        this.padTop = padTop;
        this.tooltip = tooltip;
        this.textAlpha = textAlpha;
        // The height counts scaled lines plus both paddings. A two-line header with a line height
        // of 9 gets 8 + round(2 × 9 × 2) + 1 = 45.
        this.height = Math.max(padTop + Math.round(this.lines.size() * font.lineHeight * scale) + padBottom,
                // The bulb sets a minimum row height
                tooltip != null ? BedrockStyle.BULB_HEIGHT : 0);
        // Inactive, so the block never takes clicks.
        this.active = false;
    }

    /**
     * Body text.
     */
    public static TextBlock body(final Font font, final Component text, final int width) {
        return new TextBlock(font, text, width, 1.0F, 2, 2, 2, null, 1.0F);
    }

    /**
     * A label.
     */
    public static TextBlock label(final Font font, final Component text, final int width) {
        return new TextBlock(font, text, width, 1.0F, 0, 4, 5, null, 1.0F);
    }

    /**
     * A heading, drawn at double scale.
     */
    public static TextBlock header(final Font font, final Component text, final int width) {
        return new TextBlock(font, text, width, 2.0F, 0, 4, 1, null, 1.0F);
    }

    /**
     * A heading with more space above it, drawn at double scale.
     */
    public static TextBlock spacedHeader(final Font font, final Component text, final int width) {
        return new TextBlock(font, text, width, 2.0F, 0, 8, 1, null, 1.0F);
    }

    /**
     * A label with more space above it.
     */
    public static TextBlock spacedLabel(final Font font, final Component text, final int width) {
        return new TextBlock(font, text, width, 1.0F, 0, 6, 5, null, 1.0F);
    }

    /**
     * NPC dialogue text, drawn in black without padding.
     */
    public static TextBlock npc(final Font font, final Component text, final int width) {
        final TextBlock caption = new TextBlock(font, text, width, 1.0F, 0, 0, 0, null, 1.0F);
        caption.color = BedrockStyle.NPC_TEXT;
        return caption;
    }

    /**
     * A caption beside a control, dimmed when the control is disabled, with an
     * optional tooltip bulb.
     */
    public static TextBlock caption(final Font font, final Component text,
                                    final @Nullable Component tooltip, final int width, final boolean enabled) {
        return new TextBlock(font, text, width, 1.0F, 0, 0, 0, tooltip, enabled ? 1.0F : BedrockStyle.LOCKED_ALPHA);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // The text's own dimming multiplies the widget's alpha. A disabled caption at full widget
        // alpha draws at 0.5.
        final int colour = ARGB.multiplyAlpha(this.color, this.textAlpha * this.alpha);
        final int x = getX() + this.indent;
        int y = getY() + this.padTop;
        if (this.scale == 1.0F) {
            for (final FormattedCharSequence line : this.lines) {
                graphics.text(this.font, line, x, y, colour, false);
                y += this.font.lineHeight;
            }
        } else {
            // Translating first and then scaling makes each line step of lineHeight land
            // lineHeight × scale apart on screen, matching the height worked out in the
            // constructor.
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(this.scale, this.scale);
            int ly = 0;
            for (final FormattedCharSequence line : this.lines) {
                graphics.text(this.font, line, 0, ly, colour, false);
                ly += this.font.lineHeight;
            }
            // Popping restores the pose, so widgets drawn after this one are not scaled.
            graphics.pose().popMatrix();
        }
        if (this.tooltip != null) {
            bulb(graphics, getX() + getWidth(), getY(), mouseX, mouseY, this.tooltip);
        }
    }

    /**
     * Draws the info bulb near the right edge and shows the tooltip while it is
     * hovered; the hover area is slightly wider than the glyph. Shared with the
     * other controls.
     */
    static void bulb(final GuiGraphicsExtractor graphics, final int right, final int top,
                     final int mouseX, final int mouseY, final Component tooltip) {
        // The bulb sits 21 pixels in from the right edge. Its hover box runs 2 pixels past each
        // side of the 7-pixel glyph and is 11 pixels high, the same as the minimum row height.
        // With right = 200, the glyph is at 179 and the hover spans 177 to 187.
        final int bx = right - BedrockStyle.BULB_RIGHT - BedrockStyle.BULB_WIDTH;
        final boolean hot = mouseX >= bx - 2 && mouseX < bx + BedrockStyle.BULB_WIDTH + 2
                && mouseY >= top && mouseY < top + BedrockStyle.BULB_HEIGHT;
        BedrockStyle.infobulb(graphics, bx, top, hot);
        if (hot) {
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // With a tooltip, the title is narrated as "message. tooltip".
        output.add(NarratedElementType.TITLE,
                this.tooltip == null ? getMessage() :
                        Component.empty().append(getMessage()).append(". ").append(this.tooltip));
    }
}

package dev.talrorix.translate.form.screen;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Bedrock's settings toggle: a switch with its wrapped caption to the right and
 * an optional tooltip bulb at the row's right edge. One press is one flip, and
 * each flip reports the new state to {@code onChange}. A disabled switch is
 * drawn dimmed and ignores presses.
 */
public final class ToggleSwitch extends AbstractButton {

    /** The caption's left edge, past the switch. */
    private static final int CAPTION_X = 34;

    /** The caption's top inset inside the row. */
    private static final int CAPTION_Y = 3;

    private final Font font;

    private final List<FormattedCharSequence> caption;

    private final @Nullable Component tooltip;

    private final boolean enabled;

    private final BooleanConsumer onChange;

    private boolean value;

    /**
     * @param message the caption, which is also the widget's narrator title
     * @param tooltip the explanatory line narrated as a hint and shown from the
     *                bulb, or {@code null} for no bulb
     * @param width   the full row width; the caption wraps to the span right of
     *                the switch, less the bulb
     * @param enabled whether the switch flips at all — {@code false} renders the
     *                caption dimmed and ignores presses
     * @param onChange receives the new state on every flip
     */
    public ToggleSwitch(final Font font, final Component message, final @Nullable Component tooltip,
                        final int width, final boolean value, final boolean enabled, final BooleanConsumer onChange) {
        super(0, 0, width, 0, message);
        this.font = font;
        // The caption gets the row width less the 34-pixel switch and the 28-pixel bulb reserve,
        // with a floor of 8. A 200-wide row with a tooltip wraps at 138.
        final int captionWidth = Math.max(8, width - CAPTION_X - (tooltip != null ? BedrockStyle.BULB_RESERVE : 0));
        this.caption = font.split(message, captionWidth);
        // The row is never shorter than 16, the switch's height. Three caption lines at a line
        // height of 9 give 3 + 27 = 30.
        this.height = Math.max(BedrockStyle.SWITCH_HEIGHT, CAPTION_Y + this.caption.size() * font.lineHeight);
        this.tooltip = tooltip;
        this.enabled = enabled;
        this.value = value;
        this.onChange = onChange;
        // Keeping active equal to enabled stops the base button from reacting to a disabled
        // switch.
        this.active = enabled;
    }

    /**
     * An enabled switch.
     */
    public ToggleSwitch(final Font font, final Component message, final @Nullable Component tooltip,
                        final int width, final boolean value, final BooleanConsumer onChange) {
        this(font, message, tooltip, width, value, true, onChange);
    }

    /**
     * @return the current state
     */
    public boolean value() {
        return this.value;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        // The press is also guarded here, so a direct call cannot flip a disabled switch.
        if (!this.enabled) {
            return;
        }
        // The state is flipped before reporting, so onChange always receives the new value.
        this.value = !this.value;
        this.onChange.accept(this.value);
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        BedrockStyle.toggleSwitch(graphics, getX(), getY(), this.value, isHoveredOrFocused(), this.enabled);
        final int colour = ARGB.multiplyAlpha(-1, this.enabled ? this.alpha : this.alpha * BedrockStyle.LOCKED_ALPHA);
        int y = getY() + CAPTION_Y;
        for (final FormattedCharSequence line : this.caption) {
            graphics.text(this.font, line, getX() + CAPTION_X, y, colour, false);
            y += this.font.lineHeight;
        }
        if (this.tooltip != null) {
            TextBlock.bulb(graphics, getX() + getWidth(), getY(), mouseX, mouseY, this.tooltip);
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // The caption is narrated together with its localised on/off state
        output.add(NarratedElementType.TITLE,
                CommonComponents.optionNameValue(getMessage(), CommonComponents.optionStatus(this.value)));
        if (this.tooltip != null) {
            output.add(NarratedElementType.HINT, this.tooltip);
        }
        // The press hint is narrated only when the switch can actually be pressed.
        if (this.enabled) {
            defaultButtonNarrationText(output);
        }
    }
}

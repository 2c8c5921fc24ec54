package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.Form;
import dev.talrorix.translate.form.FormResponses;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Bedrock's slider: a wrapped caption that folds the current value in —
 * {@code Label: value} — above a track with a handle. Every write snaps to the
 * nearest step, so the reported value is always a step's value.
 *
 * <p>A numeric slider reports its {@link BigDecimal} value; a stepped slider
 * reports the chosen step's 0-based position. While the value can be changed,
 * {@code Left}/{@code Right} move it by one step.
 */
public final class ValueSlider extends AbstractSliderButton {

    /**
     * The track bar's height.
     */
    private static final int BAR_HEIGHT = 10;

    /**
     * The track's inset from each side of the widget.
     */
    private static final int BAR_INSET = 5;

    private final Font font;

    private final Component label;

    private final Form.@Nullable Slider numeric;

    private final List<Component> steps;

    private final Consumer<Object> onChange;

    private final @Nullable Component tooltip;

    private final boolean enabled;

    /**
     * The highest step position; {@code 0} when there is only one position.
     */
    private final long last;

    private List<FormattedCharSequence> caption = List.of();

    private int captionLines;

    /**
     * The top of the control, below the caption.
     */
    private int controlTop;

    private BigDecimal number = BigDecimal.ZERO;

    /**
     * The current step's position among the {@code last + 1} positions.
     */
    private long index;

    private ValueSlider(final Font font, final Component label, final int width, final Form.@Nullable Slider numeric,
                        final List<Component> steps, final long last, final long index,
                        final @Nullable Component tooltip, final boolean enabled, final Consumer<Object> onChange) {
        // The starting fraction is index / last. With index 2 of last 4 it is 0.5. A single
        // position (last 0) starts at 0 instead of dividing by zero.
        super(0, 0, width, BedrockStyle.SLIDER_HEIGHT, Component.empty(),
                last <= 0 ? 0.0D : (double) index / last);
        this.font = font;
        this.label = label;
        this.numeric = numeric;
        this.steps = steps;
        this.onChange = onChange;
        this.tooltip = tooltip;
        this.enabled = enabled;
        this.last = last;
        this.index = index;
        this.active = enabled;
    }

    /**
     * A slider over the form's numeric range, starting at {@code start}.
     */
    public static ValueSlider numeric(final Font font, final Form.Slider slider, final BigDecimal start,
                                      final int width, final Consumer<Object> onChange) {
        // The number and the message are set after construction, because updateMessage reads the
        // number to build the caption.
        final ValueSlider widget = new ValueSlider(font, slider.text(), width, slider, List.of(),
                slider.lastIndex(), slider.nearestIndex(start), slider.tooltip(), slider.enabled(), onChange);
        widget.number = start;
        widget.updateMessage();
        return widget;
    }

    /**
     * A slider over a list of step labels, starting at {@code startIndex}. The
     * first step is the bottom and the last the top, and {@code onChange}
     * receives the chosen step's position.
     */
    public static ValueSlider steps(final Font font, final Form.StepSlider slider, final int startIndex,
                                    final int width, final Consumer<Object> onChange) {
        // A list of n labels gives positions 0 to n - 1. An empty list falls back to a single
        // position 0.
        final int count = slider.steps().size();
        final ValueSlider widget = new ValueSlider(font, slider.text(), width, null, slider.steps(),
                Math.max(0, count - 1), startIndex, slider.tooltip(), slider.enabled(), onChange);
        widget.updateMessage();
        return widget;
    }

    /**
     * @return the slider's answer: the decimal number, or the 0-based position
     */
    public Object answer() {
        // A stepped slider's position is reported as an int.
        return this.numeric != null ? this.number : (int) this.index;
    }

    private Component valueText() {
        if (this.numeric != null) {
            return Component.literal(FormResponses.number(this.number));
        }
        // The index is clamped into the list before lookup. An empty list shows no value text.
        return this.steps.isEmpty() ? Component.empty()
                : this.steps.get((int) Math.max(0, Math.min(this.steps.size() - 1, this.index)));
    }

    @Override
    protected void updateMessage() {
        // With an empty label, only the value is shown, without the colon.
        final Component shown = this.label.getString().isEmpty() ? valueText() :
                Component.empty().append(this.label).append(": ").append(valueText());
        this.setMessage(shown);
        // The line count is fixed on the first call, so later values never change
        // the widget's height; the caption is fitted to that many lines.
        final int width = Math.max(8, getWidth() - (this.tooltip != null ? BedrockStyle.BULB_RESERVE : 0));
        if (this.captionLines == 0) {
            this.captionLines = Math.max(1, this.font.split(shown, width).size());
            this.controlTop = this.captionLines * this.font.lineHeight + 2;
            // The height is the caption lines plus a 2-pixel gap plus the 16-pixel control. Two
            // lines at a line height of 9 give 20 + 16 = 36.
            this.height = this.controlTop + BedrockStyle.SLIDER_HEIGHT;
        }
        this.caption = TextFit.wrap(this.font, shown, width, this.captionLines);
    }

    @Override
    protected void applyValue() {
        // Snap the position to the nearest step
        final long snapped = this.last <= 0 ? 0 : Math.round(this.value * this.last);
        this.value = this.last <= 0 ? 0.0D : (double) snapped / this.last;
        if (this.numeric != null) {
            final BigDecimal next = this.numeric.valueAt(snapped);
            this.index = snapped;
            // compareTo ignores scale, so 2.0 and 2.00 count as the same and do not fire onChange.
            // The index is updated either way.
            if (next.compareTo(this.number) != 0) {
                this.number = next;
                this.onChange.accept(next);
            }
        } else if (!this.steps.isEmpty() && snapped != this.index) {
            this.index = snapped;
            this.onChange.accept((int) snapped);
        }
    }

    /**
     * The trough's left end: the inset from the row's left.
     */
    private int barX() {
        return getX() + BAR_INSET;
    }

    /**
     * The trough's length: the width less the inset at each end.
     */
    private int barWidth() {
        // The trough is never shorter than 10 pixels, even on a very narrow widget.
        return Math.max(10, getWidth() - 2 * BAR_INSET);
    }

    /**
     * The fractional position of a mouse abscissa along the trough.
     */
    private double valueAtMouse(final double mouseX) {
        // The result can fall below 0 or above 1 when the mouse is past the trough's ends.
        return (mouseX - barX()) / Math.max(1, barWidth());
    }

    @Override
    public boolean isMouseOver(final double mouseX, final double mouseY) {
        // Only the control is a target, not the caption above it
        return super.isMouseOver(mouseX, mouseY) && mouseY >= getY() + this.controlTop;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // A disabled slider ignores clicks. Dragging below is guarded the same way.
        if (this.enabled) {
            setValue(valueAtMouse(event.x()));
        }
    }

    @Override
    protected void onDrag(final MouseButtonEvent event, final double dragX, final double dragY) {
        if (this.enabled) {
            setValue(valueAtMouse(event.x()));
        }
    }

    @Override
    public void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        final int colour = ARGB.multiplyAlpha(-1, this.enabled ? this.alpha : this.alpha * BedrockStyle.LOCKED_ALPHA);
        int textY = getY();
        for (final FormattedCharSequence line : this.caption) {
            graphics.text(this.font, line, getX(), textY, colour, false);
            textY += this.font.lineHeight;
        }
        if (this.tooltip != null) {
            TextBlock.bulb(graphics, getX() + getWidth(), getY(), mouseX, mouseY, this.tooltip);
        }
        final int top = getY() + this.controlTop;
        // Highlighted when focused, or when the mouse is over the control part inside the current
        // scissor area, but never when disabled.
        final boolean focused = this.enabled && (isFocused() || mouseX >= getX() && mouseX < getRight()
                && mouseY >= top && mouseY < getBottom() && graphics.containsPointInScissor(mouseX, mouseY));
        // The handle centre maps over the trough, which is inset from the widget's ends
        final int barX = barX();
        final int barWidth = barWidth();
        // On a 200-wide widget the trough is 190 wide, so a value of 0.5 puts the centre 95 pixels
        // past the trough's start. The 10-pixel handle is drawn from centre - 5.
        final int centre = barX + (int) Math.round(this.value * barWidth);
        BedrockStyle.sliderBar(graphics, barX, top + 3, barWidth, BAR_HEIGHT,
                centre, focused, this.enabled, this.numeric == null ? this.steps.size() : 0);
        BedrockStyle.sliderHandle(graphics, centre - 5, top, focused, this.enabled);
        handleCursor(graphics);
    }

    /**
     * Left and right arrows step the value by one, clamped at the ends, while the
     * value can be changed.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (this.enabled && this.canChangeValue && (event.isLeft() || event.isRight())) {
            // With a single position, the arrow key is still consumed but changes nothing.
            if (this.last > 0) {
                // Moves one position and clamps to 0 to last. Returning true keeps the arrow from
                // reaching the parent's focus navigation.
                final long next = Math.max(0, Math.min(this.last, this.index + (event.isLeft() ? -1 : 1)));
                setValue((double) next / this.last);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void updateWidgetNarration(final NarrationElementOutput output) {
        super.updateWidgetNarration(output);
        if (this.tooltip != null) {
            output.add(NarratedElementType.HINT, this.tooltip);
        }
    }
}

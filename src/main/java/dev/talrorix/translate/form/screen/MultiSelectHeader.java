package dev.talrorix.translate.form.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * A multi_select row's header - the current selection at a glance, with the raised face of a button,
 * a lit face on hover or focus, and a chevron for the list it drops.
 * <p>
 * {@code open} sinks the face - the list is hanging from it.
 */
public final class MultiSelectHeader extends AbstractButton {
    private final Font font;
    /** The option's name, for the screen reader; the button's own message carries the selection. */
    private final Component caption;
    private final boolean open;
    private final Runnable onPress;

    public MultiSelectHeader(final Font font, final Component caption, final List<Component> options,
            final List<Integer> ticked, final boolean open, final int width, final Runnable onPress) {
        // The summary is computed once here, so a changed selection needs a new header.
        super(0, 0, width, BedrockStyle.CONTROL_HEIGHT, summary(options, ticked));
        this.font = font;
        this.caption = caption;
        this.open = open;
        this.onPress = onPress;
    }

    /** The ticked options joined with commas, or a translatable "(none selected)" when there are none. */
    static Component summary(final List<Component> options, final List<Integer> ticked) {
        if (ticked.isEmpty()) {
            return Component.translatableWithFallback("talrorix.formhud.form.noneSelected", "(none selected)");
        }
        final MutableComponent summary = Component.empty();
        boolean first = true;
        // Indices are listed in the order given, and a repeated index repeats its option. With
        // options A, B, C, the list [2, 0, 9] gives "C, A". If every index is out of range, the
        // summary is empty rather than the none-selected text.
        for (final int index : ticked) {
            if (index < 0 || index >= options.size()) {
                continue; // indices out of range are skipped
            }
            if (!first) {
                summary.append(", ");
            }
            summary.append(options.get(index));
            first = false;
        }
        return summary;
    }

    public boolean isOpen() {
        return this.open;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        this.onPress.run();
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        // While the list is open the face is sunk: PRESSED under the pointer, CHECKED otherwise.
        final BedrockStyle.ButtonState state = isHoveredOrFocused()
            ? (this.open ? BedrockStyle.ButtonState.PRESSED : BedrockStyle.ButtonState.HOVER)
            : (this.open ? BedrockStyle.ButtonState.CHECKED : BedrockStyle.ButtonState.NORMAL);
        BedrockStyle.button(graphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), state);

        final boolean lit = state == BedrockStyle.ButtonState.HOVER || state == BedrockStyle.ButtonState.PRESSED;
        // 16 px in from the right edge and centred for an 8 px glyph.
        BedrockStyle.chevron(graphics, this.getX() + this.getWidth() - 16,
            this.getY() + (this.getHeight() - 8) / 2, lit ? -1 : -11776948);

        // 32 px come off the width: the 8 px left pad plus room for the chevron on the right.
        final FormattedCharSequence text = TextFit.fit(this.font, getMessage(), this.getWidth() - 32);
        graphics.text(this.font, text, this.getX() + 8, this.getY() + (this.getHeight() - 8) / 2,
            BedrockStyle.buttonText(state), false);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Read as caption then selection, because the message alone carries only the selection.
        output.add(NarratedElementType.TITLE,
            CommonComponents.optionNameValue(this.caption, getMessage()));
        defaultButtonNarrationText(output);
    }
}

package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.FormResponses;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * An {@link EditBox} that draws its own field face through {@link BedrockStyle#editBox} instead of
 * the inherited border. The input logic - caret, scroll, selection - is the stock widget's.
 * <p>
 * A box built with {@code enabled} false is read-only; its face then draws dimmed and with no focus
 * or hover highlight.
 */
public final class FormTextBox extends EditBox {
    /** False when the box is read-only. */
    private final boolean enabled;

    public FormTextBox(final Font font, final int width, final Component plainMessage,
            final Component messageWithPrefix, final String initialValue, final boolean enabled) {
        super(font, width, BedrockStyle.CONTROL_HEIGHT, plainMessage);
        this.enabled = enabled;
        // Set before the value so the initial text is held to the same 100-character limit as
        // typed text.
        setMaxLength(FormResponses.MAX_INPUT);
        setValue(initialValue);
        // The panel's fonts are unshadowed; so is the field.
        setTextShadow(false);
        // White text; read-only text at half alpha.
        setTextColor(-1);
        setTextColorUneditable(ARGB.multiplyAlpha(-1, BedrockStyle.LOCKED_ALPHA));
        // The placeholder shows as a light grey hint.
        if (!messageWithPrefix.getString().isEmpty()) {
            setHint(Component.empty().append(messageWithPrefix).withColor(0xD9D9D9));
        }
        if (!enabled) {
            setEditable(false);
            // Inactive as well as uneditable, so the box also ignores clicks and hover.
            this.active = false;
        }
    }

    /** The face is drawn whole in {@link #extractWidgetRenderState}. */
    @Override
    public boolean isBordered() {
        return false;
    }

    /** Width the editable text area is given: the whole face less 4 px on each side. */
    @Override
    public int getInnerWidth() {
        // A 200 px box gives 192 px of text room.
        return getWidth() - 8;
    }

    @Override
    public void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        if (!isVisible()) {
            return;
        }
        BedrockStyle.editBox(graphics, getX(), getY(), getWidth(), getHeight(),
            this.enabled && (isHovered() || isFocused()), this.enabled ? this.alpha : this.alpha * BedrockStyle.LOCKED_ALPHA);
        // EditBox draws the text, caret and selection on top of the face.
        super.extractWidgetRenderState(graphics, mouseX, mouseY, a);
    }
}

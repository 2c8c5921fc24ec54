/*
 * A form dropdown field that shows the selected option's text and, when pressed, asks the owning
 * FormScreen to open a DropdownPopup over the options with the current index. The selection
 * changes through select, which is package-visible and also used by the Up and Down keys; onChange
 * hears only real changes. Rendering picks a BedrockStyle state from whether the button is active,
 * hovered or focused, and whether the screen's popup belongs to this button.
 */
package dev.talrorix.translate.form.screen;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Bedrock-style dropdown button: the selected option on the left and a
 * down chevron on the right. The options open as a {@link DropdownPopup}
 * owned by the screen.
 */
public final class DropdownButton extends AbstractButton {

    private final FormScreen screen;
    private final Font font;
    private final Component caption;
    private final List<Component> options;
    private final IntConsumer onChange;

    private int selected;

    public DropdownButton(
            FormScreen screen, Font font, Component caption, List<Component> options,
            int selected, int width, IntConsumer onChange) {
        // With no options the message is empty and the button is inactive; otherwise selected must
        // be a valid index or options.get throws.
        super(0, 0, width, BedrockStyle.CONTROL_HEIGHT, options.isEmpty() ? Component.empty() : options.get(selected));
        this.screen = screen;
        this.font = font;
        this.caption = caption;
        this.options = options;
        this.selected = selected;
        this.onChange = onChange;
        this.active = !options.isEmpty();
    }

    public int selected() {
        return selected;
    }

    /** Selects an option, ignoring out-of-range indices; notifies only on change. */
    void select(int index) {
        // Out-of-range indices leave both selection and message untouched.
        if (index < 0 || index >= options.size()) {
            return;
        }
        // Compared before assigning; the message is still reset when nothing changed, but onChange
        // is skipped.
        boolean changed = index != selected;
        selected = index;
        setMessage(options.get(index));
        if (changed) {
            onChange.accept(index);
        }
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (active) {
            screen.openPopup(new DropdownPopup(this, font, options, selected));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Up and Down step through the options without opening the popup.
        if (active && (event.isUp() || event.isDown())) {
            // Clamped to the option range: with three options, Down at index 2 stays at 2 and Up
            // at 0 stays at 0, so select reports no change.
            int next = Math.max(0, Math.min(options.size() - 1, selected + (event.isUp() ? -1 : 1)));
            select(next);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        boolean open = screen.popupOpenFor(this);
        // An open popup turns hover into PRESSED and the idle look into CHECKED, so the button
        // reads as held down while its list is showing.
        BedrockStyle.ButtonState state = !active
                ? BedrockStyle.ButtonState.DISABLED
                : isHoveredOrFocused()
                ? (open ? BedrockStyle.ButtonState.PRESSED : BedrockStyle.ButtonState.HOVER)
                : (open ? BedrockStyle.ButtonState.CHECKED : BedrockStyle.ButtonState.NORMAL);
        BedrockStyle.button(graphics, getX(), getY(), getWidth(), getHeight(), state);
        int color = BedrockStyle.buttonText(state);

        // The chevron sits 16px in from the right edge; the text starts 8px in and is fitted to
        // width minus 32 so it stops before the chevron.
        int chevronX = getX() + getWidth() - 16;
        int chevronY = getY() + (getHeight() - 8) / 2;
        // White on hover or press, gray otherwise.
        int chevronColor = state == BedrockStyle.ButtonState.HOVER || state == BedrockStyle.ButtonState.PRESSED
                ? 0xFFFFFFFF
                : 0xFF4C4C4C;
        BedrockStyle.chevron(graphics, chevronX, chevronY, chevronColor);

        graphics.text(font, TextFit.fit(font, getMessage(), getWidth() - 32),
                getX() + 8, getY() + (getHeight() - 8) / 2, color, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narrates the caption together with the chosen option before the usual button hint.
        output.add(NarratedElementType.TITLE, CommonComponents.optionNameValue(caption, getMessage()));
        defaultButtonNarrationText(output);
    }
}

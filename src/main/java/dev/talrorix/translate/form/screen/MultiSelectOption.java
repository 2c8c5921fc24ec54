package dev.talrorix.translate.form.screen;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * One entry in a multi_select's open list: a checkbox and the option's text, clicking anywhere on
 * the row toggling it. Each toggle is reported through {@code onChange}.
 */
public final class MultiSelectOption extends AbstractButton {
    /** How much narrower a row is than the width it is given. */
    private static final int INSET = 3;

    private final Font font;
    private final BooleanConsumer onChange;

    private boolean ticked;

    public MultiSelectOption(final Font font, final Component text, final boolean ticked, final int width,
            final BooleanConsumer onChange) {
        // Rows are never narrower than 24 px and are always 17 px tall.
        super(0, 0, Math.max(24, width - INSET), BedrockStyle.LIST_ROW, text);
        this.font = font;
        this.ticked = ticked;
        this.onChange = onChange;
    }

    /** How much narrower a row is than the width it is given. */
    public static int inset() {
        // Exposed so the list can size itself to match the narrowed rows.
        return INSET;
    }

    public boolean ticked() {
        return this.ticked;
    }

    @Override
    public void onPress(final InputWithModifiers input) {
        // Flipped before reporting, so onChange receives the new state.
        this.ticked = !this.ticked;
        this.onChange.accept(this.ticked);
    }

    @Override
    protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY,
            final float a) {
        final boolean hot = isHoveredOrFocused();

        // Hover fills the row green; a ticked row that is not hovered gets a grey fill.
        final int rowBottom = this.getY() + BedrockStyle.LIST_ROW - 1;
        if (hot) {
            graphics.fill(this.getX(), this.getY(), this.getRight(), rowBottom, BedrockStyle.HOVERED_ROW);
        } else if (this.ticked) {
            graphics.fill(this.getX(), this.getY(), this.getRight(), rowBottom, BedrockStyle.SELECTED_ROW);
        }

        // INSET doubles as the checkbox's top offset inside the 17 px row.
        BedrockStyle.checkbox(graphics, this.getX() + 5, this.getY() + INSET, this.ticked, hot);

        final int textX = this.getX() + 21;
        // The text is never fitted to less than 8 px, even on the narrowest row.
        graphics.text(this.font, TextFit.fit(this.font, getMessage(), Math.max(8, this.getRight() - textX - 2)),
            textX, this.getY() + 4, -1, false);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE,
            CommonComponents.optionNameValue(getMessage(), CommonComponents.optionStatus(this.ticked)));
        defaultButtonNarrationText(output);
    }
}

package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.Form;
import dev.talrorix.translate.form.FormResponses;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.network.chat.Component;

/**
 * A choice screen showing a {@link Form.Simple}: the content as a paragraph,
 * followed by the form's buttons, headers, labels and dividers. A button's
 * position among the buttons is the index of the {@link FormResponses#simple response}.
 */
public final class SimpleFormScreen extends ServerFormScreen {

    /**
     * This value is both the left padding of every row after the content and the spacer height
     * used when the content is empty.
     */
    static final int BUTTONS_INSET = 4;

    private final Form.Simple form;

    /**
     * @param formId the form's id
     * @param form   the form to show
     */
    public SimpleFormScreen(final int formId, final Form.Simple form) {
        super(formId, form.title());
        this.form = form;
    }

    @Override
    protected Form.Simple form() {
        return this.form;
    }

    /**
     * Adds the form content as body text, or a small spacer when it is empty.
     */
    static void content(final LinearLayout body, final Font font, final Component content, final int width) {
        // Empty content still leaves a small gap, so the first row does not touch the title area.
        if (content.getString().isEmpty()) {
            body.addChild(SpacerElement.height(BUTTONS_INSET));
        } else {
            body.addChild(TextBlock.body(font, content, width));
        }
    }

    /**
     * Adds a row, padded on the left by {@link #BUTTONS_INSET}.
     */
    static void row(final LinearLayout body, final LayoutElement row) {
        body.addChild(row, layout -> layout.paddingLeft(BUTTONS_INSET));
    }

    @Override
    protected void buildBody(final LinearLayout body, final int width) {
        content(body, this.font, this.form.content(), width);

        // Text and divider rows share the buttons' inset
        final int rowWidth = width - BUTTONS_INSET;
        // Only buttons advance this counter. Headers, labels and dividers therefore never shift a
        // button's response index.
        int buttonIndex = 0;
        for (final Form.SimpleElement element : this.form.elements()) {
            switch (element) {
                case final Form.Button b -> {
                    // The index is copied into a final local, so each lambda submits its own
                    // button's position rather than the counter's final value.
                    final int index = buttonIndex++;
                    row(body, FormButton.row(this.font, b.text(), b.image(), rowWidth,
                            () -> submit(FormResponses.simple(index))));
                }
                case final Form.Header h -> row(body, TextBlock.spacedHeader(this.font, h.text(), rowWidth));
                case final Form.Label l -> row(body, TextBlock.spacedLabel(this.font, l.text(), rowWidth));
                case Form.Divider ignored -> row(body, new DividerLine(rowWidth));
            }
        }
    }

}

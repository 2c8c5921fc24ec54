/*
 * Shows a server's two-choice modal form: the content text, then two buttons stacked below it. The
 * first button submits a true modal answer and the second a false one, both through the inherited
 * submit, which sends at most one answer per screen.
 */
package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.Form;
import dev.talrorix.translate.form.FormResponses;

import net.minecraft.client.gui.layouts.LinearLayout;

/**
 * A two-choice dialog. The body is the question; the two buttons are the answers, and either one
 * answers the form.
 */
public final class ModalFormScreen extends ServerFormScreen {
    private final Form.Modal form;

    public ModalFormScreen(final int formId, final Form.Modal form) {
        super(formId, form.title());
        this.form = form;
    }

    /**
     * Feeds sameForm, which compares this form with an incoming one by equals.
     */
    @Override
    protected Form.Modal form() {
        return this.form;
    }

    @Override
    protected void buildBody(final LinearLayout body, final int width) {
        SimpleFormScreen.content(body, this.font, this.form.content(), width);
        final int buttonWidth = width - 4;
        SimpleFormScreen.row(body, FormButton.row(this.font, this.form.button1(), null, buttonWidth,
            () -> submit(FormResponses.modal(true))));
        SimpleFormScreen.row(body, FormButton.row(this.font, this.form.button2(), null, buttonWidth,
            () -> submit(FormResponses.modal(false))));
    }
}

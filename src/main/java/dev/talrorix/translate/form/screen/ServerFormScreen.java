package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.Form;
import dev.talrorix.translate.form.FormPayloads;

import net.minecraft.network.chat.Component;

/**
 * Shared shell for the forms a server drives - Simple, Modal and Custom. Each screen takes its
 * server-assigned {@code formId} (echoed in the answer) and its decoded {@link Form}, renders it as a
 * centred panel, and answers through {@link ClientForms}. A screen answers at most once: a stray
 * Escape after a submit cannot send a second, closed answer.
 */
public abstract class ServerFormScreen extends FormScreen {
    protected final int formId;
    private boolean done;

    protected ServerFormScreen(final int formId, final Component title) {
        super(title);
        this.formId = formId;
    }

    /** The screen to open for {@code form} under {@code formId}. */
    public static ServerFormScreen create(final int formId, final Form form) {
        return switch (form) {
            case Form.Simple simple -> new SimpleFormScreen(formId, simple);
            case Form.Modal modal -> new ModalFormScreen(formId, modal);
            case Form.Custom custom -> new CustomFormScreen(formId, custom, false, null);
        };
    }

    public int formId() {
        return this.formId;
    }

    /** The form this screen renders. */
    protected abstract Form form();

    /** Whether {@code other} equals the form already on screen. */
    boolean sameForm(final Form other) {
        return form().equals(other);
    }

    /** Whether the form has been answered. */
    boolean isDone() {
        return this.done;
    }

    /** Marks the form answered, so neither {@link #finish} nor {@link #removed} sends anything more. */
    void markDone() {
        this.done = true;
    }

    /** Submits {@code data} as the answer. */
    protected void submit(final String data) {
        finish(FormPayloads.Answer.submitted(this.formId, data, false));
    }

    /** Hands {@code answer} to {@link ClientForms} once; later calls do nothing. */
    protected void finish(final FormPayloads.Answer answer) {
        if (this.done) {
            return;
        }
        // done is set before the hand-off, so any call back into finish, onClose or removed during
        // it sends nothing.
        this.done = true;
        ClientForms.finished(this, answer);
    }

    @Override
    public void onClose() {
        // Escape answers closed. After a submit, done makes this do nothing.
        finish(FormPayloads.Answer.closed(this.formId));
    }

    @Override
    public void removed() {
        // A screen that leaves without an answer reports the form as interrupted.
        if (!this.done) {
            // A screen that leaves without an answer is reported as interrupted, not closed. A
            // screen already answered reports nothing.
            ClientForms.interrupted(this);
        }
    }
}

/*
 * Builds a custom form's page from its element list, keeping each field's current answer in the
 * values array, with one slot per entry of form.elements(), seeded from FormResponses.defaults and
 * rewritten by each widget's change callback. Widgets take their starting state from values and
 * open, so rebuilding the body shows what was already entered. Expanding or collapsing a
 * multi-select only sets relayoutPending; the next tick relayouts and refocuses that header. The
 * submit button, Enter in the last enabled input, and Escape on the settings page all end in
 * submitForm, which packages values through FormResponses.custom.
 */
package dev.talrorix.translate.form.screen;

import dev.talrorix.translate.form.Form;
import dev.talrorix.translate.form.FormPayloads;
import dev.talrorix.translate.form.FormResponses;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * A {@link Form.Custom} rendered as a column of fields followed by a
 * full-width submit button.
 *
 * <p>The same class renders the server-settings page, where the button
 * reads Done, Escape submits, and the answer goes through
 * {@link ClientForms#settingsClosed} back to the parent screen.</p>
 */
public final class CustomFormScreen extends ServerFormScreen {

    /** Left inset of every body element. */
    private static final int INSET = 2;

    private final Form.Custom form;
    private final boolean settings;
    private final @Nullable Screen parent;
    /**
     * Slot types follow the element: Boolean for toggles, String for inputs, Integer for dropdowns
     * and step sliders, BigDecimal for sliders and List<Integer> for multi-selects; the casts in
     * buildBody depend on defaults producing exactly these.
     */
    private final Object[] values;
    /**
     * Expanded state of each multi-select, indexed by element position like values; it survives
     * rebuilds because buildBody only reads it.
     */
    private final boolean[] open;

    /**
     * Highest index of an enabled input, or -1 when there is none; lastInputBox is the widget
     * built for it in the current layout.
     */
    private int lastInput = -1;
    private @Nullable EditBox lastInputBox;

    /** Index of the multi-select to focus once the pending relayout has run. */
    private int focusAfterLayout = -1;
    /**
     * Header created for focusAfterLayout during the rebuild, handed to focusInBody by tick.
     */
    private @Nullable GuiEventListener focusTarget;
    private boolean relayoutPending;

    public CustomFormScreen(int formId, Form.Custom form, boolean settings, @Nullable Screen parent) {
        super(formId, form.title());
        this.form = form;
        this.settings = settings;
        this.parent = parent;

        // The defaults list becomes a new array, so callbacks writing into values do not touch the
        // list.
        this.values = FormResponses.defaults(form).toArray();
        this.open = new boolean[form.elements().size()];
        // The loop keeps overwriting lastInput, so it ends on the last enabled input: elements
        // [enabled Input, Toggle, disabled Input] give 0.
        for (int i = 0; i < form.elements().size(); i++) {
            if (form.elements().get(i) instanceof Form.Input input && input.enabled()) {
                lastInput = i;
            }
        }
    }

    @Override
    protected Form.Custom form() {
        return form;
    }

    public boolean isSettings() {
        return settings;
    }

    // ---- Body ------------------------------------------------------------

    /**
     * Adds an element at {@link #INSET} from the panel's left edge with
     * the given gap below it.
     */
    private static <T extends LayoutElement> void add(LinearLayout body, T child, int gap) {
        body.addChild(child, s -> s.paddingLeft(INSET).paddingBottom(gap));
    }

    @Override
    protected void buildBody(LinearLayout body, int width) {
        // Both are cleared before widgets are recreated so neither can keep pointing at a widget
        // from the previous layout; a stale lastInputBox would never equal the focused widget and
        // Enter would stop submitting.
        focusTarget = null;
        lastInputBox = null;

        for (int i = 0; i < form.elements().size(); i++) {
            // Copied into an effectively final local so each callback writes to its own slot.
            int index = i;
            switch (form.elements().get(i)) {
                case Form.Label label -> add(body, TextBlock.label(font, label.text(), width), 0);

                case Form.Header header -> add(body, TextBlock.header(font, header.text(), width), 0);

                case Form.Divider divider -> add(body, new DividerLine(width), 0);

                case Form.Toggle toggle -> {
                    ToggleSwitch row = new ToggleSwitch(
                            font, toggle.text(), toggle.tooltip(), width,
                            (Boolean) values[index], toggle.enabled(),
                            value -> values[index] = value);
                    add(body, row, 4);
                }

                case Form.Input input -> {
                    caption(body, input.text(), input.tooltip(), width, input.enabled());
                    FormTextBox box = new FormTextBox(
                            font, width, input.text(), input.placeholder(),
                            (String) values[index], input.enabled());
                    box.setResponder(value -> values[index] = value);
                    // Only the box for lastInput is remembered, so Enter in an earlier input does
                    // not submit.
                    if (index == lastInput) {
                        lastInputBox = box;
                    }
                    add(body, box, 4);
                }

                case Form.Dropdown dropdown -> {
                    caption(body, dropdown.text(), dropdown.tooltip(), width, true);
                    DropdownButton button = new DropdownButton(
                            this, font, dropdown.text(), dropdown.options(),
                            (Integer) values[index], width,
                            value -> values[index] = value);
                    add(body, button, 4);
                }

                case Form.Slider slider -> add(body, ValueSlider.numeric(
                        font, slider, (BigDecimal) values[index], width,
                        value -> values[index] = value), 4);

                case Form.StepSlider slider -> add(body, ValueSlider.steps(
                        font, slider, (Integer) values[index], width,
                        value -> values[index] = value), 4);

                case Form.MultiSelect multi -> multiSelect(body, index, multi, width);
            }
        }

        // Settings pages always read Done; otherwise the form's own submit text wins, with a
        // translated Submit as the last resort.
        Component label = settings
                ? CommonComponents.GUI_DONE
                : form.submit() != null
                ? form.submit()
                : Component.translatableWithFallback("talrorix.formhud.form.submit", "Submit");
        add(body, new FormButton(font, label, width, 32, this::submitForm), 0);
    }

    /** Label plus optional tooltip line, or just a 2px spacer when both are blank. */
    private void caption(LinearLayout body, Component text, @Nullable Component tooltip, int width, boolean enabled) {
        // The 2px spacer keeps a small gap above the control when there is nothing to show.
        if (text.getString().isEmpty() && tooltip == null) {
            body.addChild(SpacerElement.height(2));
            return;
        }
        add(body, TextBlock.caption(font, text, tooltip, width, enabled), 2);
    }

    private void multiSelect(LinearLayout body, int index, Form.MultiSelect multi, int width) {
        caption(body, multi.text(), multi.tooltip(), width, true);

        // This list is only the state at build time; widgets built here start from it.
        @SuppressWarnings("unchecked")
        List<Integer> ticked = (List<Integer>) values[index];

        MultiSelectHeader header = new MultiSelectHeader(
                font, multi.text(), multi.options(), ticked, open[index], width, () -> {
                    open[index] = !open[index];
                    focusAfterLayout = index;
                    relayoutPending = true;
                });
        if (focusAfterLayout == index) {
            focusTarget = header;
        }

        // Collapsed, the header carries the gap below the field; expanded,
        // the last option row does.
        add(body, header, open[index] ? 0 : 4);

        if (!open[index]) {
            return;
        }
        for (int option = 0; option < multi.options().size(); option++) {
            int which = option;
            MultiSelectOption row = new MultiSelectOption(
                    font, multi.options().get(option), ticked.contains(option), width,
                    checked -> {
                        // Starts from the current slot rather than ticked, which is stale after
                        // earlier clicks; the TreeSet keeps indices sorted and unique, so ticking
                        // 1 on [0, 3] stores [0, 1, 3], and List.copyOf stores an immutable copy.
                        TreeSet<Integer> next = new TreeSet<>((List<Integer>) values[index]);
                        if (checked) {
                            next.add(which);
                        } else {
                            next.remove(which);
                        }
                        values[index] = List.copyOf(next);
                    });

            // The last row carries the 4px gap that the header carries when collapsed.
            boolean lastRow = option == multi.options().size() - 1;
            body.addChild(row, s -> s.paddingLeft(INSET + MultiSelectOption.inset()).paddingBottom(lastRow ? 4 : 0));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!relayoutPending) {
            return;
        }
        // Deferred from the click handler to the next tick.
        relayoutPending = false;
        // Order matters: relayout must run first so the rebuilt header is stored in focusTarget,
        // then it gets focus, then both markers are cleared so later rebuilds focus nothing.
        relayout();
        focusInBody(focusTarget);
        focusTarget = null;
        focusAfterLayout = -1;
    }

    // ---- Answering ---------------------------------------------------------

    private void submitForm() {
        // Arrays.asList wraps the array in place, so the answer sees the latest value of every
        // slot.
        finish(FormPayloads.Answer.submitted(
                formId, FormResponses.custom(form, Arrays.asList(values)), settings));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter in the last enabled input submits the form.
        if (event.isConfirmation() && lastInputBox != null
                && deepFocus(this) == lastInputBox) {
            submitForm();
            return true;
        }
        return super.keyPressed(event);
    }

    /** Descends the focus chain to the listener that actually has focus. */
    private static @Nullable GuiEventListener deepFocus(ContainerEventHandler container) {
        GuiEventListener focused = container.getFocused();
        while (focused instanceof ContainerEventHandler nested && nested.getFocused() != null) {
            focused = nested.getFocused();
        }
        return focused;
    }

    @Override
    public void onClose() {
        // Settings pages never close unanswered; closing them sends the current values like
        // pressing Done.
        if (settings) {
            // Escape on the settings page submits the visible values.
            submitForm();
        } else {
            super.onClose();
        }
    }

    @Override
    protected void finish(FormPayloads.Answer answer) {
        if (!settings) {
            super.finish(answer);
            return;
        }
        // Guards against a second settings answer if submitForm runs again; markDone comes before
        // settingsClosed so a repeat call sees isDone.
        if (isDone()) {
            return;
        }
        markDone();
        ClientForms.settingsClosed(answer, parent);
    }

    @Override
    public void removed() {
        // For the settings page the base removal handling is skipped, leaving finish as the path
        // that sends its answer.
        if (!settings) {
            super.removed();
        }
    }
}

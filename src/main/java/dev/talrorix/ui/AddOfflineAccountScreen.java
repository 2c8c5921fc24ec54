/*
 * Collects a name for a new offline profile, validating it on every keystroke. Add is enabled only
 * when AccountManager.isValidOfflineName accepts the name. problem() puts the first rule the name
 * breaks into words in a red line under the box. On success it stores the profile through
 * AccountManager.addOffline and returns to the parent screen.
 */
package dev.talrorix.ui;

import dev.talrorix.account.AccountManager;
import dev.talrorix.debug.DebugStats;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Add a name-only offline profile. */
public final class AddOfflineAccountScreen extends Screen {
    private static final Component TITLE = Component.translatableWithFallback("talrorix.ui.offline.title", "Add Offline Profile");
    private static final Component NAME = Component.translatableWithFallback("talrorix.ui.offline.name", "Name");
    /**
     * The shared width of the name label, the text box and the problem line.
     */
    private static final int WIDTH = 200;

    private final Screen parent;
    private final LinearLayout layout = LinearLayout.vertical().spacing(6);

    private EditBox name;
    private StringWidget problem;
    /** Held so the narrator keeps offering the complaint while it is showing. */
    private Component problemText;
    private Button add;

    public AddOfflineAccountScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init() reruns on every resize, so the typed name is read from the old box and put into
        // the new one.
        String previous = this.name == null ? "" : this.name.getValue();

        // Clears the widgets built by an earlier init() so a rebuild doesn't add a second copy of
        // each.
        this.layout.removeChildren();
        this.layout.defaultCellSetting().alignHorizontallyCenter();
        this.layout.addChild(new StringWidget(this.title, this.font), s -> s.paddingBottom(4));
        this.layout.addChild(new MultiLineTextWidget(
                        Component.translatableWithFallback("talrorix.ui.offline.explain",
                                "Offline profiles join servers that run with online-mode off, such as your own test server. Online servers need a Microsoft account.")
                                .withStyle(ChatFormatting.GRAY), this.font)
                        .setMaxWidth(Math.min(300, this.width - 40))
                        .setCentered(true),
                s -> s.paddingBottom(6));

        this.layout.addChild(new StringWidget(WIDTH, 9, NAME, this.font));
        this.name = this.layout.addChild(new EditBox(this.font, WIDTH, 20, NAME));
        // Matches the 15-character limit problem() reports, so pasted text can't get longer than
        // that message allows.
        this.name.setMaxLength(15);
        this.name.setHint(Component.translatableWithFallback("talrorix.ui.offline.hint", "Steve").withStyle(ChatFormatting.DARK_GRAY));
        // The value is set before the responder, so validate() does not run while the problem line
        // and Add button are not yet built.
        this.name.setValue(previous);
        this.name.setResponder(text -> validate());

        this.problem = this.layout.addChild(new StringWidget(WIDTH, 9, Component.empty(), this.font));

        LinearLayout buttons = this.layout.addChild(LinearLayout.horizontal().spacing(4),
                s -> s.paddingTop(4));
        this.add = buttons.addChild(Button.builder(Component.translatableWithFallback("talrorix.ui.offline.add", "Add Profile"),
                        b -> submit())
                .width(98).build());
        buttons.addChild(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .width(98).build());

        this.layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
        // Sets Add and the problem line for the carried-over name right away, not only after the
        // next keystroke.
        validate();
    }

    @Override
    protected void repositionElements() {
        this.layout.arrangeElements();
        FrameLayout.centerInRectangle(this.layout, getRectangle());
    }

    @Override
    protected void setInitialFocus() {
        setInitialFocus(this.name);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter in the name box submits; other keys, or Enter elsewhere, go to the default
        // handling.
        if (event.isConfirmation() && getFocused() == this.name) {
            submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    /** Enable Add only for a name the manager would take. */
    private void validate() {
        String value = this.name.getValue();
        // The manager's own check decides whether Add is enabled; problem() only explains a
        // rejection.
        this.add.active = AccountManager.isValidOfflineName(value);
        showProblem(problem(value, true));
    }

    private void showProblem(Component text) {
        this.problemText = text;
        this.problem.setMessage(text == null ? Component.empty()
                : text.copy().withStyle(ChatFormatting.RED));
    }

    /**
     * Explain why a name cannot be added, or null when there is nothing to say. While the
     * user is typing, a trailing space is not flagged.
     */
    static Component problem(String value, boolean typing) {
        // An empty box gets no complaint, since nothing has been typed yet.
        if (value.isEmpty() || AccountManager.isValidOfflineName(value)) {
            return null;
        }
        if (value.length() > 15) {
            return Component.translatableWithFallback("talrorix.ui.offline.invalid.length",
                    "At most %s characters", 15);
        }
        // Only ASCII letters, digits, space and underscore pass; e.g. "Jö" stops here at the
        // second character.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = c >= 'a' && c <= 'z'
                    || c >= 'A' && c <= 'Z'
                    || c >= '0' && c <= '9'
                    || c == ' ' || c == '_';
            if (!allowed) {
                return Component.translatableWithFallback("talrorix.ui.offline.invalid.chars",
                        "Only letters, digits, _ and spaces");
            }
        }
        if (Character.isDigit(value.charAt(0))) {
            return Component.translatableWithFallback("talrorix.ui.offline.invalid.digit", "Can't start with a number");
        }
        if (value.contains("  ")) {
            return Component.translatableWithFallback("talrorix.ui.offline.invalid.spaces", "Only single spaces between words");
        }
        // What is left is an edge space. While typing, a trailing space may be the start of the
        // next word, so only a leading one is flagged then.
        if (value.charAt(0) != ' ' && typing) {
            return null;
        }
        return Component.translatableWithFallback("talrorix.ui.offline.invalid.edge_space", "No space at the start or end");
    }

    @Override
    public Component getNarrationMessage() {
        return this.problemText == null ? this.title
                : CommonComponents.joinForNarration(this.title, this.problemText);
    }

    private void submit() {
        String value = this.name.getValue();
        if (!AccountManager.isValidOfflineName(value)) {
            // Submitting checks strictly, so a trailing space that was tolerated while typing is
            // now reported instead of added.
            showProblem(problem(value, false));
            return;
        }
        AccountManager.addOffline(value);
        DebugStats.inc("frontend.offlineProfilesAdded");
        // Goes back to the parent; when that is AccountsScreen, its added() reloads the list to
        // show the new profile.
        onClose();
    }
}

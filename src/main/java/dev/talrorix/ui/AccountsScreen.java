/*
 * Lists the saved Bedrock accounts and lets the user pick the one in use, add Microsoft or offline
 * accounts, refresh a Microsoft sign-in, or remove an account. AccountManager holds the data. The
 * screen listens for its changes and rebuilds the list on the client thread. Every selection
 * change goes through AccountList.setSelected, which calls updateButtons, so the footer buttons
 * always match the highlighted row. Each row draws the account's face, name, kind and status.
 * Clicking the status line of a failed Microsoft account offers its https help link. Double-click
 * or the selection key makes a row the account in use.
 */
package dev.talrorix.ui;

import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.AccountManager;
import dev.talrorix.account.MicrosoftAccount;
import dev.talrorix.account.OfflineAccount;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.widget.AccountFaces;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** The Bedrock accounts list. */
public final class AccountsScreen extends Screen {
    private static final Component TITLE = Component.translatableWithFallback("talrorix.ui.accounts.title", "Bedrock Accounts");
    private static final Component EMPTY = Component.translatableWithFallback("talrorix.ui.accounts.empty",
            "No Bedrock accounts yet. Add a Microsoft account to join online servers, or an offline profile for local test servers.");
    /**
     * Fits the 32-pixel face plus spacing; the name, kind and status rows are drawn at offsets 1,
     * 12 and 22 inside it.
     */
    private static final int ROW_HEIGHT = 36;

    private final Screen parent;
    /**
     * The 60-pixel footer holds two rows of buttons 20 pixels high with 4 pixels between them; the
     * 33-pixel header holds the title.
     */
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 33, 60);
    /** Called back from whichever thread changed accounts; resumes on the client thread. */
    private final Runnable accountListener = () -> Minecraft.getInstance().execute(this::reload);

    private AccountList list;
    private Button useButton;
    private Button refreshButton;
    private Button removeButton;
    /**
     * added() runs again each time a child screen such as ConfirmScreen or MicrosoftLoginScreen
     * returns to this same instance, so this flag limits the automatic Microsoft refresh to the
     * first opening.
     */
    private boolean refreshedOnOpen;

    public AccountsScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        layout.addTitleHeader(this.title, this.font);
        // The list fills the content band between header and footer, starting at the header's
        // height.
        this.list = layout.addToContents(new AccountList(this.minecraft, this.width,
                layout.getContentHeight(), layout.getHeaderHeight()));

        LinearLayout footer = layout.addToFooter(LinearLayout.vertical().spacing(4));
        footer.defaultCellSetting().alignHorizontallyCenter();
        LinearLayout top = footer.addChild(LinearLayout.horizontal().spacing(4));
        LinearLayout bottom = footer.addChild(LinearLayout.horizontal().spacing(4));

        this.useButton = top.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.use", "Use"), b -> useSelected())
                .width(100).build());
        top.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.add_microsoft", "Add Microsoft"),
                        b -> this.minecraft.gui.setScreen(new MicrosoftLoginScreen(this)))
                .tooltip(Tooltip.create(Component.translatableWithFallback("talrorix.ui.accounts.add_microsoft.tooltip",
                        "Sign in with a Microsoft account to join online Bedrock servers. Your password is only ever entered on Microsoft's site.")))
                .width(100).build());
        top.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.add_offline", "Add Offline"),
                        b -> this.minecraft.gui.setScreen(new AddOfflineAccountScreen(this)))
                .tooltip(Tooltip.create(Component.translatableWithFallback("talrorix.ui.accounts.add_offline.tooltip",
                        "A name-only profile for servers with online-mode off, such as local test servers.")))
                .width(100).build());

        this.refreshButton = bottom.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.refresh", "Refresh"), b -> refreshSelected())
                .width(74).build());
        this.removeButton = bottom.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.remove", "Remove"), b -> confirmRemove())
                .width(74).build());
        bottom.addChild(Button.builder(
                        Component.translatableWithFallback("talrorix.ui.accounts.settings", "Settings"), b -> {
                    // When this screen was opened from the settings screen, going back avoids
                    // stacking a second settings screen on top of this one.
                    if (this.parent instanceof TalrorixSettingsScreen) {
                        onClose();
                    } else {
                        this.minecraft.gui.setScreen(new TalrorixSettingsScreen(this));
                    }
                })
                .width(74).build());
        bottom.addChild(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .width(74).build());

        // Widgets are registered and positioned before reload(), because reload ends in
        // updateButtons, which needs the buttons built.
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
        reload();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        if (this.list != null) {
            this.list.updateSize(this.width, this.layout);
        }
    }

    @Override
    public void added() {
        super.added();
        AccountManager.addListener(accountListener);
        // The list is null until init() has built it, and init() reloads by itself, so this reload
        // only matters on a later return to the screen, e.g. after the remove confirmation.
        if (this.minecraft != null && this.list != null) {
            reload();
        }
        if (!refreshedOnOpen) {
            refreshedOnOpen = true;
            // Start validating the Microsoft accounts the moment the screen opens.
            for (Account account : AccountManager.accounts()) {
                if (account instanceof MicrosoftAccount) {
                    // Each refresh runs on its own; a failed future is turned into null here, so
                    // one account's failure stops neither the loop nor the screen.
                    AccountManager.refresh(account).exceptionally(ignored -> null);
                }
            }
        }
    }

    @Override
    public void removed() {
        // Unregisters the listener so account changes made after the screen closes no longer
        // schedule reloads on it.
        AccountManager.removeListener(accountListener);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public Component getNarrationMessage() {
        // With no rows, the narrator also reads the empty-list hint drawn in the middle of the
        // content area.
        return this.list != null && this.list.children().isEmpty()
                ? CommonComponents.joinForNarration(this.title, EMPTY)
                : this.title;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (this.list == null || !this.list.children().isEmpty()) {
            return;
        }
        // Wraps the hint to at most 300 pixels, or to the screen width minus 40 on narrow screens;
        // a 320-pixel-wide screen gives 280.
        List<FormattedCharSequence> lines = this.font.split(EMPTY, Math.min(300, this.width - 40));
        // Centres the wrapped block in the content band: header 33, content height 200 and three
        // 9-pixel lines give 33 + (200 - 27) / 2 = 119.
        int y = layout.getHeaderHeight() + (layout.getContentHeight() - lines.size() * this.font.lineHeight) / 2;
        for (FormattedCharSequence line : lines) {
            graphics.centeredText(this.font, line, this.width / 2, y, 0xFFA0A0A0);
            y += this.font.lineHeight;
        }
    }

    private void reload() {
        if (this.list == null) {
            return;
        }
        // Rows are rebuilt from scratch, so the selection is carried over by account reference.
        // The row that was highlighted wins, else the account in use, else nothing. If the
        // highlighted account was removed, the in-use account is highlighted instead.
        AccountEntry previous = this.list.getSelected();
        Account keep = previous != null ? previous.account : AccountManager.selected();
        List<AccountEntry> entries = new ArrayList<>();
        for (Account account : AccountManager.accounts()) {
            entries.add(new AccountEntry(account));
        }
        this.list.replaceEntries(entries);
        Account inUse = AccountManager.selected();
        AccountEntry selected = null;
        AccountEntry fallback = null;
        for (AccountEntry entry : entries) {
            if (entry.account == keep) {
                selected = entry;
            }
            if (entry.account == inUse) {
                fallback = entry;
            }
        }
        this.list.setSelected(selected != null ? selected : fallback);
        updateButtons();
    }

    /** Recompute which buttons apply to the current selection. */
    private void updateButtons() {
        // The list is built before the buttons in init(), so a selection change during that gap
        // arrives here before the buttons exist.
        if (this.useButton == null) {
            return;
        }
        AccountEntry entry = this.list.getSelected();
        Account account = entry == null ? null : entry.account;
        // Use is disabled on the account already in use, since selecting it again would change
        // nothing.
        this.useButton.active = account != null && account != AccountManager.selected();
        this.removeButton.active = account != null;
        boolean microsoft = account instanceof MicrosoftAccount;
        // Only Microsoft accounts have a sign-in to check; for offline profiles Refresh stays
        // disabled and gets no tooltip.
        this.refreshButton.active = microsoft;
        boolean expired = account instanceof MicrosoftAccount m
                && m.status() == MicrosoftAccount.Status.NEEDS_SIGN_IN;
        // An expired sign-in turns Refresh into Sign In Again, and refreshSelected opens the login
        // screen instead of refreshing.
        this.refreshButton.setMessage(expired
                ? Component.translatableWithFallback("talrorix.ui.accounts.sign_in_again", "Sign In Again")
                : Component.translatableWithFallback("talrorix.ui.accounts.refresh", "Refresh"));
        this.refreshButton.setTooltip(microsoft
                ? Tooltip.create(expired
                        ? Component.translatableWithFallback("talrorix.ui.accounts.sign_in_again.tooltip",
                                "This account's sign-in expired or was revoked. Sign in again with the same Microsoft account to keep it.")
                        : Component.translatableWithFallback("talrorix.ui.accounts.refresh.tooltip",
                                "Checks this account's sign-in with Xbox Live now."))
                : null);
    }

    private void useSelected() {
        AccountEntry entry = this.list.getSelected();
        if (entry == null) {
            return;
        }
        AccountManager.select(entry.account);
        DebugStats.inc("frontend.accountSelected");
        // Runs after select, so Use greys out and the row moves to the account now in use.
        updateButtons();
    }

    private void refreshSelected() {
        AccountEntry entry = this.list.getSelected();
        if (entry == null || !(entry.account instanceof MicrosoftAccount microsoft)) {
            return;
        }
        // A refresh cannot repair a revoked sign-in, so the user is sent through the Microsoft
        // login screen again.
        if (microsoft.status() == MicrosoftAccount.Status.NEEDS_SIGN_IN) {
            this.minecraft.gui.setScreen(new MicrosoftLoginScreen(this));
            return;
        }
        // The result is not awaited; a failed future is turned into null and the button returns at
        // once.
        AccountManager.refresh(microsoft).exceptionally(ignored -> null);
    }

    private void confirmRemove() {
        AccountEntry entry = this.list.getSelected();
        if (entry == null) {
            return;
        }
        // The account is captured before leaving the screen, so the callback removes the account
        // that was confirmed even if the list changes meanwhile.
        Account account = entry.account;
        this.minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                AccountManager.remove(account);
                DebugStats.inc("frontend.accountRemoved");
            }
            // Returns to this screen whether or not the user confirmed; added() then reloads the
            // rows, so a removed account disappears.
            this.minecraft.gui.setScreen(this);
        },
                Component.translatableWithFallback("talrorix.ui.accounts.remove.title", "Remove this account?"),
                account instanceof MicrosoftAccount
                        ? Component.translatableWithFallback("talrorix.ui.accounts.remove.microsoft",
                                "%s will be signed out of Talrorix and its saved sign-in deleted. You can sign in again at any time.",
                                account.displayName())
                        : Component.translatableWithFallback("talrorix.ui.accounts.remove.offline",
                                "The offline profile %s and its saved keys will be deleted. Servers will see a new player if you add the name again.",
                                account.displayName()),
                Component.translatableWithFallback("talrorix.ui.accounts.remove.confirm", "Remove"),
                CommonComponents.GUI_CANCEL));
    }

    /** What kind of account this is, in words. */
    static Component kind(Account account) {
        // Anything that is not a MicrosoftAccount is worded as an offline profile.
        return account instanceof MicrosoftAccount
                ? Component.translatableWithFallback("talrorix.ui.accounts.kind.microsoft", "Microsoft account")
                : Component.translatableWithFallback("talrorix.ui.accounts.kind.offline", "Offline profile");
    }

    /** An account's status line: a Microsoft account's health, or the offline profile's note. */
    static Component status(Account account) {
        if (account instanceof MicrosoftAccount microsoft) {
            return health(microsoft.status(), microsoft.lastError());
        }
        if (account instanceof OfflineAccount) {
            return Component.translatableWithFallback("talrorix.ui.accounts.status.offline",
                    "For servers with online-mode off").withStyle(ChatFormatting.DARK_GRAY);
        }
        // An account of neither known type gets an empty status line.
        return Component.empty();
    }

    /** A Microsoft account's health in words. */
    public static Component health(MicrosoftAccount.Status status, AccountException error) {
        // Covers each of the four statuses. Only ERROR shows account-specific text, taken from the
        // last error.
        return switch (status) {
            case OK ->
                Component.translatableWithFallback("talrorix.ui.accounts.status.ok",
                        "Signed in to Xbox Live").withStyle(ChatFormatting.GREEN);
            case REFRESHING ->
                Component.translatableWithFallback("talrorix.ui.accounts.status.refreshing",
                        "Checking sign-in...").withStyle(ChatFormatting.GRAY);
            case NEEDS_SIGN_IN ->
                Component.translatableWithFallback("talrorix.ui.accounts.status.needs_sign_in",
                        "Sign in again to use this account").withStyle(ChatFormatting.GOLD);
            case ERROR ->
                errorText(error).copy().withStyle(ChatFormatting.RED);
        };
    }

    /** The translated wording for an error, falling back to its English, or a generic failure when there is none. */
    static Component errorText(AccountException error) {
        if (error == null) {
            return Component.translatableWithFallback("talrorix.ui.accounts.status.error", "Sign-in check failed");
        }
        // The error's own translation key is tried first, with its English text as the fallback.
        return Component.translatableWithFallback(error.translationKey(), error.english());
    }

    final class AccountList extends ObjectSelectionList<AccountEntry> {
        AccountList(Minecraft minecraft, int width, int height, int headerHeight) {
            super(minecraft, width, height, headerHeight, ROW_HEIGHT);
        }

        @Override
        public int getRowWidth() {
            // A fixed width that leaves room for the 32-pixel face, the text block and the
            // right-aligned In use mark.
            return 305;
        }

        @Override
        public void setSelected(AccountEntry entry) {
            // Every selection path passes through here, whether a click, a key, reload or a
            // double-click, so button state cannot lag behind the highlight.
            super.setSelected(entry);
            updateButtons();
        }
    }

    final class AccountEntry extends ObjectSelectionList.Entry<AccountEntry> {
        /**
         * Compared by reference against AccountManager.selected() and against the kept selection
         * in reload.
         */
        final Account account;

        AccountEntry(Account account) {
            this.account = account;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   boolean hovered, float delta) {
            Font font = AccountsScreen.this.minecraft.font;
            int left = this.getContentX();
            int top = this.getContentY();
            AccountFaces.draw(graphics, this.account, left, top, 32);

            // Text starts 4 pixels right of the 32-pixel face, 36 pixels in; the status click test
            // uses the same offset.
            int textLeft = left + 32 + 4;
            boolean selected = this.account == AccountManager.selected();

            // Right-aligned checkmark, shown only on the account in use.
            int textRight = this.getContentRight();
            if (selected) {
                Component mark = Component.translatableWithFallback("talrorix.ui.accounts.in_use", "In use");
                int markWidth = font.width(mark);
                // Lays the mark out from the right: text ends 2 pixels short of the edge and the
                // 9-pixel check sits 2 pixels to its left. With right edge 300 and mark width 30,
                // markLeft is 268, the check spans 257 to 266, and the name may run only to 254.
                int markLeft = this.getContentRight() - markWidth - 2;
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, UiSprites.CHECKMARK,
                        markLeft - 11, top + 1, 9, 8);
                graphics.text(font, mark, markLeft, top + 1, 0xFF55FF55);
                textRight = markLeft - 14;
            }

            // Trims the name to the space left of the mark, minus 4 pixels of margin.
            String name = font.plainSubstrByWidth(this.account.displayName(), textRight - textLeft - 4);
            graphics.text(font, name, textLeft, top + 1, 0xFFFFFFFF);
            graphics.text(font, kind(this.account), textLeft, top + 12, 0xFF808080);

            // The status line, cut to the first line that fits.
            Component status = status(this.account);
            // Only the first wrapped line is drawn so the row keeps its height. It may use the
            // full content width, since the mark sits only on the name line.
            FormattedCharSequence statusLine = font.split(status, this.getContentRight() - textLeft)
                    .stream().findFirst().orElse(FormattedCharSequence.EMPTY);
            graphics.text(font, statusLine, textLeft, top + 22, 0xFFFFFFFF);

            // The complete wording on hover -- the status line may have been clipped to fit.
            if (hovered && mouseY >= top + 21 && mouseY < top + 31 && mouseX >= textLeft) {
                graphics.setComponentTooltipForNextFrame(font, statusTooltip(), mouseX, mouseY);
            }
        }

        /** The full status text, plus a link hint when the error carries a help URL. */
        private java.util.List<Component> statusTooltip() {
            java.util.List<Component> lines = new java.util.ArrayList<>();
            lines.add(status(this.account));
            // The hint is added whenever the last error carries a help URL.
            if (this.account instanceof MicrosoftAccount microsoft && microsoft.lastError() != null
                    && microsoft.lastError().helpUrl() != null) {
                lines.add(Component.translatableWithFallback("talrorix.ui.accounts.help_hint",
                        "Click for help: %s", microsoft.lastError().helpUrl())
                        .withStyle(ChatFormatting.AQUA));
            }
            return lines;
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // The status line links to help when the failure has a safe URL to offer.
            String help = helpUrl();
            // Uses the same band as the hover tooltip. Returning true consumes the click, so it
            // neither selects the row nor counts toward a double-click use.
            if (help != null && event.y() >= this.getContentY() + 21
                    && event.y() < this.getContentY() + 31 && event.x() >= this.getContentX() + 36) {
                ConfirmLinkScreen.confirmLinkNow(AccountsScreen.this, URI.create(help));
                return true;
            }
            // Double-clicking a row that is not already in use selects it and makes it the account
            // in use, the same as pressing Use.
            if (doubleClick && this.account != AccountManager.selected()) {
                AccountsScreen.this.list.setSelected(this);
                AccountsScreen.this.useSelected();
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // The selection key on a focused row does what double-click does, and consumes the key
            // only when that row is not already in use.
            if (event.isSelection() && this.account != AccountManager.selected()) {
                AccountsScreen.this.list.setSelected(this);
                AccountsScreen.this.useSelected();
                return true;
            }
            return super.keyPressed(event);
        }

        /** The open-in-browser URL for this account's error, or null when it has none. */
        private String helpUrl() {
            if (!(this.account instanceof MicrosoftAccount microsoft) || microsoft.lastError() == null) {
                return null;
            }
            String url = microsoft.lastError().helpUrl();
            // Only https links are offered.
            return url != null && url.startsWith("https://") ? url : null;
        }

        @Override
        public Component getNarration() {
            // Reads the name, kind and status in order, adding In use for the current account, so
            // the narrator carries what the row shows visually.
            MutableComponent text = Component.translatable("narrator.select", this.account.displayName()).copy();
            text.append(CommonComponents.NARRATION_SEPARATOR).append(kind(this.account));
            text.append(CommonComponents.NARRATION_SEPARATOR).append(status(this.account));
            if (this.account == AccountManager.selected()) {
                text.append(CommonComponents.NARRATION_SEPARATOR)
                        .append(Component.translatableWithFallback("talrorix.ui.accounts.in_use", "In use"));
            }
            return text;
        }
    }
}

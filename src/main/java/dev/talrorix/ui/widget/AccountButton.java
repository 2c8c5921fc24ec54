package dev.talrorix.ui.widget;

import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.AccountManager;
import dev.talrorix.account.MicrosoftAccount;
import dev.talrorix.ui.AccountsScreen;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A button showing the selected Bedrock account's face and name, with a mark when the account needs attention.
 */
public final class AccountButton extends Button {

    public static final int HEIGHT = 20;

    /** Width of the face-only button. */
    public static final int COMPACT_WIDTH = 20;

    /** The size of the drawn face inside the button. */
    private static final int FACE = 16;

    /** The widest the button asks to be. */
    private static final int MAX_WIDTH = 140;

    public static final int MIN_LABELLED_WIDTH = 76;

    /** Side of the problem mark drawn at the face's corner. */
    private static final int MARK = 6;

    /** Run when the shown account changes, so the surrounding layout can adapt. */
    private final Runnable onLayoutChange;

    private Account shown;
    private String shownName;
    private MicrosoftAccount.Status shownStatus;

    /**
     * @param onPress        run when the button is pressed.
     * @param onLayoutChange run when the shown account changes.
     */
    public AccountButton(OnPress onPress, Runnable onLayoutChange) {
        // The button starts face-only with an empty message. refresh() fills in the message and
        // tooltip right away.
        super(0, 0, COMPACT_WIDTH, HEIGHT, Component.empty(), onPress, DEFAULT_NARRATION);
        this.onLayoutChange = onLayoutChange;
        // No onLayoutChange call here, because the caller is still building its layout.
        refresh(AccountManager.selected());
    }

    /** @return the width needed for the face and the full label, capped at {@link #MAX_WIDTH}. */
    public int preferredWidth(Font font) {
        // 22 covers 2 px padding, the 16 px face and a 4 px gap, matching textX in
        // extractContents. 6 leaves room at the end. A label 50 px wide gives 78; a 200 px label
        // is capped at 140.
        return Math.min(MAX_WIDTH, 22 + font.width(label(shown)) + 6);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        Account selected = AccountManager.selected();
        // A different account or name changes the label and so the width; a status change only the mark.
        if (selected == shown && Objects.equals(selected == null ? null : selected.displayName(), shownName)) {
            // A status change alone refreshes the narration, tooltip and mark without asking for a
            // new layout.
            if (status(selected) != shownStatus) {
                refresh(selected);
            }
        } else {
            refresh(selected);
            // This runs after refresh(), so the layout reads the new label through preferredWidth.
            onLayoutChange.run();
        }

        extractDefaultSprite(graphics);

        Font font = Minecraft.getInstance().font;

        // Below 34 px, fewer than 8 px would be left for text after the face, the gaps and the
        // right padding.
        boolean compact = getWidth() < 34;
        // A compact button shows only the centred face.
        int faceX = compact ? getX() + (getWidth() - FACE) / 2 : getX() + 2;
        int faceY = getY() + (getHeight() - FACE) / 2;
        AccountFaces.draw(graphics, shown, faceX, faceY, FACE);

        // Outlined problem mark at the face's top-right corner.
        Integer mark = problemColor(shownStatus);
        if (mark != null) {
            // The 6 px mark ends one pixel past the face's right edge and starts one pixel above
            // its top. With the outline it reaches two pixels out.
            int markX = faceX + FACE - MARK + 1;
            int markY = faceY - 1;
            // The black square drawn one pixel larger first gives the coloured mark a 1 px
            // outline.
            graphics.fill(markX - 1, markY - 1, markX + MARK + 1, markY + MARK + 1, 0xFF000000);
            graphics.fill(markX, markY, markX + MARK, markY + MARK, mark);
        }

        if (!compact) {
            int textX = faceX + FACE + 4;
            // The text keeps 4 px clear of the button's right edge.
            int maxWidth = getX() + getWidth() - 4 - textX;
            String text = fit(label(shown).getString(), maxWidth, font::width, font::plainSubstrByWidth);
            // Inactive text is grey. Hover or focus turns it pale yellow, otherwise it is white.
            int color = active ? isHoveredOrFocused() ? 0xFFFFFFA0 : 0xFFFFFFFF : 0xFFA0A0A0;
            // The 8 is the text height used for vertical centring.
            graphics.text(font, text, textX, getY() + (getHeight() - 8) / 2, color);
        }
    }

    /**
     * Shortens {@code text} to {@code maxWidth} with a trailing {@code "..."}.
     * <p>
     * Widths and prefixes are measured through the given functions, so no font is needed here.
     */
    static String fit(String text, int maxWidth, ToIntFunction<String> width, BiFunction<String, Integer, String> prefix) {
        // Text that fits is returned unchanged.
        if (width.applyAsInt(text) <= maxWidth) {
            return text;
        }
        String dots = "...";
        // The prefix gets the space left after the dots. With maxWidth 40 and "..." 9 px wide, the
        // prefix may take 31 px. A maxWidth smaller than the dots gives just "...", which can
        // overflow. Trailing spaces are removed so the dots follow a visible character.
        return prefix.apply(text, Math.max(0, maxWidth - width.applyAsInt(dots))).stripTrailing() + dots;
    }

    /** Remembers {@code account} as shown and updates the narration and tooltip. */
    private void refresh(Account account) {
        shown = account;
        shownName = account == null ? null : account.displayName();
        shownStatus = status(account);

        MutableComponent narration = Component.translatableWithFallback(
            "talrorix.ui.account_button.narration",
            "Bedrock account: %s",
            label(account)
        ).copy();
        // The health line is narrated only for a Microsoft account with a problem status.
        if (problemColor(shownStatus) != null && account instanceof MicrosoftAccount microsoft) {
            narration = CommonComponents.joinForNarration(
                narration,
                AccountsScreen.health(microsoft.status(), microsoft.lastError())
            );
        }
        setMessage(narration);
        setTooltip(Tooltip.create(tooltip(account)));
    }

    /** The status of a Microsoft account; other accounts have none. */
    private static MicrosoftAccount.Status status(Account account) {
        // The result is null for a null account and for any account that is not a Microsoft
        // account.
        return account instanceof MicrosoftAccount microsoft ? microsoft.status() : null;
    }

    /** The colour of the problem mark, or {@code null} when there is no problem. */
    static Integer problemColor(MicrosoftAccount.Status status) {
        if (status == MicrosoftAccount.Status.NEEDS_SIGN_IN) {
            return 0xFFFFAA00; // orange
        }
        if (status == MicrosoftAccount.Status.ERROR) {
            return 0xFFFF5555; // red
        }
        // Any other status, null included, draws no mark and uses the one-line tooltip.
        return null;
    }

    /** The account's name, or an invitation to add one. */
    private static Component label(Account account) {
        return account == null
            ? Component
                .translatableWithFallback("talrorix.ui.account_button.none", "Add Bedrock account")
            : Component.literal(account.displayName());
    }

    private static Component tooltip(Account account) {
        if (account == null) {
            return Component
                .translatableWithFallback("talrorix.ui.account_button.tooltip", "Bedrock accounts")
                .copy()
                .append("\n")
                .append(
                    Component
                        .translatableWithFallback(
                            "talrorix.ui.account_button.tooltip.none",
                            "Bedrock servers need a Microsoft account or an offline profile."
                        )
                        .withStyle(ChatFormatting.GRAY)
                );
        }

        MicrosoftAccount microsoft = account instanceof MicrosoftAccount m ? m : null;
        Component kind = microsoft != null
            ? Component.translatableWithFallback("talrorix.ui.accounts.kind.microsoft", "Microsoft account")
            : Component.translatableWithFallback("talrorix.ui.accounts.kind.offline", "Offline profile");
        return tooltip(
            account.displayName(),
            kind,
            microsoft == null ? null : microsoft.status(),
            microsoft == null ? null : microsoft.lastError()
        );
    }

    /** The tooltip for an account; with a problem it names the problem and how to fix it. */
    static Component tooltip(String name, Component kind, MicrosoftAccount.Status status, AccountException error) {
        MutableComponent text = Component
            .translatableWithFallback("talrorix.ui.account_button.tooltip", "Bedrock accounts")
            .copy();
        // Without a problem the tooltip has two lines, the title and whom the player joins as.
        if (problemColor(status) == null) {
            return text
                .append("\n")
                .append(
                    Component
                        .translatableWithFallback(
                            "talrorix.ui.account_button.tooltip.current",
                            "Joining as %s (%s)",
                            name,
                            kind
                        )
                        .withStyle(ChatFormatting.GRAY)
                );
        }

        return text
            .append("\n")
            .append(
                Component
                    .translatableWithFallback("talrorix.ui.account_button.tooltip.account", "%s (%s)", name, kind)
                    .withStyle(ChatFormatting.GRAY)
            )
            .append("\n")
            .append(AccountsScreen.health(status, error))
            .append("\n")
            .append(
                Component
                    .translatableWithFallback("talrorix.ui.account_button.tooltip.fix", "Click to open Bedrock Accounts")
                    .withStyle(ChatFormatting.GRAY)
            );
    }
}

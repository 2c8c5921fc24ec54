/*
 * Drives a Microsoft device-code sign-in whose state lives in the `phase`, `code`, `step` and
 * `failure` fields, and rebuilds the whole layout from those fields whenever the phase changes.
 * `start()` resets that state and launches the login future. `onCode`, `onStep` and `onDone` then
 * move the phase forward through `setPhase`, which rebuilds and narrates only while this screen is
 * the one shown. Because `init` only reads the fields, a resize or a return to the screen redraws
 * the same step. `tick` keeps the step and countdown labels current, and leaving the screen
 * cancels a login that is still running.
 */
package dev.talrorix.ui;

import com.mojang.blaze3d.Blaze3D;

import dev.talrorix.Talrorix;
import dev.talrorix.account.Account;
import dev.talrorix.account.AccountException;
import dev.talrorix.account.AccountManager;
import dev.talrorix.account.LoginSteps;
import dev.talrorix.account.MicrosoftAccount;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.widget.CenteredLabel;
import dev.talrorix.ui.widget.CodeBox;
import dev.talrorix.ui.widget.QrCodeWidget;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.LoadingDotsWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/// The Microsoft device-code sign-in.
///
/// The flow itself runs behind `AccountManager.addMicrosoft(...)`; this screen shows the code as text and as a QR,
/// counts down until it expires, and narrates each change of phase.
///
/// The callbacks fire off the render thread, so every one of them goes through [Minecraft#execute] before it touches a
/// widget. The running login is kept as a field and completions from a login that was retried or closed are dropped.
public final class MicrosoftLoginScreen extends Screen {
    private static final Component TITLE = Component.translatableWithFallback("talrorix.ui.login.title", "Sign in with Microsoft");
    private static final Component REQUESTING_TEXT = Component.translatableWithFallback(
        "talrorix.ui.login.requesting",
        "Asking Microsoft for a sign-in code"
    );
    private static final Component SIGNING_IN_TEXT = Component.translatableWithFallback("talrorix.ui.login.signing_in", "Signing in");
    private static final Component FAILED_TEXT = Component.translatableWithFallback("talrorix.ui.login.failed", "Sign-in failed");
    private static final Component EXPIRED_TEXT = Component.translatableWithFallback("talrorix.ui.login.expired", "This code has expired");

    /**
     * One shared toast id, so `addOrUpdate` replaces a sign-in toast that is still showing instead
     * of stacking a second one.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId();

    /**
     * Width of the instruction column: it wraps the first step, sizes the code box and is
     * subtracted from the window width in `qrSize`.
     */
    private static final int LEFT_WIDTH = 180;

    private final Screen parent;

    private HeaderAndFooterLayout layout;
    /**
     * The future of the current attempt. It is null before the first `init` and right after
     * `retry`, and that null is what makes `init` start a new login; `onDone` compares completions
     * against it by identity.
     */
    CompletableFuture<Account> login;

    enum Phase {
        REQUESTING,
        WAITING,
        SIGNING_IN,
        FAILED
    }

    /**
     * Chooses which builder `init` uses and what `getNarrationMessage` says; only `start` and
     * `setPhase` assign it.
     */
    Phase phase = Phase.REQUESTING;
    AccountManager.DeviceCode code;
    /**
     * The last step reported by the login; `updateLines` colours it gold while it is RETRYING.
     */
    AccountManager.LoginStep step = LoginSteps.REQUESTING_CODE;
    /**
     * The unwrapped cause of the last failure, read by `buildFailed` and `errorMessage`; `start`
     * clears it.
     */
    Throwable failure;

    private CenteredLabel stepLine;
    private CenteredLabel expiryLine;
    private CodeBox codeBox;
    /**
     * Set once the zero-seconds moment of the current code has been narrated; a new code or a new
     * attempt resets it.
     */
    private boolean expiryNarrated;

    public MicrosoftLoginScreen(Screen parent) {
        this(Minecraft.getInstance(), Minecraft.getInstance().font, parent);
    }

    /**
     * Takes the client and font explicitly; the public constructor passes the ones from
     * `Minecraft.getInstance()`.
     */
    MicrosoftLoginScreen(Minecraft minecraft, Font font, Screen parent) {
        super(minecraft, font, TITLE);
        this.parent = parent;
    }

    @Override
    protected void init() {
        // `init` runs again on every resize and every `rebuildWidgets`, so starting only when
        // `login` is null keeps those from launching a second login.
        if (login == null) {
            start();
        }

        layout = new HeaderAndFooterLayout(this, 33, 33);
        layout.addTitleHeader(title, font);

        // The line widgets belong to the previous layout; the builders below set whichever ones they create.
        stepLine = null;
        expiryLine = null;
        codeBox = null;

        // The switch covers every phase, so `content` is always set for the vertical centring
        // below.
        LayoutElement content = switch (phase) {
            case REQUESTING -> layout.addToContents(new LoadingDotsWidget(font, REQUESTING_TEXT));
            case WAITING -> buildWaiting();
            case SIGNING_IN -> buildSigningIn();
            case FAILED -> buildFailed();
        };

        // A failed attempt gets Try Again and Back; every other phase gets a single Cancel, which
        // also stops the running login.
        if (phase == Phase.FAILED) {
            LinearLayout buttons = layout.addToFooter(LinearLayout.horizontal().spacing(8));
            buttons.addChild(
                Button.builder(Component.translatableWithFallback("talrorix.ui.login.retry", "Try Again"), button -> retry())
                    .width(150)
                    .build()
            );
            buttons.addChild(Button.builder(CommonComponents.GUI_BACK, button -> onClose()).width(150).build());
        } else {
            layout.addToFooter(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(200).build());
        }

        // `arrangeElements` places the content first; the `setY` below then overrides only its
        // vertical position.
        layout.visitWidgets(this::addRenderableWidget);
        layout.arrangeElements();

        // Centre the contents vertically in the body, but never above its top.
        content.setY(layout.getHeaderHeight() + Math.max(0, (layout.getContentHeight() - content.getHeight()) / 2));

        // Fills the newly built labels at once; otherwise they would stay empty until the next
        // tick.
        updateLines();
    }

    /**
     * Only reached in WAITING, which `onCode` sets after storing the code, so `code` is non-null
     * here.
     */
    private LayoutElement buildWaiting() {
        LinearLayout rows = LinearLayout.vertical().spacing(8);
        rows.defaultCellSetting().alignHorizontallyCenter();
        layout.addToContents(rows);

        // Instructions on the left and, if there is room, the QR code on the right.
        LinearLayout row = rows.addChild(LinearLayout.horizontal().spacing(16));
        row.defaultCellSetting().alignVerticallyMiddle();

        LinearLayout steps = row.addChild(LinearLayout.vertical().spacing(5));
        steps.defaultCellSetting().alignHorizontallyCenter();

        String host = displayHost(code.verificationUri());
        steps.addChild(
            new MultiLineTextWidget(
                Component.translatableWithFallback(
                    "talrorix.ui.login.step1",
                    "On any device, go to %s",
                    Component.literal(host).withStyle(ChatFormatting.AQUA)
                ),
                font
            )
                .setMaxWidth(LEFT_WIDTH)
                .setCentered(true)
        );
        steps.addChild(
            new StringWidget(Component.translatableWithFallback("talrorix.ui.login.step2", "and enter this code:"), font)
        );

        // Kept in a field so the Copy Code button can reach the box it was built beside.
        codeBox = steps.addChild(new CodeBox(LEFT_WIDTH, code.userCode()));

        LinearLayout buttons = steps.addChild(LinearLayout.horizontal().spacing(4));
        buttons.addChild(
            Button.builder(Component.translatableWithFallback("talrorix.ui.login.copy", "Copy Code"), button -> codeBox.copy())
                .width(88)
                .build()
        );
        buttons.addChild(
            Button.builder(Component.translatableWithFallback("talrorix.ui.login.open", "Open Link"), button -> openLink())
                .tooltip(
                    Tooltip.create(
                        Component.translatableWithFallback(
                            "talrorix.ui.login.open.tooltip",
                            "Opens Microsoft's sign-in page in your browser with the code already filled in."
                        )
                    )
                )
                .width(88)
                .build()
        );

        // A size of 0 leaves the row with only the instruction column.
        int qrSize = qrSize();
        if (qrSize > 0) {
            LinearLayout qr = row.addChild(LinearLayout.vertical().spacing(4));
            qr.defaultCellSetting().alignHorizontallyCenter();
            qr.addChild(
                new QrCodeWidget(
                    qrSize,
                    qrTarget(),
                    Component.translatableWithFallback("talrorix.ui.login.qr_narration", "QR code that opens the sign-in page with the code filled in")
                )
            );
            qr.addChild(
                new StringWidget(Component.translatableWithFallback("talrorix.ui.login.qr", "or scan with your phone").withStyle(ChatFormatting.GRAY), font)
            );
        }

        // Both labels start empty and are filled by `updateLines`; their width follows
        // `lineWidth`, not the instruction column.
        stepLine = rows.addChild(new CenteredLabel(lineWidth(), 9, Component.empty(), 0xFFA0A0A0));
        expiryLine = rows.addChild(new CenteredLabel(lineWidth(), 9, Component.empty(), 0xFFA0A0A0));
        return rows;
    }

    /**
     * Only a step line is built here, so `expiryLine` stays null and `updateLines` skips the
     * countdown while signing in.
     */
    private LayoutElement buildSigningIn() {
        LinearLayout rows = LinearLayout.vertical().spacing(10);
        rows.defaultCellSetting().alignHorizontallyCenter();
        layout.addToContents(rows);

        rows.addChild(new LoadingDotsWidget(font, SIGNING_IN_TEXT));
        stepLine = rows.addChild(new CenteredLabel(lineWidth(), 9, Component.empty(), 0xFFA0A0A0));
        return rows;
    }

    private LayoutElement buildFailed() {
        LinearLayout rows = LinearLayout.vertical().spacing(10);
        rows.defaultCellSetting().alignHorizontallyCenter();
        layout.addToContents(rows);

        rows.addChild(new StringWidget(FAILED_TEXT.copy().withStyle(ChatFormatting.RED), font));

        // Wraps at 320 or at the window width minus 40, whichever is smaller.
        rows.addChild(new MultiLineTextWidget(errorMessage(), font).setMaxWidth(Math.min(320, width - 40)).setCentered(true));

        // Only an https help link from an AccountException gets a button.
        String help = failure instanceof AccountException error ? error.helpUrl() : null;
        if (help != null && help.startsWith("https://")) {
            // The link goes through `ConfirmLinkScreen`, which returns to this screen.
            rows.addChild(
                Button.builder(Component.translatableWithFallback("talrorix.ui.login.help", "Get Help"), button -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(help), true))
                    .width(150)
                    .build()
            );
        }
        return rows;
    }

    @Override
    public void tick() {
        super.tick();
        // Runs each tick, so the countdown label changes as soon as the whole second drops.
        updateLines();
    }

    @Override
    public void onClose() {
        // Cancels before switching screens. `removed` cancels as well, so leaving by any route
        // stops the login, and a second cancel does nothing once the future is done.
        cancelLogin();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        cancelLogin();
    }

    private void cancelLogin() {
        CompletableFuture<Account> current = login;
        if (current != null && !current.isDone()) {
            // Cancelling completes the future with a CancellationException; `onDone` then returns
            // without entering FAILED.
            current.cancel(true);
            DebugStats.inc("frontend.microsoftCancelled");
        }
    }

    /**
     * Clears everything left by a previous attempt before launching, so a retry never shows the
     * old code, failure or narration flag. The phase is set directly because `start` runs inside
     * `init`, before the layout exists.
     */
    private void start() {
        phase = Phase.REQUESTING;
        code = null;
        failure = null;
        expiryNarrated = false;
        step = LoginSteps.REQUESTING_CODE;

        DebugStats.inc("frontend.microsoftAttempts");

        // The callbacks fire off the render thread; nothing touches a widget outside minecraft.execute.
        CompletableFuture<Account> started = AccountManager.addMicrosoft(
            displayed -> minecraft.execute(() -> onCode(displayed)),
            step -> minecraft.execute(() -> onStep(step))
        );
        // The local `started` lets `onDone` tell its own future apart from whatever `login` holds
        // by the time the callback runs.
        login = started;
        started.whenComplete((account, error) ->
            minecraft.execute(() -> onDone(started, account, error))
        );
    }

    /**
     * The failed future is already done, so there is nothing to cancel; clearing `login` makes the
     * rebuild's `init` call `start` again.
     */
    private void retry() {
        login = null;
        rebuildWidgets();
    }

    /**
     * Ignores codes once the attempt has finished or been cleared.
     */
    private void onCode(AccountManager.DeviceCode displayed) {
        if (login == null || login.isDone()) {
            return;
        }

        code = displayed;
        // A replacement code gets its own expiry announcement.
        expiryNarrated = false;
        // A code moves the screen from REQUESTING and redraws it in WAITING. In any later phase it
        // just replaces the stored code.
        if (phase == Phase.REQUESTING || phase == Phase.WAITING) {
            setPhase(Phase.WAITING);
        }
    }

    private void onStep(AccountManager.LoginStep next) {
        if (next == null || login == null || login.isDone()) {
            return;
        }

        // True only on the step into RETRYING, so a run of RETRYING reports narrates once.
        boolean retrying = next == LoginSteps.RETRYING && step != LoginSteps.RETRYING;
        step = next;

        // The first step outside the waiting set switches to SIGNING_IN. Waiting steps, and later
        // steps while already signing in, only refresh the label; a waiting step during REQUESTING
        // leaves the phase as it is.
        if (!isWaitingStep(next) && phase != Phase.SIGNING_IN) {
            setPhase(Phase.SIGNING_IN);
        } else {
            updateLines();
            if (retrying) {
                narrateChange();
            }
        }
    }

    private void onDone(CompletableFuture<Account> which, Account account, Throwable error) {
        if (which != login) {
            // A completion from a login that was since retried or closed.
            return;
        }

        if (error != null) {
            // A failure may arrive wrapped in a CompletionException; the wrapped cause is what
            // gets classified and shown.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            // Cancellation comes only from leaving the screen, so it is not reported as a failure.
            if (cause instanceof CancellationException) {
                return;
            }

            failure = cause;
            DebugStats.inc("frontend.microsoftFailures");

            // AccountExceptions are shown to the player; anything else is unexpected and goes to the log.
            if (!(cause instanceof AccountException)) {
                Talrorix.LOG.warn("Microsoft sign-in failed", cause);
            }

            setPhase(Phase.FAILED);
            return;
        }

        DebugStats.inc("frontend.microsoftSignIns");

        // Signed in, but Xbox Live could not be reached yet.
        boolean unfinished = account instanceof MicrosoftAccount microsoft
            && microsoft.status() == MicrosoftAccount.Status.ERROR;

        SystemToast.addOrUpdate(
            minecraft.gui.toastManager(),
            TOAST,
            Component.translatableWithFallback("talrorix.ui.login.done.title", "Signed in"),
            unfinished
                ? Component.translatableWithFallback(
                    "talrorix.ui.login.done.unfinished",
                    "Xbox Live could not be reached; Talrorix finishes signing in when you join a server"
                )
                : Component.translatableWithFallback("talrorix.ui.login.done", "Joining Bedrock servers as %s", account.displayName())
        );

        // Goes back to the parent only if this screen is still shown; any other screen the player
        // has moved to stays.
        if (minecraft.gui.screen() == this) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * The phase is always stored, but the rebuild happens only while shown; otherwise `init`
     * builds from the new phase when the screen is shown again.
     */
    private void setPhase(Phase next) {
        phase = next;
        if (minecraft.gui.screen() == this) {
            rebuildWidgets();
            narrateChange();
        }
    }

    /// Narrates the screen again right away, if it is the one being shown.
    private void narrateChange() {
        if (minecraft.gui.screen() == this) {
            triggerImmediateNarration(true);
        }
    }

    private void updateLines() {
        if (stepLine != null) {
            stepLine.setMessage(stepText().copy().withStyle(step == LoginSteps.RETRYING ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }

        if (expiryLine != null && code != null) {
            // A countdown with 125 seconds left is formatted below as "2:05".
            long left = remainingSeconds(code, System.currentTimeMillis());

            // Announce the expiry once.
            if (left == 0 && !expiryNarrated) {
                expiryNarrated = true;
                narrateChange();
            }

            // The countdown stays on EXPIRED_TEXT once it reaches zero; nothing here requests a
            // new code.
            expiryLine.setMessage(
                left > 0
                    ? Component.translatableWithFallback("talrorix.ui.login.expires", "Code expires in %s", String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60))
                        .withStyle(ChatFormatting.GRAY)
                    : EXPIRED_TEXT.copy().withStyle(ChatFormatting.RED)
            );
        }
    }

    private Component stepText() {
        // The step's own key and English text, so a step the language file lacks still reads in
        // English.
        return Component.translatableWithFallback(step.translationKey(), step.english());
    }

    private Component errorMessage() {
        // Only an AccountException carries a message meant for the player; any other cause shows
        // the generic text.
        if (failure instanceof AccountException error) {
            return Component.translatableWithFallback(error.translationKey(), error.english());
        }

        return Component.translatableWithFallback(
            "talrorix.ui.login.failed.unknown",
            "Something went wrong while signing in. Try again in a moment."
        );
    }

    /// Opens the sign-in page in the browser.
    private void openLink() {
        try {
            // `URI.create` throws IllegalArgumentException on a malformed link, which is logged
            // instead of escaping the button handler.
            Blaze3D.openUri(URI.create(qrTarget()));
        } catch (IllegalArgumentException e) {
            Talrorix.LOG.warn("Bad verification link {}", qrTarget(), e);
        }
    }

    /// The direct link with the code filled in if it is https, otherwise the plain verification page.
    private String qrTarget() {
        // Needs a stored code, so it is only called from the WAITING layout and its buttons.
        String direct = code.directVerificationUri();
        return direct != null && direct.startsWith("https://") ? direct : code.verificationUri();
    }

    private int lineWidth() {
        // Example: a width of 300 gives 280, a width of 100 gives 100 because the floor lifts 80,
        // and a width of 800 gives 360.
        return Math.max(100, Math.min(360, width - 20));
    }

    /// The side of the QR code beside the instructions: whatever is left of the window after them, the lines and the
    /// paddings, capped at 120. `0` means there is no room for it and the screen keeps to one column.
    private int qrSize() {
        // Example: with a height of 240 and a width of 427, `byHeight` is 123 and `byWidth` is
        // 211, so the side is capped at 120. With a height of 170, `byHeight` is 53, below 60, so
        // the QR is dropped.
        int byHeight = height - 66 - 34 - 4 - 9 - 4;
        int byWidth = width - 20 - LEFT_WIDTH - 16;
        int side = Math.min(Math.min(byHeight, byWidth), 120);
        return side >= 60 ? side : 0;
    }

    static String displayHost(String uri) {
        // Shows a fixed host when the device code has no verification URI.
        if (uri == null) {
            return "microsoft.com/link";
        }

        String host = uri.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    @Override
    public Component getNarrationMessage() {
        // Screen narration is the title followed by the text of the current phase.
        return CommonComponents.joinForNarration(title, phaseNarration());
    }

    private Component phaseNarration() {
        return switch (phase) {
            case REQUESTING -> REQUESTING_TEXT;
            case SIGNING_IN -> CommonComponents.joinForNarration(SIGNING_IN_TEXT, stepText());
            case FAILED -> CommonComponents.joinForNarration(FAILED_TEXT, errorMessage());
            case WAITING -> {
                // Without a code, the WAITING narration falls back to the requesting text.
                if (code == null) {
                    yield REQUESTING_TEXT;
                }

                // The user code is spaced out, so "ABCD" is narrated as "A B C D".
                Component where = Component.translatableWithFallback(
                    "talrorix.ui.login.narration",
                    "Go to %s and enter the code %s",
                    displayHost(code.verificationUri()),
                    // Read the code character by character.
                    String.join(" ", code.userCode().split(""))
                );

                long left = remainingSeconds(code, System.currentTimeMillis());
                // Expiry takes precedence over a retry notice; otherwise the retry step is added
                // only while it is RETRYING.
                yield left == 0
                    ? CommonComponents.joinForNarration(where, EXPIRED_TEXT)
                    : step == LoginSteps.RETRYING ? CommonComponents.joinForNarration(where, stepText()) : where;
            }
        };
    }

    /**
     * These steps keep the waiting layout; `onStep` moves to SIGNING_IN on any other step.
     */
    static boolean isWaitingStep(AccountManager.LoginStep step) {
        return step == LoginSteps.REQUESTING_CODE || step == LoginSteps.WAITING_FOR_USER || step == LoginSteps.RETRYING;
    }

    /// Whole seconds until the code expires, never negative.
    static long remainingSeconds(AccountManager.DeviceCode code, long nowMillis) {
        // Integer division truncates, so 1999 ms left gives 1 and a past expiry gives 0 through
        // the max.
        return Math.max(0, (code.expiresAtMillis() - nowMillis) / 1000);
    }
}

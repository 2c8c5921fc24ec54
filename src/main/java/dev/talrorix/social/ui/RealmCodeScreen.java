/*
 * Walks one invite code through lookup, preview and acceptance, with the current `step` deciding
 * what `init` builds. Each transition sets fields and then calls `rebuildWidgets`, which runs
 * `init` again and lays out that step's widgets from scratch. `lookUp` and `accept` send
 * asynchronous requests through `RealmsService`. Every request, and every close or finish,
 * increments `ticket`, so only the answer to the latest request changes the screen. Leaving
 * through `finish` restores the parent screen and then passes the realm and the join choice to
 * `finished`.
 */
package dev.talrorix.social.ui;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.social.FriendService;
import dev.talrorix.social.Realm;
import dev.talrorix.social.RealmInvite;
import dev.talrorix.social.RealmsService;
import dev.talrorix.social.SocialText;

import java.util.function.BiConsumer;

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

/**
 * Where an invite becomes a membership. One screen does all of it: type a code, preview the realm
 * it names (name, owner, whether you are already in), and accept; then choose whether to connect
 * right away.
 */
public final class RealmCodeScreen extends Screen {

    /**
     * The state machine behind `init`: each constant has its own branch there, and ENTER and ERROR
     * share one.
     */
    private enum Step {
        /** Typing the code. */
        ENTER,
        /**
         * A lookup request is in flight, and only Cancel is offered.
         */
        CHECKING,
        /** A realm is named and may be accepted. */
        PREVIEW,
        /**
         * The accept request is in flight, and only Cancel is offered.
         */
        ACCEPTING,
        /** Accepted (or already a member), waiting to hear whether to connect. */
        DONE,
        /** The code, preview or accept failed; the form is back with the message under it. */
        ERROR
    }

    /**
     * Width of the code input box.
     */
    static final int WIDTH = 260;

    private final Screen parent;
    private final RealmsService realms;
    /** Called when the player leaves the finished step, with the realm and whether to connect. */
    private final BiConsumer<Realm, Boolean> finished;
    /**
     * A single layout reused across rebuilds; `init` empties it first so widgets from the previous
     * step do not pile up.
     */
    private final LinearLayout layout = LinearLayout.vertical().spacing(6);

    private Step step = Step.ENTER;
    /**
     * Kept apart from the box because the `EditBox` is recreated on every rebuild; this is how the
     * typed text survives a move to ERROR and back.
     */
    private String typed = "";
    /**
     * The parsed code from the last successful parse; `accept` sends this, not the raw typed text.
     */
    private String code;
    /**
     * PREVIEW and DONE dereference this, so they are entered only after a lookup or accept result
     * has set it.
     */
    private Realm realm;
    private String ownerName;
    /**
     * True when the lookup reports membership already; that skips PREVIEW and picks the "already"
     * message in DONE.
     */
    private boolean already;
    /**
     * Shown in red under the box and added to narration; only a successful parse clears it.
     */
    private Component problem;
    /** Guards the async steps: an answer arriving after the screen moved on or closed is dropped. */
    private int ticket;

    /**
     * Both are rebuilt by `init` and stay null when the current step has no such widget;
     * `keyPressed`, `setInitialFocus` and the responder check for that.
     */
    private EditBox box;
    private Button primary;

    public RealmCodeScreen(final Screen parent, final RealmsService realms, final BiConsumer<Realm, Boolean> finished) {
        super(SocialText.get("talrorix.social.realms.invite.title"));
        this.parent = parent;
        this.realms = realms;
        this.finished = finished;
    }

    @Override
    protected void init() {
        // `init` runs again on every rebuild and resize, so the old children must go.
        layout.removeChildren();
        layout.defaultCellSetting().alignHorizontallyCenter();

        layout.addChild(new StringWidget(this.title, this.font), s -> s.paddingBottom(4));
        // Cleared so that a box or button from the previous step cannot be acted on after this
        // step drops it.
        this.box = null;
        this.primary = null;
        // Capped at 300, otherwise a 20-pixel margin each side: a 280-wide screen gives 240.
        final int textWidth = Math.min(300, this.width - 40);

        switch (this.step) {
            case ENTER, ERROR -> {
                layout.addChild(text(SocialText.get("talrorix.social.realms.invite.hint").copy()
                    .withStyle(ChatFormatting.GRAY), textWidth));
                this.box = layout.addChild(new EditBox(this.font, WIDTH, 20,
                    SocialText.get("talrorix.social.realms.invite.hint")));
                this.box.setMaxLength(512);
                this.box.setValue(this.typed);
                // Only in ENTER does typing switch the button on or off.
                this.box.setResponder(value -> {
                    this.typed = value;
                    if (this.primary != null && this.step == Step.ENTER) {
                        this.primary.active = !value.isBlank();
                    }
                });
                if (this.problem != null) {
                    layout.addChild(text(this.problem.copy().withStyle(ChatFormatting.RED), textWidth));
                }
                this.primary = buttons(SocialText.get("talrorix.social.realms.invite.look_up"),
                    this::lookUp, CommonComponents.GUI_CANCEL);
                // Set from the kept text, so returning to the form with text still in it leaves
                // the button usable.
                this.primary.active = !this.typed.isBlank();
            }
            case CHECKING, ACCEPTING -> {
                final String key = this.step == Step.CHECKING
                    ? "talrorix.social.realms.invite.checking"
                    : "talrorix.social.realms.invite.accepting";
                layout.addChild(text(SocialText.get(key).copy().withStyle(ChatFormatting.GRAY),
                    textWidth));
                // Cancelling mid-request goes through `onClose`, which invalidates the pending
                // answer.
                layout.addChild(Button.builder(CommonComponents.GUI_CANCEL, b -> this.onClose())
                    .width(130).build(), s -> s.paddingTop(4));
            }
            case PREVIEW -> {
                describeRealm(textWidth);
                layout.addChild(text(SocialText.get("talrorix.social.realms.invite.preview").copy()
                    .withStyle(ChatFormatting.GRAY), textWidth));
                this.primary = buttons(SocialText.get("talrorix.social.realms.invite.accept"),
                    this::accept, CommonComponents.GUI_CANCEL);
            }
            case DONE -> {
                describeRealm(textWidth);
                final String key = this.already
                    ? "talrorix.social.realms.invite.already"
                    : "talrorix.social.realms.invite.accepted";
                layout.addChild(text(SocialText.get(key, realmName()), textWidth));
                // In DONE the secondary button reports the realm with `false` instead of just
                // closing.
                this.primary = buttons(SocialText.get("talrorix.social.realms.invite.join_now"),
                    () -> this.finish(true), CommonComponents.GUI_BACK);
                // Only an open, unexpired realm can be joined.
                this.primary.active = this.realm.open() && !this.realm.expired();
            }
        }

        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
    }

    /** A primary/secondary row under the current step; returns the primary. */
    private Button buttons(final Component primaryLabel, final Runnable onPrimary, final Component secondaryLabel) {
        // The secondary button checks the step at click time: in DONE it finishes without joining,
        // and otherwise it closes without calling `finished`.
        final LinearLayout row = layout.addChild(LinearLayout.horizontal().spacing(4),
            s -> s.paddingTop(4));
        final Button first = row.addChild(Button.builder(primaryLabel, b -> onPrimary.run())
            .width(128).build());
        row.addChild(Button.builder(secondaryLabel, b -> {
            if (this.step == Step.DONE) {
                this.finish(false);
            } else {
                this.onClose();
            }
        }).width(128).build());
        return first;
    }

    /** The realm being joined: its name, who made it, and any reason it cannot be joined. */
    private void describeRealm(final int textWidth) {
        layout.addChild(new StringWidget(Component.literal(realmName()), this.font));
        final String owner = this.ownerName != null
            ? SocialText.get("talrorix.social.realms.row.owner", this.ownerName).getString()
            : SocialText.get("talrorix.social.realms.row.unknown_owner").getString();
        layout.addChild(text(Component.literal(owner).withStyle(ChatFormatting.GRAY), textWidth));
        // Expiry is checked first, so an expired realm shows only that reason even when it is also
        // closed.
        if (this.realm.expired()) {
            layout.addChild(text(SocialText.get("talrorix.social.realms.why.expired").copy()
                .withStyle(ChatFormatting.RED), textWidth));
        } else if (!this.realm.open()) {
            layout.addChild(text(SocialText.get("talrorix.social.realms.why.closed").copy()
                .withStyle(ChatFormatting.RED), textWidth));
        }
    }

    /** The realm's own name, or a placeholder when it has none. */
    private String realmName() {
        // Falls back to the same text used for an unknown owner.
        return this.realm != null && this.realm.name() != null
            ? this.realm.name()
            : SocialText.get("talrorix.social.realms.row.unknown_owner").getString();
    }

    private MultiLineTextWidget text(final Component message, final int textWidth) {
        return new MultiLineTextWidget(message, this.font).setMaxWidth(textWidth).setCentered(true);
    }

    @Override
    protected void repositionElements() {
        this.layout.arrangeElements();
        // Sizes are computed first, then the whole column is centred on the screen.
        FrameLayout.centerInRectangle(this.layout, this.getRectangle());
    }

    @Override
    protected void setInitialFocus() {
        // Focus goes to the box so a player can type at once.
        if (this.box != null) {
            this.setInitialFocus(this.box);
        } else {
            super.setInitialFocus();
        }
    }

    @Override
    public boolean keyPressed(final KeyEvent e) {
        // Enter in the box runs the lookup directly, whether or not the primary button is active.
        if (e.isConfirmation() && this.box != null && this.getFocused() == this.box) {
            this.lookUp();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void onClose() {
        // Bumping the ticket makes any answer still in flight fail its check and be dropped.
        this.ticket++;
        this.minecraft.gui.setScreen(this.parent);
    }

    private void lookUp() {
        // A null result means the text holds no usable code, and no request is sent.
        final String parsed = RealmInvite.code(this.typed);
        if (parsed == null) {
            this.problem = SocialText.get("talrorix.social.realms.invite.bad_code");
            this.step = Step.ERROR;
            this.rebuildWidgets();
            return;
        }
        this.code = parsed;
        this.problem = null;
        this.step = Step.CHECKING;
        // For example, if the ticket was 3, this request carries 4; a Cancel raises it to 5, so
        // the later answer is ignored.
        final int mine = ++this.ticket;
        this.rebuildWidgets();
        this.realms.lookUp(this.code, result -> {
            if (mine != this.ticket) {
                return;
            }
            if (result.problem() != null) {
                fail(result.problem());
                return;
            }
            this.realm = result.realm();
            this.ownerName = result.ownerName();
            this.already = result.member();
            // A member goes straight to DONE, with no accept step.
            this.step = this.already ? Step.DONE : Step.PREVIEW;
            this.rebuildWidgets();
        });
    }

    private void accept() {
        this.step = Step.ACCEPTING;
        // Guarded the same way as the lookup.
        final int mine = ++this.ticket;
        this.rebuildWidgets();
        // Counts the attempt before any answer arrives.
        DebugStats.inc("social.realms.ui.inviteAccepts");
        this.realms.accept(this.code, result -> {
            if (mine != this.ticket) {
                return;
            }
            if (result.problem() != null) {
                fail(result.problem());
                return;
            }
            // Keep the owner from the lookup when the accept answer leaves it out.
            this.realm = result.realm();
            if (result.ownerName() != null) {
                this.ownerName = result.ownerName();
            }
            this.step = Step.DONE;
            this.rebuildWidgets();
        });
    }

    /** Back to the form with the failure named above the buttons. */
    private void fail(final FriendService.Problem failure) {
        // Falls back to the English text when the key has no translation.
        this.problem = Component.translatableWithFallback(
            failure.key(), failure.english(), failure.args().toArray());
        this.step = Step.ERROR;
        this.rebuildWidgets();
    }

    private void finish(final boolean join) {
        // Captured before leaving; the callback runs only after the parent is back on screen and
        // the ticket is bumped.
        final Realm chosen = this.realm;
        this.ticket++;
        this.minecraft.gui.setScreen(this.parent);
        this.finished.accept(chosen, join);
    }

    @Override
    public Component getNarrationMessage() {
        // While a failure is showing, it is read after the title.
        return this.problem == null
            ? this.title
            : CommonComponents.joinForNarration(this.title, this.problem);
    }
}

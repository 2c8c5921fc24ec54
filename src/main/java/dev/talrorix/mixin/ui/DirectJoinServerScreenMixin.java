package dev.talrorix.mixin.ui;

import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.server.EditionDetect;
import dev.talrorix.ui.server.ServerEdition;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a Java/Bedrock edition toggle to the Direct Connect screen, so a Bedrock server can be
 * joined from there.
 */
@Mixin(DirectJoinServerScreen.class)
public abstract class DirectJoinServerScreenMixin extends Screen {
    /** Width of the edition toggle. */
    @Unique
    private static final int TOGGLE_WIDTH = 64;

    @Shadow private EditBox ipEdit;
    @Shadow private Button selectButton;
    @Shadow @Final private ServerData serverData;
    @Shadow @Final private Screen lastScreen;

    @Unique
    private CycleButton<ServerEdition> talrorix$edition;
    /** The user changed the toggle: its value is now an answer, and must outlive every field edit. */
    @Unique
    private boolean talrorix$touched;
    /** A probe is in flight; nothing may connect until it resolves. */
    @Unique
    private CompletableFuture<Boolean> talrorix$probe;
    /** The address a verdict has been taken for -- editing past it must ask again. */
    @Unique
    private String talrorix$checkedAddress;

    /**
     * Never called; it exists only so the mixin can extend Screen.
     */
    protected DirectJoinServerScreenMixin(Component title) { super(title); }

    /**
     * This body and the one below are stubs that Mixin binds to the screen's own private methods.
     */
    @Shadow
    private void updateSelectButtonStatus() {
        throw new AssertionError();
    }

    @Shadow
    private void onSelect() {
        throw new AssertionError();
    }

    /** Narrows the address box and places the edition toggle beside it. */
    @Inject(method = "init", at = @At("TAIL"))
    private void talrorix$addEditionToggle(CallbackInfo ci) {
        // On first open, suggest the edition; never override the user's pick.
        if (talrorix$edition == null) talrorix$adoptKnownEdition(this.ipEdit.getValue());

        int centerX = this.width / 2;
        int rowLeftX = centerX - 100;
        // Narrowed to 132 so that, if the box starts at the row's left edge, it ends 4 pixels
        // before the toggle (132 + 4 + 64 = 200).
        this.ipEdit.setWidth(132);
        // The toggle is right-aligned in the 200-wide row, spanning from rowLeftX + 136 to
        // rowLeftX + 200.
        CycleButton<ServerEdition> toggle = this.addRenderableWidget(ServerEdition.button(this.serverData,
                rowLeftX + 200 - TOGGLE_WIDTH, this.ipEdit.getY(), TOGGLE_WIDTH, () -> {
                    // Any click pins the edition, so the responder stops re-adopting an edition
                    // from the address after this.
                    talrorix$touched = true;
                    updateSelectButtonStatus();
                }));
        // init runs again when the screen is resized, so this is replaced by the new button, and
        // the non-null value skips re-adoption above.
        talrorix$edition = toggle;
        ServerEdition.placeAfter(this, this.ipEdit, toggle);

        // Until the user picks an edition, editing the address re-adopts the edition a saved
        // entry or the address itself suggests.
        this.ipEdit.setResponder(value -> {
            if (!talrorix$touched) {
                talrorix$adoptKnownEdition(value);
                // Reads back the edition that the adopt call has just written into serverData.
                toggle.setValue(ServerEdition.of(this.serverData));
            }
            ServerEdition.follow(toggle, this.serverData, value, true);
            updateSelectButtonStatus();
        });
        // Refresh now that the toggle exists.
        ServerEdition.follow(toggle, this.serverData, this.ipEdit.getValue(), true);
        updateSelectButtonStatus();
    }

    /** Select enables only for an address that is well-formed for the chosen edition. */
    @Inject(method = "updateSelectButtonStatus", at = @At("TAIL"))
    private void talrorix$validateForEdition(CallbackInfo ci) {
        // Before init adds the toggle, `talrorix$edition` is still null; fall back to the server
        // entry's own edition.
        ServerEdition edition = talrorix$edition != null ? talrorix$edition.getValue() : ServerEdition.of(this.serverData);
        // Disabled while a probe is in flight, so a second Select can start neither a connection
        // nor another probe.
        this.selectButton.active = talrorix$probe == null
                && ServerEdition.isValidAddress(edition, this.ipEdit.getValue());
    }

    /** The saved entry keyed by this address, when there is one. */
    @Unique
    private ServerData talrorix$known(String address) {
        // Only a server-list parent has saved entries; any other parent, or a null list, yields
        // null.
        return lastScreen instanceof JoinMultiplayerScreen list && list.getServers() != null
                ? list.getServers().get(address) : null;
    }

    /**
     * Applies what an address already tells us: a saved entry that is Bedrock or was chosen by
     * hand, else the suggestion for the address, else Java.
     */
    @Unique
    private void talrorix$adoptKnownEdition(String address) {
        ServerData known = talrorix$known(address);
        // Bedrock entries and entries chosen by hand are kept. A Java entry that was not chosen by
        // hand defers to the address suggestion, and a null suggestion falls back to Java.
        ServerEdition edition = known != null && (ServerEdition.isBedrock(known) || ServerEdition.chosenByHand(known))
                ? ServerEdition.of(known)
                : ServerEdition.suggested(address);
        (edition == null ? ServerEdition.JAVA : edition).applyTo(this.serverData);
    }

    /**
     * Commits the chosen edition on Select. An address whose edition is not decided yet is probed
     * once before connecting.
     */
    @Inject(method = "onSelect", at = @At("HEAD"), cancellable = true)
    private void talrorix$commitEdition(CallbackInfo ci) {
        // Before init there is no toggle, so the vanilla onSelect runs unchanged.
        if (talrorix$edition == null) return;
        if (talrorix$probe != null) { ci.cancel(); return; } // Select pressed mid-probe: ignore
        String address = this.ipEdit.getValue();
        ServerEdition chosen = ServerEdition.effective(talrorix$edition.getValue(), address);
        ServerData known = talrorix$known(address);
        // The edition is decided when the user picked it, when it is Bedrock, or when the saved
        // entry was chosen by hand. Only a Java default is probed.
        boolean decided = talrorix$touched
                || chosen == ServerEdition.BEDROCK
                || known != null && ServerEdition.chosenByHand(known);
        // An undecided address is probed once; selecting the same address again connects anyway.
        if (!decided && !address.equals(talrorix$checkedAddress)) {
            ci.cancel();
            talrorix$check(address);
            return;
        }
        // Written into serverData before the vanilla onSelect continues, so the connection uses
        // the committed edition.
        chosen.applyTo(this.serverData);
        // Marks the entry so later visits keep its edition instead of the address suggestion.
        if (talrorix$touched) ServerEdition.setChosenByHand(this.serverData, true);
    }

    /**
     * Probes the address; when it answers, adopts a Bedrock verdict and selects again if the
     * screen and address are unchanged.
     */
    @Unique
    private void talrorix$check(String address) {
        // Recorded before probing, so a later Select on this address connects without probing
        // again, even if this probe fails.
        talrorix$checkedAddress = address;
        // The original label is kept so it can be restored when the probe answers.
        Component label = selectButton.getMessage();
        selectButton.setMessage(Component.translatableWithFallback("talrorix.ui.server.checking", "Checking server..."));
        Screen self = this;
        CompletableFuture<Boolean> probe = EditionDetect.probeAddress(address,
                EventLoopGroupHolder.remote(this.minecraft.options.useNativeTransport()));
        talrorix$probe = probe;
        // Select stays disabled while the probe is in flight.
        updateSelectButtonStatus();
        // Completion may arrive on a network thread, so the result is handled on the client
        // thread.
        probe.whenComplete((bedrock, error) -> this.minecraft.execute(() -> {
            // A result that is no longer the current probe is ignored.
            if (talrorix$probe != probe) return;
            talrorix$probe = null;
            selectButton.setMessage(label);
            // If the screen was closed or the address edited in the meantime, only the label and
            // button state are restored and nothing connects.
            if (this.minecraft.gui.screen() == self && this.ipEdit.getValue().equals(address)) {
                // A Java answer, or a null result after an error, leaves the edition as it is. A
                // pick the user made is never overridden.
                if (Boolean.TRUE.equals(bedrock) && !talrorix$touched) {
                    talrorix$edition.setValue(ServerEdition.BEDROCK);
                    ServerEdition.BEDROCK.applyTo(this.serverData);
                    DebugStats.inc("frontend.bedrockDetected");
                }
                updateSelectButtonStatus();
                // On re-entry the checked address matches, so an undecided Java address connects
                // instead of being probed again.
                if (selectButton.active) onSelect(); // re-enters with the probe cleared
            } else {
                updateSelectButtonStatus();
            }
        }));
    }

    /** Draws the edition label above the toggle. */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void talrorix$drawEditionLabel(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float a, CallbackInfo ci) {
        if (talrorix$edition != null) {
            // Drawn 16 pixels above the toggle and 1 pixel in from its left edge, in opaque grey.
            graphics.text(this.font, ServerEdition.NAME, talrorix$edition.getX() + 1,
                    talrorix$edition.getY() - 16, 0xFFA0A0A0);
        }
    }
}

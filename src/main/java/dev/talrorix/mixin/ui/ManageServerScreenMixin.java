package dev.talrorix.mixin.ui;

import dev.talrorix.ui.server.ServerEdition;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the add/edit dialog an edition toggle beside the address field.
 *
 * <p>The edition follows the typed address until the player sets the toggle by
 * hand (see {@link ServerEdition}); the Add button only accepts an address that
 * is valid for the chosen edition.
 */
@Mixin(ManageServerScreen.class)
public abstract class ManageServerScreenMixin extends Screen {

  /** Beside the address field rather than on a row of its own. */
  @Unique
  private static final int TOGGLE_WIDTH = 64;

  @Shadow
  private EditBox ipEdit;

  @Shadow
  private EditBox nameEdit;

  @Shadow
  private Button addButton;

  @Shadow
  @Final
  private ServerData serverData;

  @Unique
  private CycleButton<ServerEdition> talrorix$edition;

  /** Whether the player has chosen an edition. Until then the address picks it. */
  @Unique
  private boolean talrorix$touched;

  protected ManageServerScreenMixin(final Component title) {
    super(title);
  }

  @Shadow
  private void updateAddButtonStatus() {
    throw new AssertionError();
  }

  // The toggle sits on the address field's row, at the right end of the
  // 200-pixel content column, so the screen gains no extra row.
  @Inject(method = "init", at = @At("TAIL"))
  private void talrorix$addEditionToggle(final CallbackInfo ci) {
    // The content column is 200 pixels wide and centred, so a 400-wide screen gives left = 100.
    final int left = this.width / 2 - 100;

    // Narrow the address field to leave room for the toggle.
    this.ipEdit.setWidth(132);
    // The toggle comes right after the field in the widget order, which is the
    // Tab order.
    final CycleButton<ServerEdition> toggle =
        this.addRenderableWidget(ServerEdition.button(this.serverData, left + 200 - TOGGLE_WIDTH,
            this.ipEdit.getY(), TOGGLE_WIDTH, () -> {
              // A click marks the edition as chosen, so later typing no longer changes it, and
              // then Add is checked again.
              this.talrorix$touched = true;
              this.updateAddButtonStatus();
            }));
    this.talrorix$edition = toggle;
    ServerEdition.placeAfter(this, this.ipEdit, toggle);

    // setResponder keeps a single responder, so this one must also revalidate Add itself after it
    // updates the edition.
    this.ipEdit.setResponder(value -> {
      ServerEdition.follow(toggle, this.serverData, value, this.talrorix$touched);
      this.updateAddButtonStatus();
    });
    ServerEdition.follow(toggle, this.serverData, this.ipEdit.getValue(), true);
    // Validate again now that the toggle exists.
    this.updateAddButtonStatus();
  }

  // Add is only active for an address that is valid for the selected edition.
  @Inject(method = "updateAddButtonStatus", at = @At("TAIL"))
  private void talrorix$validateForEdition(final CallbackInfo ci) {
    // Vanilla init checks Add before the toggle exists; until then the edition already stored on
    // the server data is used.
    final ServerEdition edition = this.talrorix$edition != null ? this.talrorix$edition.getValue()
        : ServerEdition.of(this.serverData);
    // This replaces vanilla's address check for Add, so an address that is not valid for the
    // chosen edition keeps Add inactive; an empty name still keeps it inactive too.
    this.addButton.active = !this.nameEdit.getValue().isEmpty()
        && ServerEdition.isValidAddress(edition, this.ipEdit.getValue());
  }

  // The edition is written to the server data only when the player confirms.
  @Inject(method = "onAdd", at = @At("HEAD"))
  private void talrorix$commitEdition(final CallbackInfo ci) {
    if (this.talrorix$edition == null) {
      return;
    }
    // What gets written is the edition worked out from the toggle value together with the typed
    // address, not the raw toggle value.
    ServerEdition.effective(this.talrorix$edition.getValue(), this.ipEdit.getValue())
        .applyTo(this.serverData);
    // Only a toggle the player actually clicked counts as chosen by hand.
    if (this.talrorix$touched) {
      ServerEdition.setChosenByHand(this.serverData, true);
    }
  }

  // A small grey caption above the toggle.
  @Inject(method = "extractRenderState", at = @At("TAIL"))
  private void talrorix$drawEditionLabel(final GuiGraphicsExtractor graphics, final int mouseX,
      final int mouseY, final float partialTick, final CallbackInfo ci) {
    if (this.talrorix$edition != null) {
      // Drawn 12 pixels above the toggle and 1 pixel in from its left edge, in opaque grey (ARGB).
      graphics.text(this.font, ServerEdition.NAME, this.talrorix$edition.getX() + 1,
          this.talrorix$edition.getY() - 12, 0xFFA0A0A0);
    }
  }
}

package dev.talrorix.mixin.ui;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.AccountsScreen;
import dev.talrorix.ui.TalrorixSettingsScreen;
import dev.talrorix.ui.UiSprites;
import dev.talrorix.ui.server.BedrockLanDiscovery;
import dev.talrorix.ui.server.FeaturedServerEntry;
import dev.talrorix.ui.server.ServerEdition;
import dev.talrorix.ui.tabs.MultiplayerHeader;
import dev.talrorix.ui.tabs.MultiplayerTabHost;
import dev.talrorix.ui.widget.AccountButton;
import dev.talrorix.ui.widget.HintPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.server.LanServerDetection;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Additions to the multiplayer screen, laid over the vanilla widgets it
 * already has.
 *
 * <p>In the header: the Talrorix settings button and the account button.
 *
 * <p>When there are Bedrock lists, they are shown as tabs, and the vanilla
 * server widgets collected from the layout's {@code visitWidgets} are handed to
 * the tab host. Featured servers get a Copy button in place of Edit, a one-time
 * hint explains Bedrock support, and Bedrock LAN worlds are discovered while
 * the screen ticks.
 */
@Mixin(JoinMultiplayerScreen.class)
public abstract class JoinMultiplayerScreenMixin extends Screen implements MultiplayerTabHost.Owner {

  /** Width of the hint's Got it button. */
  @Unique
  private static final int HINT_BUTTON_WIDTH = 60;

  @Shadow
  @Final
  private HeaderAndFooterLayout layout;

  @Shadow
  private LanServerDetection.LanServerList lanServerList;

  @Shadow
  private ServerData editingServer;

  @Shadow
  protected ServerSelectionList serverSelectionList;

  @Shadow
  private ServerList servers;

  @Shadow
  private Button editButton;

  @Unique
  private AccountButton talrorix$accountButton;

  /** The settings pick in the header row, beside the account button. */
  @Unique
  private SpriteIconButton talrorix$settingsButton;

  /** The vanilla title, kept so it can be moved onto the header's title row. */
  @Unique
  private StringWidget talrorix$title;

  @Unique
  private HintPanel talrorix$hint;

  /** Kept beside the panel: the panel draws its own text, not its own buttons. */
  @Unique
  private Button talrorix$hintDismiss;

  @Unique
  private BedrockLanDiscovery talrorix$lan;

  @Unique
  private MultiplayerTabHost talrorix$tabs;

  /**
   * Copies the selected featured server into the user's list. Shown only when
   * a featured row is selected; every other row gets the usual Edit button.
   */
  @Unique
  private Button talrorix$copyButton;

  protected JoinMultiplayerScreenMixin(final Component title) {
    super(title);
  }

  @Shadow
  private void addServerCallback(final boolean result) {
    throw new AssertionError();
  }

  /** The live tabs, or null when there are none. */
  @Override
  public @Nullable MultiplayerTabHost talrorix$tabHost() {
    return talrorix$tabs;
  }

  /**
   * Prepares the tabs before the vanilla init builds the screen, so the header
   * height already allows for the tab bar.
   */
  @Inject(method = "init", at = @At("HEAD"))
  private void talrorix$prepareTabs(final CallbackInfo ci) {
    // Init can run more than once on the same screen, so any host from an earlier pass is told the
    // screen is hidden before it is replaced.
    if (talrorix$tabs != null) {
      talrorix$tabs.screenHidden();
    }
    talrorix$tabs = MultiplayerTabHost.create((JoinMultiplayerScreen) (Object) this);
    // This must be set before the vanilla init lays the screen out: 50 pixels leaves room for the
    // tab bar, and 33 is used when there are no tabs.
    this.layout.setHeaderHeight(talrorix$tabs != null
        ? MultiplayerHeader.HEIGHT
        : MultiplayerHeader.VANILLA_HEIGHT);
  }

  @Inject(method = "init", at = @At("TAIL"))
  private void talrorix$addHeaderButtons(final CallbackInfo ci) {
    final Screen self = this;
    this.talrorix$settingsButton = this.addRenderableWidget(SpriteIconButton.builder(
            Component.translatableWithFallback("talrorix.ui.settings.open", "Talrorix settings"),
            button -> this.minecraft.gui.setScreen(new TalrorixSettingsScreen(self)),
            true)
        .sprite(UiSprites.SETTINGS, 15, 15)
        .size(20, 20)
        .withTootip()
        .build());
    this.talrorix$accountButton = this.addRenderableWidget(new AccountButton(
        button -> this.minecraft.gui.setScreen(new AccountsScreen(self)),
        this::talrorix$layoutHeader));
    // The first StringWidget in the layout is the title; every other widget
    // belongs to the server list controls.
    this.talrorix$title = null;
    final List<AbstractWidget> serverWidgets = new ArrayList<>();
    this.layout.visitWidgets(widget -> {
      if (this.talrorix$title == null && widget instanceof final StringWidget title) {
        this.talrorix$title = title;
      } else {
        serverWidgets.add(widget);
      }
    });
    this.talrorix$copyButton = Button.builder(
            Component.translatableWithFallback("talrorix.ui.featured.copy", "Copy"),
            button -> this.talrorix$copyFeatured())
        .tooltip(Tooltip.create(Component.translatableWithFallback(
            "talrorix.ui.featured.copy.tooltip",
            "Adds this featured server to your own list, where you can rename, edit"
                + " and move it.")))
        .width(this.editButton.getWidth())
        .build();
    // Right after Edit in the widget order.
    serverWidgets.add(serverWidgets.indexOf(this.editButton) + 1, this.talrorix$copyButton);
    if (this.talrorix$tabs != null) {
      // The tab host adds and removes widgets through these callbacks, and it raises the hint so
      // that widgets it adds never cover the hint. The vanilla init already added the server widgets,
      // so they are taken off first and the host owns the only copy.
      serverWidgets.forEach(widget -> this.removeWidget(widget));
      this.talrorix$tabs.attach(serverWidgets,
          widget -> this.addRenderableWidget(widget),
          child -> this.removeWidget(child),
          this::talrorix$raiseHint);
    } else {
      // No tabs: the copy button is added directly, right after Edit.
      this.addRenderableWidget(this.talrorix$copyButton);
      ServerEdition.placeAfter(this, this.editButton, this.talrorix$copyButton);
    }
    // Sets the initial Edit/Copy state for whatever row is selected now.
    this.talrorix$showCopyButton();
    // The hint must exist before the header layout runs, because that layout also places the hint.
    this.talrorix$addHint();
    this.talrorix$layoutHeader();
  }

  @Inject(method = "repositionElements", at = @At("TAIL"))
  private void talrorix$repositionHeader(final CallbackInfo ci) {
    this.talrorix$layoutHeader();
    // The tab host is told the screen is shown only once it has a bar to show.
    if (this.talrorix$tabs != null && this.talrorix$tabs.bar() != null) {
      this.talrorix$tabs.screenShown();
    }
  }

  /** Places the settings and account buttons; the rules live in {@link MultiplayerHeader}. */
  @Unique
  private void talrorix$layoutHeader() {
    // The account button calls back into this method, and a reposition may also come before init
    // has built both buttons. Placement waits until both exist.
    if (this.talrorix$settingsButton == null || this.talrorix$accountButton == null) {
      return;
    }
    // Without a tab host the header is laid out as if there were a single tab.
    final int tabs = this.talrorix$tabs == null ? 1 : this.talrorix$tabs.tabCount();
    final MultiplayerHeader.Layout header = MultiplayerHeader.compute(
        this.width, this.font.width(this.title),
        this.talrorix$accountButton.preferredWidth(this.font), tabs);
    if (header.hasBar() && this.talrorix$title != null) {
      // With a tab bar the title moves onto the header's title row.
      this.talrorix$title.setY(header.title().top());
    }
    this.talrorix$settingsButton.setPosition(header.settings().left(), header.settings().top());
    this.talrorix$accountButton.setWidth(header.account().width());
    this.talrorix$accountButton.setPosition(header.account().left(), header.account().top());
    // Whether the account button is shown is decided by the header layout, so it can be hidden
    // even after init added it.
    this.talrorix$accountButton.visible = header.accountVisible();
    if (this.talrorix$tabs != null) {
      this.talrorix$tabs.place(header, this.width, this.height);
    }
    if (this.talrorix$copyButton != null) {
      // Where Edit sits; only one of the two is visible at a time.
      this.talrorix$copyButton.setPosition(this.editButton.getX(), this.editButton.getY());
      this.talrorix$copyButton.setWidth(this.editButton.getWidth());
    }
    this.talrorix$layoutHint();
  }

  /** Flips Edit/Copy whenever the selection moves. */
  @Inject(method = "onSelectedChange", at = @At("TAIL"))
  private void talrorix$pinnedSelection(final CallbackInfo ci) {
    this.talrorix$showCopyButton();
  }

  @Unique
  private void talrorix$showCopyButton() {
    if (this.talrorix$copyButton == null || this.editButton == null) {
      return;
    }
    // With no list, or with any selection other than a featured row, Edit is shown and Copy is
    // hidden.
    final boolean featured = this.serverSelectionList != null
        && this.serverSelectionList.getSelected() instanceof FeaturedServerEntry;
    this.talrorix$copyButton.visible = featured;
    this.editButton.visible = !featured;
  }

  /** The featured row's "Copy": opens ManageServerScreen prefilled with it. */
  @Unique
  private void talrorix$copyFeatured() {
    // The selection is checked again at click time, and nothing happens unless a featured row is
    // selected.
    if (!(this.serverSelectionList.getSelected() instanceof final FeaturedServerEntry featured)) {
      return;
    }
    DebugStats.inc("frontend.featuredCopies");
    // The featured entry becomes the server being added; addServerCallback
    // puts it into the user's list once the dialog is confirmed.
    this.editingServer = featured.server().entry();
    this.minecraft.gui.setScreen(new ManageServerScreen(this,
        Component.translatable("manageServer.add.title"),
        result -> this.addServerCallback(result),
        this.editingServer));
  }

  /** Adds the explainer hint, unless the player has already dismissed it. */
  @Unique
  private void talrorix$addHint() {
    // Cleared on every init so that a hint dismissed earlier is not raised again.
    this.talrorix$hint = null;
    this.talrorix$hintDismiss = null;
    if (TalrorixConfig.get().multiplayerHintDismissed) {
      return;
    }
    Component body = Component.translatableWithFallback("talrorix.ui.hint.body",
        "Add a Bedrock server like any other server: Talrorix recognises it, or set"
            + " its Edition to Bedrock. Your Bedrock account and Talrorix's settings"
            + " are the two buttons at the top right.");
    // The Friends sentence is added only when such a tab exists.
    if (this.talrorix$tabs != null && this.talrorix$tabs.has("friends")) {
      body = Component.empty().append(body).append(" ")
          .append(Component.translatableWithFallback("talrorix.ui.hint.friends",
              "Your Xbox friends' worlds are in the Friends tab."));
    }
    this.talrorix$hint = new HintPanel(
        this.font,
        Component.translatableWithFallback("talrorix.ui.hint.title", "Bedrock servers work here too"),
        body);
    this.talrorix$hintDismiss = Button.builder(
            Component.translatableWithFallback("talrorix.ui.hint.dismiss", "Got it"),
            button -> this.talrorix$dismissHint())
        .width(HINT_BUTTON_WIDTH).build();
    this.talrorix$raiseHint();
  }

  /**
   * Keeps the hint on top of the server list.
   *
   * <p>The hint and its button are re-added last so they draw above the list,
   * and moved to the front of {@code children()} so they receive input first.
   */
  @Unique
  private void talrorix$raiseHint() {
    if (this.talrorix$hint == null || this.talrorix$hintDismiss == null) {
      return;
    }
    // Removing and then re-adding puts both widgets last in the draw order, so they draw above the
    // list.
    this.removeWidget(this.talrorix$hint);
    this.removeWidget(this.talrorix$hintDismiss);
    this.addRenderableWidget(this.talrorix$hint);
    this.addRenderableWidget(this.talrorix$hintDismiss);
    final List<GuiEventListener> children = this.children();
    // Both are removed before being inserted, so they never appear twice in children(). The button
    // goes at index 0 and the panel at 1, so clicks on the button are not taken by the panel
    // beneath it.
    children.remove(this.talrorix$hintDismiss);
    children.remove(this.talrorix$hint);
    children.add(0, this.talrorix$hintDismiss);
    children.add(1, this.talrorix$hint);
  }

  /**
   * Puts the hint on the list and the button on the hint.
   *
   * <p>The panel is centred horizontally on the screen and sits against the
   * bottom of the server list, but never above the list's top.
   */
  @Unique
  private void talrorix$layoutHint() {
    if (this.talrorix$hint == null || this.talrorix$hintDismiss == null
        || this.serverSelectionList == null) {
      return;
    }
    // The hint is at most 300 pixels wide and keeps a 10-pixel margin on each side. A 250-wide
    // screen gives 230, and a 400-wide screen gives 300.
    final int hintWidth = Math.min(300, this.width - 20);
    this.talrorix$hint.fit(hintWidth, 20);
    // A few pixels above the list's bottom edge.
    final int bottom = this.serverSelectionList.getBottom() - 4;
    // Centred horizontally: width 400 and hint 300 put the left edge at 50. A hint taller than the
    // list is pinned 2 pixels below the list's top.
    this.talrorix$hint.setPosition((this.width - hintWidth) / 2,
        Math.max(this.serverSelectionList.getY() + 2, bottom - this.talrorix$hint.getHeight()));
    // The button's right edge sits 5 pixels inside the panel: right - 7 - 60 + 2 = right - 65.
    this.talrorix$hintDismiss.setPosition(
        this.talrorix$hint.getRight() - 7 - HINT_BUTTON_WIDTH
            + 2,
        this.talrorix$hint.buttonRowY());
  }

  @Unique
  private void talrorix$dismissHint() {
    // Saved at once so the hint stays dismissed on later visits to this screen.
    TalrorixConfig.get().multiplayerHintDismissed = true;
    TalrorixConfig.save();
    if (this.talrorix$hint != null) {
      this.removeWidget(this.talrorix$hint);
    }
    if (this.talrorix$hintDismiss != null) {
      this.removeWidget(this.talrorix$hintDismiss);
    }
    // Nulled so that the raise and layout calls do nothing from now on.
    this.talrorix$hint = null;
    this.talrorix$hintDismiss = null;
  }

  /** Lets the tabs handle a key before the screen does. */
  @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
  private void talrorix$tabKeys(final KeyEvent event, final CallbackInfoReturnable<Boolean> cir) {
    // A key the tabs handle cancels the vanilla handling and reports the key as consumed.
    if (this.talrorix$tabs != null && this.talrorix$tabs.keyPressed(event)) {
      cir.setReturnValue(true);
    }
  }

  /** Carries the by-hand edition flag from the edited copy to the selected entry. */
  @Inject(method = "editServerCallback", at = @At("HEAD"))
  private void talrorix$copyEditedChoice(final boolean result, final CallbackInfo ci) {
    // Only a confirmed edit of a regular online entry carries the flag over; any other row is left
    // alone.
    if (!result || this.editingServer == null
        || !(this.serverSelectionList.getSelected() instanceof ServerSelectionList.OnlineServerEntry entry)) {
      return;
    }
    ServerEdition.setChosenByHand(entry.getServerData(), ServerEdition.chosenByHand(this.editingServer));
  }

  /**
   * Carries an edition picked by hand in the direct connect dialog to the entry
   * with the same address that is already in the list.
   */
  @Inject(method = "directJoinCallback", at = @At("HEAD"))
  private void talrorix$copyDirectChoice(final boolean result, final CallbackInfo ci) {
    if (!result || this.editingServer == null || !ServerEdition.chosenByHand(this.editingServer)) {
      return;
    }
    // Looked up by address, and there may be no such entry.
    final ServerData existing = this.servers.get(this.editingServer.ip);
    // Nothing is done if the dialog's object is the listed entry itself, or if that entry is
    // already flagged. The list is saved only when a flag actually changes.
    if (existing == null || existing == this.editingServer || ServerEdition.chosenByHand(existing)) {
      return;
    }
    ServerEdition.setChosenByHand(existing, true);
    this.servers.save();
  }

  @Inject(method = "tick", at = @At("HEAD"))
  private void talrorix$tick(final CallbackInfo ci) {
    // The tabs tick even when there is no LAN list.
    if (this.talrorix$tabs != null) {
      this.talrorix$tabs.tick();
    }
    if (this.lanServerList == null) {
      return;
    }
    // Created once, on the first tick that has a LAN list, and reused after that.
    if (this.talrorix$lan == null) {
      this.talrorix$lan = new BedrockLanDiscovery(this.lanServerList);
    }
    this.talrorix$lan.tick();
  }

  @Inject(method = "removed", at = @At("HEAD"))
  private void talrorix$removed(final CallbackInfo ci) {
    if (this.talrorix$tabs != null) {
      this.talrorix$tabs.screenHidden();
    }
    if (this.talrorix$lan != null) {
      this.talrorix$lan.stop();
    }
  }
}

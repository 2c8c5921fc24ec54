package dev.talrorix.social.ui;

import dev.talrorix.account.Account;
import dev.talrorix.account.AccountManager;
import dev.talrorix.bridge.ServerDataExt;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.social.FriendJoin;
import dev.talrorix.social.FriendService;
import dev.talrorix.social.FriendWorld;
import dev.talrorix.social.FriendsList;
import dev.talrorix.social.Realm;
import dev.talrorix.social.RealmsList;
import dev.talrorix.social.RealmsService;
import dev.talrorix.social.SocialText;
import dev.talrorix.ui.AccountsScreen;
import dev.talrorix.ui.MultiplayerTabs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.layouts.Layout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

// The "Friends" tab in the multiplayer screen's tab bar: one card of friend and
// Realm rows plus its own footer (join / refresh / accounts / back). Service
// listeners only set a flag; the content is rebuilt on the next update.
public final class FriendsTab implements Tab, MultiplayerTabs.Hooks {

  // The card's width cap; below it (and on narrow windows) the card centres in
  // the tab content area.
  static final int MAX_CARD_WIDTH = 305;

  // Footer button width.
  static final int FOOTER_BUTTON = 152;
  // The in-card action button's width.
  static final int STATE_BUTTON = 150;

  private final JoinMultiplayerScreen screen;
  private final Minecraft minecraft;
  private final SocialClient client;

  private final FriendsListWidget list;
  // Footer: Join joins the selected friend row or Realm; Refresh asks the
  // services to re-fetch; Accounts opens the picker; Back closes the screen.
  private final Button join;
  private final Button refresh;
  private final Button accounts;
  private final Button back;

  // The in-card message button: retry or sign in, by message kind.
  private final OreButton action;

  /**
   * One shared instance, so the removeListener calls in hidden() match the addListener calls in
   * shown(). It only raises the flag. The rebuild waits for the next update().
   */
  private final Runnable listener = () -> dirty = true;
  private final LinearLayout layout = LinearLayout.vertical();
  private ScreenRectangle area = ScreenRectangle.empty();

  /**
   * Starts true so the first update() builds the content.
   */
  private boolean dirty = true;
  private boolean shown;
  private boolean joining;
  /**
   * Held in fields so the code can compare them by identity (actionTask == retryTask, retry ==
   * signInTask). Two separate method references would not compare equal.
   */
  private final Runnable retryTask = this::refreshNow;
  private final Runnable signInTask = this::openAccounts;
  private Runnable actionTask = retryTask;
  // The last Realms listing; rebuilt on every rebuild().
  private RealmsList realms;
  // The Realm awaiting its stories opt-in prompt, and a notice line shown in
  // the Realms section.
  private Long storiesPrompt;
  private Component realmsNotice;

  public FriendsTab(JoinMultiplayerScreen screen) {
    this.screen = screen;
    minecraft = Minecraft.getInstance();
    client = SocialClient.get();

    list = new FriendsListWidget(minecraft, new FriendsListWidget.Host() {

      @Override
      public void selectionChanged() {
        updateJoin();
      }

      @Override
      public boolean joining() {
        return joining;
      }

      @Override
      public void join(FriendsList.Row row) {
        FriendsTab.this.join(row);
      }

      @Override
      public void joinRealm(RealmsList.Row row) {
        FriendsTab.this.joinRealm(row);
      }
    });

    join = Button.builder(SocialText.get("talrorix.social.join"), button -> joinSelected())
        .width(FOOTER_BUTTON)
        .build();
    refresh = Button.builder(SocialText.get("talrorix.social.refresh"), button -> refreshNow())
        .width(FOOTER_BUTTON)
        .build();
    accounts = Button.builder(SocialText.get("talrorix.social.accounts"), button -> openAccounts())
        .width(FOOTER_BUTTON)
        .build();
    back = Button.builder(Component.translatable("gui.back"), button -> screen.onClose())
        .width(FOOTER_BUTTON)
        .build();

    action = new OreButton(STATE_BUTTON, SocialText.get("talrorix.social.retry"), button -> actionTask.run());
    action.visible = false;

    // Join stays off until updateJoin() finds a joinable selection.
    join.active = false;
  }

  // Adds the tab to the multiplayer screen.
  public static void register() {
    MultiplayerTabs.register("friends", SocialText.get("talrorix.social.tab"), FriendsTab::new);
  }

  @Override
  public Component getTabTitle() {
    // "Friends (N)" counts joinable and online friends.
    FriendsList friends = client.friends().view().list();
    if (friends == null) {
      return SocialText.get("talrorix.social.tab");
    }
    // Offline friends don't count: 2 joinable + 3 online gives "(5)", and 0 gives the bare title.
    int ready = friends.joinable().size() + friends.online().size();
    return ready == 0
        ? SocialText.get("talrorix.social.tab")
        : Component.empty().append(SocialText.get("talrorix.social.tab")).append(" (" + ready + ")");
  }

  public Component getTabExtraNarration() {
    return Component.empty();
  }

  @Override
  public void visitChildren(Consumer<AbstractWidget> consumer) {
    consumer.accept(list);
    consumer.accept(action);
    consumer.accept(join);
    consumer.accept(refresh);
    consumer.accept(accounts);
    consumer.accept(back);
  }

  @Override
  public void doLayout(ScreenRectangle area) {
    this.area = area;
    ScreenRectangle content = MultiplayerTabs.contentArea(area);
    int tabWidth = area.width();

    // The card: capped at MAX_CARD_WIDTH and aligned with the footer's left
    // button; when narrower or out of room, centred in the tab instead.
    int width = Math.min(MAX_CARD_WIDTH, Math.max(100, tabWidth - 18 - 8));
    int left = area.left() + tabWidth / 2 - FOOTER_BUTTON;
    // Falls back to centring when the card's right edge (left + width + 13) would come within 2 px
    // of the tab's right edge.
    if (width < MAX_CARD_WIDTH || left + width + 13 > area.right() - 2) {
      // The whole card spans width + 18, from left - 5 to left + width + 13. For a 200-wide tab:
      // width = max(100, 174) = 174, and left = area.left() + (200 - 192) / 2 + 5 = area.left() +
      // 9.
      left = area.left() + (tabWidth - (width + 18)) / 2 + 5;
    }
    int top = content.top() + 4;
    // The card keeps at least 40 px of height even when the content area is shorter.
    int bottom = Math.max(top + 40, content.bottom() - 4);
    list.place(left, width, left - 5, top, left + width + 13, bottom);

    // Footer: two centred rows of two buttons, Join and Refresh above,
    // Accounts and Back below.
    int[] footer = MultiplayerTabs.footerRows(area);
    // Two buttons with a 4 px gap, centred. For a 400-wide tab the left column starts at
    // area.left() + (400 - 308) / 2 = area.left() + 46.
    int footerLeft = area.left() + (tabWidth - (2 * FOOTER_BUTTON + 4)) / 2;
    join.setPosition(footerLeft, footer[0]);
    refresh.setPosition(footerLeft + FOOTER_BUTTON + 4, footer[0]);
    accounts.setPosition(footerLeft, footer[1]);
    back.setPosition(footerLeft + FOOTER_BUTTON + 4, footer[1]);
    // Runs after list.place(), because the button's position comes from the list's rows and
    // message.
    placeAction();
  }

  public Layout getLayout() {
    return layout;
  }

  @Override
  public void shown() {
    shown = true;
    // Cleared on show so joining works again after a join attempt leaves and returns to this
    // screen.
    joining = false;
    FriendService service = client.friends();
    // Listeners go in before syncAccount() and shown(), so any change those calls report is seen
    // and sets the flag.
    service.addListener(listener);
    // Pick up an account change made elsewhere before showing.
    service.syncAccount();
    service.shown();
    RealmsService realms = client.realms();
    realms.addListener(listener);
    realms.syncAccount();
    realms.shown();
    // A pending Realm stories opt-in is prompted from tick().
    storiesPrompt = realms.takePendingStories();
    dirty = true;
    update();
  }

  @Override
  public void hidden() {
    shown = false;
    client.friends().removeListener(listener);
    client.realms().removeListener(listener);
  }

  @Override
  public void tick() {
    // The services are ticked only while this tab is on screen.
    if (!shown) {
      return;
    }
    client.friends().tick();
    client.realms().tick();
    update();
    if (storiesPrompt != null) {
      long realmId = storiesPrompt;
      // Cleared before prompting, because promptStories() swaps the screen.
      storiesPrompt = null;
      promptStories(realmId);
    }
  }

  // The unmodified refresh shortcut key.
  @Override
  public boolean keyPressed(KeyEvent event) {
    // Any held modifier leaves the key unhandled and returns false.
    if (event.key() == 62
        && !event.hasShiftDown()
        && !event.hasControlDown()
        && !event.hasAltDown()) {
      refreshNow();
      return true;
    }
    return false;
  }

  boolean joining() {
    return joining;
  }

  void selectionChanged() {
    updateJoin();
  }

  // Joins a friend's world; worlds on a Realm go through the Realm's row.
  void join(FriendsList.Row row) {
    FriendWorld world = row.world();
    // The joining flag blocks a second join while one is under way.
    if (joining || world == null || !world.joinable()) {
      return;
    }
    // A Realm world with no matching Realm row does nothing, and joining stays false.
    if (world.onRealm()) {
      RealmsList.Row realmRow = realms == null ? null : realms.find(world.realmId());
      if (realmRow != null) {
        joinRealm(realmRow);
      }
      return;
    }
    joining = true;
    DebugStats.inc("social.ui.joins");
    ServerData entry = ServerDataExt.friendEntry(new FriendJoin(client.social(), world));
    screen.join(entry);
  }

  void joinRealm(RealmsList.Row row) {
    if (joining || row == null || !row.joinable()) {
      return;
    }
    joining = true;
    // Drops an earlier opt-in failure notice.
    realmsNotice = null;
    DebugStats.inc("social.ui.realmJoins");
    ServerData entry = ServerDataExt.realmEntry(client.realms().join(row));
    screen.join(entry);
  }

  private void joinSelected() {
    // A selected Realm row wins over a friend row.
    RealmsList.Row realmRow = list.selectedRealm();
    if (realmRow != null) {
      joinRealm(realmRow);
      return;
    }
    FriendsList.Row row = list.selectedRow();
    if (row != null) {
      join(row);
    }
  }

  private void refreshNow() {
    boolean friends = client.friends().refresh();
    boolean fetchedRealms = client.realms().refresh();
    // Counted only when at least one service started a fetch.
    if (friends || fetchedRealms) {
      DebugStats.inc("social.ui.refreshClicks");
    }
    update();
  }

  // Opens the Realm invite-code screen.
  private void openRealmCode() {
    DebugStats.inc("social.ui.realmCodeOpened");
    minecraft.gui.setScreen(new RealmCodeScreen(screen, client.realms(), this::afterInvite));
  }

  // Selects the Realm an invite added, and joins it when asked to.
  private void afterInvite(Realm realm, Boolean joinNow) {
    if (realm == null) {
      return;
    }
    list.select("realm:" + realm.id());
    // A null joinNow counts as no.
    if (Boolean.TRUE.equals(joinNow)) {
      joinRealm(client.realms().rowFor(realm, client.friends().view().list()));
    }
  }

  // Asks before opting in to the Realm's stories; accepting joins the Realm.
  private void promptStories(long realmId) {
    // The Realm may have left the listing since the prompt was queued. In that case nothing is
    // shown.
    RealmsList.Row row = realms == null ? null : realms.find(realmId);
    if (row == null) {
      return;
    }
    String name = row.realm().name() != null
        ? row.realm().name()
        : SocialText.get("talrorix.social.realms.row.unknown_owner").getString();
    minecraft.gui.setScreen(new ConfirmScreen(
        yes -> {
          // This screen comes back on both accept and cancel.
          minecraft.gui.setScreen(screen);
          if (yes) {
            client.realms().optInStories(realmId, problem -> {
              if (problem == null) {
                joinRealm(row);
              } else {
                // A failure shows as a notice in the Realms section.
                realmsNotice = problemText(problem);
                // The callback only marks the content dirty. The notice appears on the next
                // update().
                dirty = true;
              }
            });
          }
        },
        SocialText.get("talrorix.social.realms.stories.title"),
        SocialText.get("talrorix.social.realms.stories.body", name),
        SocialText.get("talrorix.social.realms.stories.accept"),
        CommonComponents.GUI_CANCEL));
  }

  private void openAccounts() {
    minecraft.gui.setScreen(new AccountsScreen(screen));
  }

  private void update() {
    if (dirty) {
      dirty = false;
      rebuild();
    }
    FriendService service = client.friends();
    FriendService.View view = service.view();
    // Refresh stays off without an account, while busy, or during the
    // services' wait.
    boolean busy = view.refreshing() && client.realms().view().refreshing();
    // The shorter of the two waits governs, so Refresh re-enables once either service's wait ends.
    long wait = Math.min(service.manualWaitMs(), client.realms().manualWaitMs());
    refresh.active = view.phase() != FriendService.Phase.NO_ACCOUNT
        && !busy
        && wait == 0;
    // The tooltip names the seconds left to wait.
    refresh.setTooltip(wait > 0
        && !busy
        && view.phase() != FriendService.Phase.NO_ACCOUNT
        ? net.minecraft.client.gui.components.Tooltip.create(
            SocialText.get("talrorix.social.refresh.wait", (wait + 999) / 1000))
        : null);
    // The in-card retry button follows the same wait.
    if (action.visible && actionTask == retryTask) {
      action.active = !view.refreshing() && wait == 0;
    }
    updateJoin();
  }

  private void updateJoin() {
    RealmsList.Row realmRow = list.selectedRealm();
    if (realmRow != null) {
      join.active = realmRow.joinable() && !joining;
      // "?" fills the version argument when the Realm reports none.
      join.setTooltip(realmRow.why() == null
          ? null
          : net.minecraft.client.gui.components.Tooltip.create(SocialText.get(realmRow.why().key,
              realmRow.realm().activeVersion() != null ? realmRow.realm().activeVersion() : "?")));
      return;
    }
    FriendsList.Row row = list.selectedRow();
    FriendWorld world = row == null ? null : row.world();
    join.active = world != null && world.joinable() && !joining;
    // The reason a world can't be joined shows as the button's tooltip; it
    // clears when there is none.
    Component why = world == null || world.why() == null
        ? null
        : SocialText.get(world.why().key, world.version() != null ? world.version() : "?");
    join.setTooltip(why == null
        ? null
        : net.minecraft.client.gui.components.Tooltip.create(why));
  }

  private void rebuild() {
    FriendService.View view = client.friends().view();
    RealmsService.View realmsView = client.realms().view();
    // Rebuilt from the current friends list, which the Realm rows are derived against.
    realms = client.realms().list(view.list());
    boolean realmsShown = realmsView.data() != null;
    List<FriendsListWidget.Item> items = new ArrayList<>();
    Component message = null;
    Component detail = null;
    boolean loading = false;
    Runnable retry = null;
    Component actionLabel = null;

    FriendsList list = view.list();
    switch (view.phase()) {
      case NO_ACCOUNT -> {
        message = SocialText.get("talrorix.social.state.no_account.title");
        detail = SocialText.get("talrorix.social.state.no_account");
        retry = signInTask;
        actionLabel = SocialText.get("talrorix.social.sign_in");
      }
      case LOADING -> {
        if (realmsShown) {
          // With Realms data at hand, show the rows instead of a loading card.
          items = rows(view, null);
        } else {
          detail = SocialText.get("talrorix.social.state.loading");
          loading = true;
        }
      }
      case ERROR -> {
        // A problem that needs a new sign-in replaces the Realm rows with the error card.
        if (realmsShown && (view.problem() == null || !view.problem().signIn())) {
          // Keep the Realms rows unless the problem needs a new sign-in.
          items = rows(view, null);
        } else {
          message = SocialText.get("talrorix.social.state.error.title");
          detail = problemText(view.problem());
          boolean signIn = view.problem() != null && view.problem().signIn();
          retry = signIn ? signInTask : retryTask;
          actionLabel = SocialText.get(signIn ? "talrorix.social.sign_in" : "talrorix.social.retry");
        }
      }
      case READY -> items = rows(view, list);
      default -> {
      }
    }
    // Order matters: the message is set before placeAction(), which reads the message's bottom
    // edge.
    this.list.show(items);
    this.list.message(message, detail, loading);
    // Without a retry or sign-in task, as in READY or a loading state, the button hides.
    action.visible = retry != null;
    if (retry != null) {
      actionTask = retry;
      action.setMessage(actionLabel);
      action.style(retry == signInTask ? OreButton.Style.PRIMARY : OreButton.Style.SECONDARY);
    }
    placeAction();
  }

  private List<FriendsListWidget.Item> rows(FriendService.View view, FriendsList list) {
    List<FriendsListWidget.Item> items = new ArrayList<>();
    // The selected account's own card comes first.
    Account active = AccountManager.selected();
    // Uses the list's self name, then the selected account's display name, then "?".
    String selfName = list == null || list.selfName() == null || list.selfName().isBlank()
        ? (active == null ? "?" : active.displayName())
        : list.selfName();
    items.add(this.list.new SelfCard(selfName, active));
    realmsSection(items);
    if (list == null) {
      // No friends list yet: a stale or loading notice stands in for it.
      items.add(note(view.phase() == FriendService.Phase.ERROR
          ? SocialText.get("talrorix.social.state.stale", problemText(view.problem()))
          : SocialText.get("talrorix.social.state.loading")));
      return items;
    }
    if (realms != null) {
      // Merges Realm ids into the friends list, which decides each world's Realm fields before the
      // sections read it.
      list = list.withRealms(realms.ids(), realms.joinableIds());
    }
    if (view.problem() != null) {
      items.add(note(SocialText.get("talrorix.social.state.stale", problemText(view.problem()))));
    }
    if (list.isEmpty()) {
      items.add(note(SocialText.get("talrorix.social.state.no_friends")));
      return items;
    }
    // Worlds are known, but none can be joined.
    if (list.joinable().isEmpty() && list.worldsKnown()) {
      items.add(note(SocialText.get("talrorix.social.state.nobody_joinable")));
    }
    section(
        items,
        list.joinable(),
        "talrorix.social.section.joinable",
        OreUi.JOINABLE_FILL,
        OreUi.TEXT);
    section(
        items,
        list.online(),
        "talrorix.social.section.online",
        OreUi.ONLINE_FILL,
        OreUi.TEXT_DARK);
    section(
        items,
        list.offline(),
        "talrorix.social.section.offline",
        OreUi.OFFLINE_FILL,
        OreUi.TEXT_DARK);
    return items;
  }

  // The Realms section: a header with the count, any notice or state line,
  // the Realm rows, and the invite row last.
  private void realmsSection(List<FriendsListWidget.Item> items) {
    RealmsService.View realmsView = client.realms().view();
    items.add(this.list.new Label(
        SocialText.get("talrorix.social.realms.section", realms == null ? 0 : realms.size()),
        0xFF8C4FC8,
        OreUi.TEXT));
    if (realmsNotice != null) {
      items.add(note(realmsNotice));
    }
    switch (realmsView.phase()) {
      case LOADING -> items.add(note(SocialText.get("talrorix.social.realms.state.loading")));
      case UNAVAILABLE -> items.add(note(problemText(realmsView.problem())));
      case ERROR -> items.add(note(
          SocialText.get("talrorix.social.realms.state.error", problemText(realmsView.problem()))));
      default -> {
      }
    }
    if (realms != null) {
      if (realmsView.problem() != null && realmsView.phase() == RealmsService.Phase.READY) {
        items.add(note(SocialText.get("talrorix.social.state.stale", problemText(realmsView.problem()))));
      }
      if (realms.rows().isEmpty()) {
        items.add(note(SocialText.get("talrorix.social.realms.state.empty")));
      }
      List<RealmsList.Row> rows = realms.rows();
      for (int i = 0; i < rows.size(); i++) {
        // The flag marks each group's last row.
        items.add(this.list.new RealmItem(rows.get(i), i == rows.size() - 1));
      }
    }
    // The invite row is off while Realms are unavailable or signed out.
    boolean available = realmsView.phase() != RealmsService.Phase.UNAVAILABLE
        && realmsView.phase() != RealmsService.Phase.NO_ACCOUNT;
    items.add(this.list.new ActionItem(
        SocialText.get("talrorix.social.realms.join_a_realm"),
        this::openRealmCode,
        available));
  }

  private void section(
      List<FriendsListWidget.Item> items,
      List<FriendsList.Row> rows,
      String key,
      int fill,
      int color) {
    // An empty group adds no header.
    if (rows.isEmpty()) {
      return;
    }
    items.add(list.new Label(SocialText.get(key, rows.size()), fill, color));
    for (int i = 0; i < rows.size(); i++) {
      items.add(list.new FriendItem(rows.get(i), i == rows.size() - 1));
    }
  }

  private FriendsListWidget.Item note(Component text) {
    // Notes wrap at the row width less 4, but never narrower than 60 px.
    return list.new Note(text, minecraft.font.split(text, Math.max(60, list.getRowWidth() - 4)));
  }

  // Centres the action button under the card's message.
  private void placeAction() {
    if (!action.visible) {
      return;
    }
    int centerX = list.getRowLeft() + list.getRowWidth() / 2;
    action.setPosition(centerX - STATE_BUTTON / 2, list.messageBottom(minecraft.font) + 8);
  }

  private static Component problemText(FriendService.Problem problem) {
    if (problem == null) {
      return SocialText.get("talrorix.social.error.network");
    }
    // A null problem reads as a network error.
    return Component.translatableWithFallback(problem.key(), problem.english(), problem.args().toArray());
  }
}

package dev.talrorix.ui.tabs;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.ui.MultiplayerTabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Hosts the tabs registered through {@link MultiplayerTabs} on the multiplayer screen, next to the Servers tab,
 * and keeps the visible tab informed when it is shown, hidden or ticked.
 */
public final class MultiplayerTabHost {

    /** A screen that carries a {@link MultiplayerTabHost}. */
    public interface Owner {
        @Nullable MultiplayerTabHost talrorix$tabHost();
    }

    /** @return the host the {@code screen} carries, or {@code null} if it carries no tabs. */
    public static @Nullable MultiplayerTabHost of(@Nullable Screen screen) {
        // Any screen that is not an Owner, null included, yields null. An Owner may also return
        // null when it carries no tabs.
        return screen instanceof Owner owner ? owner.talrorix$tabHost() : null;
    }

    /**
     * @return a host with the registered and enabled tabs, or {@code null} when none of them could be built
     */
    public static @Nullable MultiplayerTabHost create(@Nullable JoinMultiplayerScreen screen) {
        List<Contributed> tabs = new ArrayList<>();
        for (var registration : MultiplayerTabs.registered()) {
            if (!enabled(registration.id())) {
                continue;
            }

            // Catching Throwable means even errors thrown by a factory cost only that tab, not the
            // whole screen.
            try {
                // The factory gets the screen as given, so it may receive null.
                Tab tab = registration.factory().apply(screen);
                // A factory may return null to leave its tab out. That is not counted as a
                // failure.
                if (tab != null) {
                    tabs.add(new Contributed(registration.id(), tab));
                }
            } catch (Throwable t) {
                // A failing tab is skipped; the other tabs still work.
                DebugStats.inc("frontend.tabFailures");
                Talrorix.LOG.error("The multiplayer tab '{}' could not be created", registration.id(), t);
            }
        }
        // With nothing built there is no host, so callers must handle null and show the screen
        // without a tab bar.
        return tabs.isEmpty()
            ? null :
            new MultiplayerTabHost(
                tabs,
                () -> screen != null &&
                    screen.isInputCaptured(),
                TalrorixConfig::save
            );
    }

    /**
     * Whether the tab with this {@code id} may be built. The friends tab follows
     * {@link TalrorixConfig#friendsTab}; every other tab is always enabled.
     */
    static boolean enabled(String id) {
        // Only the id "friends" is gated. Any other id, whatever its name, is built.
        return !"friends".equals(id) || TalrorixConfig.get().friendsTab;
    }

    /** The registered tabs, in registration order. */
    private final List<Contributed> contributed;

    private final BooleanSupplier inputCaptured;
    private final Runnable saveSettings;

    /** Widgets the manager has added to the screen, so they can be removed again. */
    private final List<AbstractWidget> tabWidgets = new ArrayList<>();

    private TabManager manager;
    private BedrockTabBar bar;
    private ServersTab servers;
    private Consumer<AbstractWidget> add;
    private Consumer<AbstractWidget> remove;
    /** Run after a tab is selected or its widgets change. */
    private Runnable afterSwitch = () -> {
    };

    /** The area tabs are laid out in, kept for {@link #widgetsChanged}. */
    private ScreenRectangle area = ScreenRectangle.empty();

    /** {@code false} until {@link #attach} has run, so the initial selection is neither saved nor counted. */
    private boolean attached;
    /** Whether the screen is currently shown. */
    private boolean onScreen;
    /** The tab that was told it is shown, so it can be told when it is hidden. */
    private MultiplayerTabs.@Nullable Hooks showing;

    public MultiplayerTabHost(List<Contributed> contributed, BooleanSupplier inputCaptured, Runnable saveSettings) {
        // The host keeps its own copy, so later changes to the caller's list do not add or drop
        // tabs.
        this.contributed = List.copyOf(contributed);
        this.inputCaptured = inputCaptured;
        this.saveSettings = saveSettings;
    }

    /** How many tabs the bar offers, the Servers tab included. */
    public int tabCount() {
        // The +1 is the Servers tab, which is never in contributed.
        return contributed.size() + 1;
    }

    /** Whether a tab is offered under this {@code id}. */
    public boolean has(String id) {
        // "servers" always counts, even though no Contributed carries it.
        return "servers".equals(id) || find(id) != null;
    }

    private @Nullable Contributed find(@Nullable String id) {
        if (id == null) {
            return null;
        }

        for (Contributed tab : contributed) {
            if (tab.id().equals(id)) {
                return tab;
            }
        }

        return null;
    }

    /**
     * Builds the tab manager and the tab bar, adds the bar to the screen, selects the Servers tab and then the tab
     * remembered in {@link TalrorixConfig#multiplayerTab}, if it is still offered.
     *
     * @param serverWidgets the widgets that make up the Servers tab.
     * @param add           how a widget enters the screen.
     * @param remove        how a widget leaves it.
     * @param afterSwitch   run after a tab is selected or its widgets change.
     */
    public void attach(
        List<AbstractWidget> serverWidgets,
        Consumer<AbstractWidget> add,
        Consumer<AbstractWidget> remove,
        Runnable afterSwitch
    ) {
        this.add = add;
        this.remove = remove;
        this.afterSwitch = afterSwitch;
        servers = new ServersTab(serverWidgets);
        // Widget adds and removes go through tabWidgets, so the host can take back exactly what
        // the manager put on the screen.
        manager = new TabManager(this::addTabWidget, this::removeTabWidget, this::selected, this::deselected);

        // The Servers tab comes first, then the registered tabs in order.
        List<TabButton> buttons = new ArrayList<>();
        List<Tab> tabs = new ArrayList<>();
        buttons.add(new BedrockTabButton(manager, servers, 120));
        tabs.add(servers);
        for (Contributed tab : contributed) {
            buttons.add(new BedrockTabButton(manager, tab.tab(), 120));
            tabs.add(tab.tab());
        }

        bar = new BedrockTabBar(manager, buttons, tabs, servers);
        ((Consumer) add).accept(bar);
        // This runs while attached is still false, so selected() neither saves "servers" over the
        // remembered id nor counts a switch. onScreen is also still false, so no tab is told it is
        // shown yet.
        manager.setCurrentTab(servers, false, false);

        // A remembered tab that is no longer offered leaves Servers selected.
        Contributed remembered = find(TalrorixConfig.get().multiplayerTab);
        if (remembered != null) {
            // This is still before attached is set, so restoring the remembered tab is not written
            // back or counted.
            manager.setCurrentTab(remembered.tab(), false);
        }
        // The flag must be set before screenShown(). From here on, every selection is saved and
        // counted, and only the final current tab gets shown().
        attached = true;
        screenShown();
    }

    /** Places the bar for the given header and hands the manager the area tabs are laid out in. */
    public void place(MultiplayerHeader.Layout header, int screenWidth, int screenHeight) {
        // Before attach this does nothing, and area stays empty.
        if (bar == null) {
            return;
        }
        area = header.tabArea(screenWidth, screenHeight);
        bar.place(header, area, MultiplayerTabs.FOOTER_HEIGHT);
        manager.setTabArea(area);
    }

    /** The screen is shown: tells the current tab. */
    public void screenShown() {
        onScreen = true;
        show();
    }

    /** The screen is hidden: tells the tab that was shown. */
    public void screenHidden() {
        // The shown tab is hidden first. hide() also clears showing, so the next screenShown() can
        // fire shown() again.
        hide();
        onScreen = false;
    }

    /** Forwards the screen tick to the shown tab. */
    public void tick() {
        // The field is read once, so the null check and the call see the same tab.
        MultiplayerTabs.Hooks hooks = showing;
        if (hooks != null) {
            hooks.tick();
        }
    }

    /**
     * Lets the bar handle the key first. Without modifiers and while no input is captured, {@code /} steps to the
     * previous tab and {@code 0} to the next one. Otherwise the key goes to the shown tab.
     *
     * @return whether the key was handled.
     */
    public boolean keyPressed(KeyEvent event) {
        if (bar == null) {
            return false;
        }
        if (bar.keyPressed(event)) {
            return true;
        }

        boolean plain = !event.hasShiftDown() && !event.hasControlDown() && !event.hasAltDown() && !event.hasControlDownWithQuirk();
        // While a text field or similar captures input, typing / or 0 must reach it rather than
        // switch tabs.
        if (plain && !inputCaptured.getAsBoolean()) {
            // If the bar does not step, the key falls through to the shown tab.
            if (event.key() == GLFW.GLFW_KEY_SLASH && bar.step(-1)) {
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_0 && bar.step(1)) {
                return true;
            }
        }

        MultiplayerTabs.Hooks hooks = showing;
        return hooks != null && hooks.keyPressed(event);
    }

    /**
     * Selects the tab offered under {@code id}.
     *
     * @return whether there was such a tab.
     */
    public boolean select(String id) {
        if (manager == null) {
            return false;
        }

        // find only covers the registered tabs; Servers is matched by its id.
        Contributed found = find(id);
        // "servers" is checked first, so a registered tab with that id cannot be selected through
        // here.
        Tab tab = "servers".equals(id) ? servers : found == null ? null : found.tab();
        if (tab == null) {
            return false;
        }

        // After attach, this goes through selected(), which saves the choice as the remembered
        // tab.
        manager.setCurrentTab(tab, false);
        return true;
    }

    /** @return the id of the current tab ({@code "servers"} for the Servers tab). */
    public String currentId() {
        // Before attach there is no manager, and the answer is "servers".
        Tab current = manager == null ? null : manager.getCurrentTab();
        for (Contributed tab : contributed) {
            if (tab.tab() == current) {
                return tab.id();
            }
        }
        return "servers";
    }

    /** @return the tab bar, or {@code null} before {@link #attach}. */
    public @Nullable BedrockTabBar bar() {
        return bar;
    }

    /** @return the area tabs are laid out in. */
    public ScreenRectangle area() {
        return area;
    }

    /**
     * Brings the screen in line with the current tab's children after the tab changed them: removes widgets it no
     * longer has, adds new ones, lays the tab out again and runs {@code afterSwitch}. Does nothing for the Servers
     * tab or a tab that is not current.
     */
    public void widgetsChanged(Tab tab) {
        // The Servers tab's widgets are placed by the screen itself. A tab that is not current
        // must not put widgets on screen.
        if (manager == null || manager.getCurrentTab() != tab || tab == servers) {
            return;
        }

        Set<AbstractWidget> now = children(tab);

        // Stale widgets go before new ones come; membership is by identity.
        for (AbstractWidget widget : List.copyOf(tabWidgets)) {
            if (!now.contains(widget)) {
                removeTabWidget(widget);
            }
        }
        for (AbstractWidget widget : now) {
            if (!tabWidgets.contains(widget)) {
                addTabWidget(widget);
            }
        }

        tab.doLayout(area);
        afterSwitch.run();
    }

    /** Adds a widget to the screen and remembers it. */
    private void addTabWidget(AbstractWidget widget) {
        // A widget is remembered once, but it is passed to add on every call.
        if (!tabWidgets.contains(widget)) {
            tabWidgets.add(widget);
        }
        add.accept(widget);
    }

    /** Removes a widget from the screen and forgets it. */
    private void removeTabWidget(AbstractWidget widget) {
        tabWidgets.remove(widget);
        remove.accept(widget);
    }

    /** A tab was left: the shown tab is hidden. */
    private void deselected(@Nullable Tab tab) {
        // tab is null when nothing was current before, such as the first selection in attach.
        if (tab != null) {
            hide();
        }
    }

    /**
     * A tab was selected: removes widgets it does not own, saves the selection once attached, then shows the tab.
     */
    private void selected(Tab tab) {
        Set<AbstractWidget> current = children(tab);

        // Any remembered widget that is not a child of the new tab is taken off the screen. The
        // loop walks a copy because removal edits tabWidgets.
        for (AbstractWidget widget : List.copyOf(tabWidgets)) {
            if (!current.contains(widget)) {
                removeTabWidget(widget);
            }
        }

        if (attached) {
            String id = currentId();
            TalrorixConfig config = TalrorixConfig.get();
            // The config is written only when the id actually changes, so reselecting the same tab
            // does not save.
            if (!id.equals(config.multiplayerTab)) {
                // Remembered for the next time the screen opens.
                config.multiplayerTab = id;
                saveSettings.run();
            }
            DebugStats.inc("frontend.tabSwitches");
        }
        // deselected() has already run hide(), so at most one tab is told it is shown at a time.
        show();
        afterSwitch.run();
    }

    /** Tells the current tab it is shown, if the screen is shown and no tab has been told yet. */
    private void show() {
        // shown() fires only while the screen is visible, after attach, and at most once until
        // hide().
        if (!onScreen || showing != null || manager == null) {
            return;
        }

        // A tab that does not implement Hooks, such as Servers, gets no callbacks, and showing
        // stays null.
        if (manager.getCurrentTab() instanceof MultiplayerTabs.Hooks hooks) {
            showing = hooks;
            hooks.shown();
        }
    }

    /** Fires {@link MultiplayerTabs.Hooks#hidden}, once per {@link #show}. */
    private void hide() {
        MultiplayerTabs.Hooks hooks = showing;
        // showing is cleared before hidden() runs, so a re-entrant hide() cannot fire it twice.
        showing = null;
        if (hooks != null) {
            hooks.hidden();
        }
    }

    private static Set<AbstractWidget> children(Tab tab) {
        // The set is keyed by identity, so two equal but distinct widgets are kept and removed
        // separately.
        Set<AbstractWidget> widgets = Collections.newSetFromMap(new IdentityHashMap<>());
        tab.visitChildren(widgets::add);
        return widgets;
    }

    /**
     * A registered tab and its id.
     *
     * @param id  the id the tab was registered under.
     * @param tab the tab.
     */
    public record Contributed(String id, Tab tab) {
        public Contributed {
            // Null parts are refused here, so find() and currentId() never meet a null id or tab.
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(tab, "tab");
        }
    }
}

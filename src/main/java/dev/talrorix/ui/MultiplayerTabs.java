package dev.talrorix.ui;

import dev.talrorix.Talrorix;
import dev.talrorix.ui.tabs.MultiplayerTabHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/// The registry of extra tabs in the multiplayer screen.
///
/// A registered [Tab] is built per screen by its factory; the hosting screen shows it next to the server list.
public final class MultiplayerTabs {
    /// The server list itself, which is not a registration: it is the tab that is open when no registered one is.
    public static final String SERVERS = "servers";

    /// The id of the Friends tab.
    public static final String FRIENDS = "friends";

    /// The band the hosting screen reserves under the tab: two rows of buttons and the gap between them.
    public static final int FOOTER_HEIGHT = 60;
    /**
     * The two rows take 8 + 20 + 4 + 20 = 52 of the 60, leaving 8 below the second row.
     */
    public static final int FOOTER_ROW = 20;
    public static final int FOOTER_SPACING = 4;

    /**
     * Copy-on-write, so registering during iteration in isRegistered or registered() gives no
     * ConcurrentModificationException.
     */
    private static final List<Registration> TABS = new CopyOnWriteArrayList<>();

    private MultiplayerTabs() {}

    /// A registered tab: its id, its title and the factory that builds it for a screen.
    public record Registration(String id, Component title, Function<JoinMultiplayerScreen, Tab> factory) {
        public Registration {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(title, "title");
            Objects.requireNonNull(factory, "factory");
        }
    }

    /// Optional callbacks a tab can implement for the host: when it is shown or hidden, each tick, and key presses.
    public interface Hooks {
        default void shown() {}

        default void hidden() {}

        default void tick() {}

        default boolean keyPressed(KeyEvent event) {
            return false;
        }
    }

    public static void register(String id, Component title, Function<JoinMultiplayerScreen, Tab> factory) {
        Registration registration = new Registration(id, title, factory);
        // "servers" is reserved for the server list, which is always present and never registered.
        if (SERVERS.equals(registration.id())) {
            throw new IllegalArgumentException('"' + SERVERS + "\" is the server list's own tab");
        }

        // Re-registration replaces by id.
        TABS.removeIf(existing -> existing.id().equals(registration.id()));
        TABS.add(registration);
        Talrorix.LOG.debug("Multiplayer tab '{}' registered", registration.id());
    }

    public static void unregister(String id) {
        TABS.removeIf(existing -> existing.id().equals(id));
    }

    /// A copy of the registrations, in registration order.
    public static List<Registration> registered() {
        // A fresh list; changing it does not touch the registry.
        return new ArrayList<>(TABS);
    }

    public static boolean isRegistered(String id) {
        for (Registration registration : TABS) {
            if (registration.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /// A tab's widgets changed; tells the host on the current screen, if there is one.
    public static void widgetsChanged(Tab tab) {
        MultiplayerTabHost host = MultiplayerTabHost.of(Minecraft.getInstance().gui.screen());
        if (host != null) {
            host.widgetsChanged(tab);
        }
    }

    /// The rows the footer buttons are placed on, top to bottom.
    public static int[] footerRows(ScreenRectangle area) {
        // Example: an area whose bottom is 300 puts the strip at 240 and the rows at 248 and 272.
        int stripTop = area.bottom() - FOOTER_HEIGHT;
        int first = stripTop + 8;
        return new int[]{first, first + FOOTER_ROW + FOOTER_SPACING};
    }

    /// The band the tab is handed: everything above the footer.
    public static ScreenRectangle contentArea(ScreenRectangle area) {
        // Never negative: an area shorter than the footer gives a zero-height band.
        return new ScreenRectangle(area.left(), area.top(), area.width(), Math.max(0, area.height() - FOOTER_HEIGHT));
    }
}

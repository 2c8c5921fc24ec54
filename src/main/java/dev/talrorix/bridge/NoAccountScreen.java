package dev.talrorix.bridge;

import dev.talrorix.Talrorix;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.function.Function;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.FrameLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Shown when joining a Bedrock server needs an account: explains the problem
 * and offers ways out.
 *
 * <p>The retry button reuses the client's own join flow for the same
 * {@code ServerData}.</p>
 */
public final class NoAccountScreen extends Screen {

    /**
     * Volatile because it can be installed from any thread and is read on each init.
     */
    private static volatile Function<Screen, Screen> accountsScreen;

    private final Screen parent;
    private final ServerData server;
    private final Component message;

    /** Optional help page offered by a button. */
    private final @Nullable URI helpPage;

    private final LinearLayout layout = LinearLayout.vertical();

    public NoAccountScreen(Screen parent, ServerData server) {
        this(parent, server,
                Component.translatableWithFallback("talrorix.bridge.no_account.title", "Bedrock account needed"),
                Component.translatableWithFallback("talrorix.bridge.no_account.message",
                        "Bedrock servers need a Microsoft account or an offline profile. "
                                + "Add one in Talrorix's accounts, then join again."),
                null);
    }

    /** For callers with their own title, message and help page. */
    public NoAccountScreen(Screen parent, ServerData server, Component title, Component message,
                           @Nullable URI helpPage) {
        super(title);
        this.parent = parent;
        this.server = server;
        this.message = message;
        this.helpPage = helpPage;
    }

    /**
     * Install the factory for the accounts screen.
     *
     * <p>The factory wins over the built-in reflective lookup.</p>
     */
    public static void setAccountsScreen(Function<Screen, Screen> factory) {
        accountsScreen = factory;
    }

    @Override
    protected void init() {
        layout.defaultCellSetting().alignHorizontallyCenter().padding(10);

        layout.addChild(new StringWidget(title, font));
        // Width minus 50 leaves a 25 pixel margin on each side.
        layout.addChild(new MultiLineTextWidget(message, font).setMaxWidth(width - 50).setCentered(true));

        // The tighter padding applies to the buttons added below.
        layout.defaultCellSetting().padding(2);

        // Resolved on each init; with no factory the manage button is left out.
        Function<Screen, Screen> factory = factory();
        if (factory != null) {
            layout.addChild(Button.builder(
                    Component.translatableWithFallback("talrorix.bridge.no_account.manage", "Manage accounts"),
                    button -> minecraft.gui.setScreen(factory.apply(this))).width(200).build());
        }

        if (helpPage != null) {
            layout.addChild(Button.builder(
                    Component.translatableWithFallback("talrorix.bridge.no_account.help", "Open help page"),
                    ConfirmLinkScreen.confirmLink(this, helpPage)).width(200).build());
        }

        layout.addChild(Button.builder(
                Component.translatableWithFallback("talrorix.bridge.no_account.retry", "Join server"),
                button -> ConnectScreen.startConnecting(parent, minecraft, ServerAddress.parseString(server.ip),
                        server, false, null)).width(200).build());

        layout.addChild(Button.builder(CommonComponents.GUI_BACK, button -> onClose()).width(200).build());

        layout.arrangeElements();
        layout.visitWidgets(this::addRenderableWidget);
        // Centered only after arranging, when the layout's size is known.
        repositionElements();
    }

    @Override
    protected void repositionElements() {
        FrameLayout.centerInRectangle(layout, getRectangle());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /** The installed factory, else the accounts screen when its class is present. */
    private static Function<Screen, Screen> factory() {
        Function<Screen, Screen> factory = accountsScreen;
        if (factory != null) return factory;
        try {
            // Looked up by name so this class does not link against the
            // accounts screen; null when it is absent.
            Constructor<?> constructor = Class.forName("dev.talrorix.ui.AccountsScreen")
                    .getConstructor(Screen.class);
            return parent -> {
                try {
                    return (Screen) constructor.newInstance(parent);
                } catch (ReflectiveOperationException e) {
                    Talrorix.LOG.error("Could not open the accounts screen", e);
                    // Fall back to the screen the button was pressed on.
                    return parent;
                }
            };
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}

// Stand-in for the Minecraft 26.x client (not served here): only what the mod uses.
package net.minecraft.client.gui.screens;

import java.net.URI;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final URI uri;

    public ConfirmLinkScreen(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, URI uri) {
        super(callback, Component.translatable("chat.link.confirmTrusted"), Component.literal(uri.toString()));
        this.uri = uri;
    }

    public static Button.OnPress confirmLink(Screen lastScreen, URI uri) {
        return button -> confirmLinkNow(lastScreen, uri, true);
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        confirmLinkNow(lastScreen, uri, true);
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
        var minecraft = lastScreen.minecraft;
        // The callback only returns to lastScreen and trusted is ignored; the game opens the link
        // once confirmed.
        minecraft.gui.setScreen(new ConfirmLinkScreen(confirmed -> minecraft.gui.setScreen(lastScreen), uri));
    }
}

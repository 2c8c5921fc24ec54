package dev.talrorix.ui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bridge.NoAccountScreen;
import dev.talrorix.ui.debug.TalrorixDebugEntry;
import dev.talrorix.ui.server.BedrockServerPing;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/// Boots up the user interface.
public final class UiInit {
    private static KeyMapping openSettings;
    private static KeyMapping openAccounts;

    private UiInit() {}

    public static void init() {
        // Lets the bridge open the accounts screen.
        NoAccountScreen.setAccountsScreen(AccountsScreen::new);

        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("talrorix", "talrorix"));

        // Both keys are unbound by default.
        openSettings = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.talrorix.settings", InputConstants.UNKNOWN.getValue(), category));
        openAccounts = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.talrorix.accounts", InputConstants.UNKNOWN.getValue(), category));

        // The key handling runs at the end of each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(UiInit::onEndTick);

        // The F3 entry is optional; a failure here must not stop the rest from loading.
        try {
            TalrorixDebugEntry.register();
        } catch (Throwable t) {
            Talrorix.LOG.warn("Talrorix's F3 entry could not be registered; the debug overlay setting will do nothing", t);
        }

        TalrorixConfig.addListener(UiInit::onSettingsSaved);
    }

    private static void onEndTick(Minecraft minecraft) {
        // Each loop drains every press queued since the last tick. The instanceof check keeps
        // extra presses from stacking copies of the screen.
        while (openSettings.consumeClick()) {
            // Do not open the screen on top of itself.
            if (!(minecraft.gui.screen() instanceof TalrorixSettingsScreen)) {
                // The screen that was open becomes the parent to return to.
                minecraft.gui.setScreen(new TalrorixSettingsScreen(minecraft.gui.screen()));
            }
        }

        while (openAccounts.consumeClick()) {
            if (!(minecraft.gui.screen() instanceof AccountsScreen)) {
                minecraft.gui.setScreen(new AccountsScreen(minecraft.gui.screen()));
            }
        }
    }

    private static void onSettingsSaved() {
        BedrockServerPing.settingsChanged();

        // The F3 entries are drawn from a list built once, so rebuild it to pick up the saved settings.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // The F3 list is rebuilt on the client thread through execute.
        minecraft.execute(() -> {
            if (minecraft.debugEntries != null) {
                minecraft.debugEntries.rebuildCurrentList();
            }
        });
    }
}

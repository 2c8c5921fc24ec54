package dev.talrorix.debug;

import dev.talrorix.Talrorix;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Automates the join that a human otherwise performs: the configured Bedrock target is connected
 * once, as soon as the client shows the title screen with no overlay.
 *
 * <p>The connection itself is made by {@link BedrockJoin}, the same path a manual join uses.</p>
 */
final class AutoConnect {

    /**
     * Set once and never cleared, so the join happens at most once per client run.
     */
    private static boolean done;

    private AutoConnect() {
    }

    static void install(DebugProps.Target target) {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> tick(mc, target));
        Talrorix.LOG.info("Talrorix debug: will join {} on the title screen", target);
    }

    private static void tick(Minecraft mc, DebugProps.Target target) {
        if (done) {
            return;
        }
        // Waits until no overlay, such as the loading overlay, is showing and the title screen
        // itself is current.
        if (mc.gui.overlay() != null || !(mc.gui.screen() instanceof TitleScreen)) {
            return;
        }
        // Set before connecting, so a join that throws is logged once and not retried on every
        // later tick.
        done = true;
        try {
            BedrockJoin.connect(mc, target, "Talrorix autoconnect");
        } catch (RuntimeException e) {
            Talrorix.LOG.error("Talrorix autoconnect to {} failed", target, e);
        }
    }
}

package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.SessionManager;
import dev.talrorix.translate.join.JavaRegistries;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.network.chat.Component;

/**
 * Client-side wiring of the bridge: registry prewarm and closing the session when the game stops.
 */
public final class BridgeInit {
    private BridgeInit() {
    }

    public static void init() {
        // Start loading the Java-facing registries as soon as the client is up.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> JavaRegistries.loadInBackground());
        // Close an open Bedrock session when the game shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            TalrorixSession current = SessionManager.current();
            // Skipped when there is no session or it is already closed, so a session is never
            // disconnected twice.
            if (current != null && !current.isClosed()) {
                current.disconnect(Component.translatableWithFallback(
                        "talrorix.bridge.client_stopping", "Game closed"));
            }
        });
        // Logged once at startup, because the check runs on every clientbound packet.
        if (CodecCheck.ENABLED) {
            Talrorix.LOG.warn("Talrorix codec check is on: every clientbound packet is round-tripped through the vanilla codec");
        }
    }
}

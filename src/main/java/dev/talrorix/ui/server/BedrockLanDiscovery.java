/*
 * Keeps one Bedrock LAN listener alive while the config enables it. tick, called repeatedly by its
 * owner, starts the listener when enabled and none is held, stops it when disabled, then expires
 * Bedrock entries, using age zero when disabled so all are removed. The list must implement
 * BedrockLanList, since every tick casts it.
 */
package dev.talrorix.ui.server;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockPinger;
import dev.talrorix.debug.DebugStats;

import net.minecraft.client.server.LanServerDetection;

/**
 * Owns one {@link BedrockPinger#discoverLan Bedrock LAN listener} for a
 * server-select screen, feeds its results into the vanilla LAN list and
 * expires stale entries.
 */
public final class BedrockLanDiscovery {

    /**
     * Entries not refreshed within 15 seconds are removed.
     */
    private static final long EXPIRY_MS = 15_000;

    private final LanServerDetection.LanServerList list;
    private AutoCloseable handle;

    public BedrockLanDiscovery(LanServerDetection.LanServerList list) {
        this.list = list;
    }

    public void tick() {
        boolean wanted = TalrorixConfig.get().lanDiscovery;
        if (wanted && handle == null) {
            try {
                handle = BedrockPinger.discoverLan(((BedrockLanList) list)::talrorix$offerBedrock);
                DebugStats.inc("frontend.lanDiscoveryStarts");
            } catch (RuntimeException e) {
                Talrorix.LOG.warn("Bedrock LAN discovery could not start", e);
                // A no-op handle marks a failed start so later ticks do not retry; turning the
                // setting off and on again clears it and retries.
                handle = NOTHING;
            }
        } else if (!wanted && handle != null) {
            stop();
        }
        ((BedrockLanList) list).talrorix$expireBedrock(wanted ? EXPIRY_MS : 0);
    }

    public void stop() {
        AutoCloseable current = handle;
        handle = null;
        if (current == null) {
            return;
        }
        try {
            current.close();
        } catch (Exception e) {
            Talrorix.LOG.debug("Bedrock LAN discovery did not stop cleanly", e);
        }
    }

    private static final AutoCloseable NOTHING = () -> {};
}

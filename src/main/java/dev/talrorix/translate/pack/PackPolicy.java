/*
 * Decides whether a session takes the server's Bedrock packs. decide hops to the client thread,
 * reads the pack status from the downloaded pack source through SessionPacks, and answers at once
 * for ALLOWED or DECLINED; PENDING, or an error reading it, opens PackPromptScreen. The prompt's
 * callback completes the future once, restores the previous screen, applies the answer to the pack
 * source and saves it on the server list entry. serverData finds that entry through accessors on
 * whichever packet listener the connection currently has, and javaLocale supplies the language
 * code PackNegotiation reads when the stack arrives.
 */
package dev.talrorix.translate.pack;

import dev.talrorix.Talrorix;
import dev.talrorix.bridge.JavaBridge;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.mixin.pack.ClientCommonPacketListenerImplAccessor;
import dev.talrorix.mixin.pack.ClientHandshakePacketListenerImplAccessor;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.session.ServerTarget;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.resources.server.ServerPackManager;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;

/**
 * Decides whether to take a server's Bedrock packs, following the server's pack setting or
 * asking the player.
 */
public final class PackPolicy {
    /**
     * PENDING is the state before consent; PackNegotiation moves to ACCEPTED or DECLINED.
     */
    public enum Decision {
        PENDING,
        ACCEPTED,
        DECLINED
    }

    private PackPolicy() {}

    /** Resolves whether to take the packs on the client thread. Completes with consent. */
    static CompletableFuture<Boolean> decide(
        TalrorixSession session,
        ServerTarget target,
        ResourcePacksInfoPacket info,
        List<PackNegotiation.Offer> offers
    ) {
        // With no client to ask, the packs are accepted.
        Minecraft minecraft = PackWorkers.clientOrNull();
        if (minecraft == null) {
            return CompletableFuture.completedFuture(true); // no client to ask
        }
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // The status read and any prompt happen on the client thread, so the returned future
        // completes later.
        minecraft.execute(() -> {
            try {
                switch (SessionPacks.promptStatus(minecraft.getDownloadedPackSource())) {
                    case ALLOWED -> result.complete(true);
                    case DECLINED -> result.complete(false);
                    case PENDING -> prompt(minecraft, session, target, info, offers, result);
                }
            } catch (RuntimeException e) {
                Talrorix.LOG.error("Could not apply the server pack policy; asking instead", e);
                prompt(minecraft, session, target, info, offers, result);
            }
        });
        return result;
    }

    private static void prompt(
        Minecraft minecraft,
        TalrorixSession session,
        ServerTarget target,
        ResourcePacksInfoPacket info,
        List<PackNegotiation.Offer> offers,
        CompletableFuture<Boolean> result
    ) {
        DebugStats.inc("pack.prompts");
        // The one-element array lets the callback refer to the screen it is passed into.
        PackPromptScreen[] holder = new PackPromptScreen[1];
        holder[0] = new PackPromptScreen(
            minecraft.gui.screen(),
            session,
            target,
            info.isForcedToAccept(),
            offers,
            answer -> {
                // Only the first answer counts; later callbacks return at once.
                if (result.isDone()) {
                    // Already answered; keep that answer.
                    return;
                }
                // The parent is restored only if the prompt is still the current screen, so a
                // screen opened since is left alone.
                if (minecraft.gui.screen() == holder[0]) {
                    minecraft.gui.setScreen(holder[0].parent());
                }
                if (answer == PackPromptScreen.Answer.GONE) {
                    // The prompt went away without an answer.
                    DebugStats.inc("pack.prompts.abandoned");
                    result.complete(false);
                    return;
                }
                if (answer == PackPromptScreen.Answer.CANCEL) {
                    // Cancelling refuses the packs and ends the session.
                    result.complete(false);
                    if (session != null) {
                        session.disconnect(Component.translatableWithFallback(
                            "talrorix.pack.prompt.cancelled", "You cancelled joining this server."));
                    }
                    return;
                }
                // Any answer left after GONE and CANCEL other than ACCEPT refuses the packs.
                boolean accepted = answer == PackPromptScreen.Answer.ACCEPT;
                DownloadedPackSource source = minecraft.getDownloadedPackSource();
                if (accepted) {
                    source.allowServerPacks();
                } else {
                    source.rejectServerPacks();
                }
                // Remember the answer for this server.
                ServerData data = serverData(session);
                // The choice is stored on the server list entry and saved, when that entry can be
                // found.
                if (data != null) {
                    data.setResourcePackStatus(accepted ? ServerData.ServerPackStatus.ENABLED : ServerData.ServerPackStatus.DISABLED);
                    ServerList.saveSingleServer(data);
                }
                result.complete(accepted);
            }
        );
        // A closed session gets no prompt.
        if (session != null && session.isClosed()) {
            result.complete(false);
            return;
        }
        minecraft.gui.setScreen(holder[0]);
    }

    /**
     * The server list entry for this session, read from the connection's current packet listener.
     */
    static ServerData serverData(TalrorixSession session) {
        // Only sessions whose Java side is a JavaBridge have a connection to read from.
        if (session == null || !(session.java() instanceof JavaBridge bridge)) {
            return null;
        }
        PacketListener listener = bridge.connection().getPacketListener();
        // During login the handshake listener holds the entry; once past it, the common listener
        // does; any other listener gives null.
        if (listener instanceof ClientHandshakePacketListenerImpl handshake) {
            return ((ClientHandshakePacketListenerImplAccessor) handshake).talrorix$packServerData();
        }
        if (listener instanceof ClientCommonPacketListenerImpl common) {
            return ((ClientCommonPacketListenerImplAccessor) common).talrorix$packServerData();
        }
        return null;
    }

    /** The player's language code, or en_us. */
    static String javaLocale() {
        Minecraft minecraft = PackWorkers.clientOrNull();
        // Without a client or options, and when the language code is null, en_us is used.
        if (minecraft == null || minecraft.options == null) {
            return "en_us";
        }
        String code = minecraft.options.languageCode;
        return code != null ? code : "en_us";
    }
}

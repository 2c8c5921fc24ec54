package dev.talrorix.bedrock;

import dev.talrorix.session.ServerTarget;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.cloudburstmc.protocol.bedrock.packet.ResourcePackStackPacket;
import org.cloudburstmc.protocol.bedrock.packet.ResourcePacksInfoPacket;

/**
 * Resource-pack hooks for a Bedrock connection: choosing packs, caching
 * downloads and receiving the pack stack.
 */
public interface PackHandler {
    /** Picks which of the offered packs to accept. */
    CompletableFuture<Set<UUID>> choose(ServerTarget server, ResourcePacksInfoPacket info);

    /** Returns the pack's contents if cached, or null. */
    byte[] cached(ResourcePacksInfoPacket.Entry pack);

    /** Called after a download finished, with the pack zip. */
    void downloaded(ResourcePacksInfoPacket.Entry pack, byte[] zip);

    /** Receives the server's pack stack. */
    void stack(ResourcePacksInfoPacket info, ResourcePackStackPacket stack);

    /** Accepts no packs and ignores downloads and the stack. */
    PackHandler DECLINE_ALL = new PackHandler() {
        @Override
        public CompletableFuture<Set<UUID>> choose(ServerTarget server, ResourcePacksInfoPacket info) {
            // An empty set declines every offered pack. It is already completed, so the connection
            // never waits on it.
            return CompletableFuture.completedFuture(Set.of());
        }

        @Override
        public byte[] cached(ResourcePacksInfoPacket.Entry pack) {
            // Null means nothing is cached. With no packs accepted, no download follows.
            return null;
        }

        // Downloaded data is discarded.
        @Override
        public void downloaded(ResourcePacksInfoPacket.Entry pack, byte[] zip) {
        }

        // The server's stack is ignored.
        @Override
        public void stack(ResourcePacksInfoPacket info, ResourcePackStackPacket stack) {
        }
    };
}

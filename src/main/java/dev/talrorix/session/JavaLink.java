package dev.talrorix.session;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * The Java-side connection.
 */
public interface JavaLink {

    /** Send a packet to the Java client. */
    void send(Packet<?> packet);

    /** Deliver a packet originating from session {@code from} — defaults to an ordinary send. */
    default void send(TalrorixSession from, Packet<?> packet) { send(packet); }

    RegistryAccess registryAccess();

    /**
     * TalrorixSession.disconnect passes the same reason here that BedrockLink.close receives as a
     * string.
     */
    void close(Component reason);
}

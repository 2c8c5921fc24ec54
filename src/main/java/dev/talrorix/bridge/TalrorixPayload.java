package dev.talrorix.bridge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Marker followed by every {@code talrorix:*} payload, in either direction.
 *
 * {@link ClientPayloads} recognizes a payload as Talrorix's by this interface, so a payload without a
 * handler is still consumed there.
 */
public interface TalrorixPayload extends CustomPacketPayload {
    /** Convenience for the payload classes. */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String id) {
        // Every type lands in the talrorix namespace, so type("hello") names talrorix:hello.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("talrorix", id));
    }
}

/*
 * Carries a session's translated pack content to the client under the "pack/data" payload type,
 * and its type() returns the single shared TYPE constant.
 */
package dev.talrorix.translate.pack.client;

import dev.talrorix.bridge.TalrorixPayload;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.pack.PackContent;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A session’s translated pack content. */
public record PackDataPayload(TalrorixSession session, PackContent content) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<PackDataPayload> TYPE =
        TalrorixPayload.type("pack/data");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

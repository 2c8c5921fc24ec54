package dev.talrorix.translate.chat.client;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S->C: a jukebox popup; {@code queue} makes it wait for the current overlay message to expire. */
public record JukeboxPopupPayload(Component text, boolean queue) implements TalrorixPayload {

    /**
     * Type id for "chat/jukebox_popup". type() returns it, which matches received payloads to this
     * record.
     */
    public static final CustomPacketPayload.Type<JukeboxPopupPayload> TYPE = TalrorixPayload.type("chat/jukebox_popup");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}

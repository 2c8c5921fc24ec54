/*
 * Carries one server-sent overlay line and its popup or tip slot; the handler ChatOverlay
 * registers stores it in OverlayLines and shows the composed lines on the Hud.
 */
package dev.talrorix.translate.chat.client;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S->C: an overlay line for one of the {@link OverlayLines.Slot}s. */
public record OverlayLinePayload(OverlayLines.Slot slot, Component text) implements TalrorixPayload {

    /**
     * Built once from the "chat/overlay_line" id and returned by type() for every instance.
     */
    public static final CustomPacketPayload.Type<OverlayLinePayload> TYPE = TalrorixPayload.type("chat/overlay_line");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}

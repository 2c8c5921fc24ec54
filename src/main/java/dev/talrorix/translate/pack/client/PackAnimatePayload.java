/*
 * Asks the client to play one animation on several entities, along with the state to move to next,
 * a stop expression, the controller and a blend-out time, sent under the "pack/animate" payload
 * type.
 */
package dev.talrorix.translate.pack.client;

import dev.talrorix.bridge.TalrorixPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Asks the client to play an animation on the given entities. */
public record PackAnimatePayload(
    int[] entityIds,
    String animation,
    String nextState,
    String stopExpression,
    String controller,
    float blendOutTime) implements TalrorixPayload {
    public static final CustomPacketPayload.Type<PackAnimatePayload> TYPE = TalrorixPayload.type("pack/animate");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

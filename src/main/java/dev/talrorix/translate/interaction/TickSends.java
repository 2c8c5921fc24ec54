/*
 * Gives interaction code one static helper that hands each Bedrock packet directly to the
 * session's Bedrock send.
 */
package dev.talrorix.translate.interaction;

import dev.talrorix.session.TalrorixSession;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

/**
 * Single send path for interaction-owned Bedrock packets.
 */
final class TickSends {
    private TickSends() {}

    static void send(TalrorixSession session, BedrockPacket packet) {
        session.sendBedrock(packet);
    }
}

/*
 * Exercises the version negotiation in Codecs. select picks a codec protocol from a pinged value
 * or a remembered one, direction reads a failed play status or a kick as asking for an older or
 * newer protocol, and retryProtocol steps to the next supported protocol that way. The supported
 * set these assertions show is 2225 (oldest) and 2259 (newest).
 */
package dev.talrorix.bedrock.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.junit.jupiter.api.Test;

class CodecsTest {

    private static DisconnectPacket kick(DisconnectFailReason reason, String message) {
        DisconnectPacket kick = new DisconnectPacket();
        kick.setReason(reason);
        kick.setKickMessage(message);
        return kick;
    }

    @Test
    void aPingedProtocolIsChosenAndAVersionKickRetriesTheOtherWay() {
        // A server advertising a newer protocol than we know gets our newest; it says we are too new.
        int chosen = Codecs.select(3000, "play.example.net");
        assertEquals(2259, chosen);
        // The text "Outdated server" means the server is behind us, hence OLDER.
        Codecs.Direction direction = Codecs.direction(kick(DisconnectFailReason.UNKNOWN, "Outdated server! I'm still on 1.26.60"));
        assertEquals(Codecs.Direction.OLDER, direction);
        assertEquals(2225, Codecs.retryProtocol(chosen, direction));
        assertEquals(2225, Codecs.forProtocol(Codecs.retryProtocol(chosen, direction)).getProtocolVersion());
    }

    @Test
    void selectionRetriesAndDirectionsFollowTheRules() {
        // select: supported as-is, between two picks the next newer, old or huge falls back to the oldest,
        // and a remembered protocol (address case ignored) wins for an unusable ping until forgotten.
        assertEquals(2225, Codecs.select(2225, null));
        // 2240 lies between 2225 and 2259, so the next newer one, 2259, is chosen.
        assertEquals(2259, Codecs.select(2240, null));
        assertEquals(2225, Codecs.select(100, null));
        Codecs.remember("Realm.Example", 2259);
        // 150000 is unusable, so the remembered 2259 wins; the lookup matches despite the
        // different case.
        assertEquals(2259, Codecs.select(150_000, "realm.example"));
        Codecs.forget("REALM.example");
        assertEquals(2225, Codecs.select(150_000, "realm.example"));

        // retryProtocol: nearest in the direction, -1 past the end, nearest either way when unknown.
        assertEquals(2259, Codecs.retryProtocol(2225, Codecs.Direction.NEWER));
        assertEquals(-1, Codecs.retryProtocol(2259, Codecs.Direction.NEWER));
        assertEquals(-1, Codecs.retryProtocol(2225, Codecs.Direction.OLDER));
        // UNKNOWN takes the nearest: 2240 is 15 from 2225 and 19 from 2259.
        assertEquals(2225, Codecs.retryProtocol(2240, Codecs.Direction.UNKNOWN));

        // direction: play statuses, explicit reasons over text, loose version words, unrelated kicks.
        assertEquals(Codecs.Direction.NEWER, Codecs.direction(PlayStatusPacket.Status.LOGIN_FAILED_CLIENT_OLD));
        assertEquals(Codecs.Direction.OLDER, Codecs.direction(PlayStatusPacket.Status.LOGIN_FAILED_SERVER_OLD));
        // A status unrelated to version gives null, meaning no retry.
        assertNull(Codecs.direction(PlayStatusPacket.Status.FAILED_SERVER_FULL_SUB_CLIENT));
        // The explicit OUTDATED_CLIENT reason wins even though the text says outdated server,
        // which on its own would mean OLDER.
        assertEquals(Codecs.Direction.NEWER, Codecs.direction(kick(DisconnectFailReason.OUTDATED_CLIENT, "outdated server")));
        // With no reason the text is read, and a raw translation key counts.
        assertEquals(Codecs.Direction.NEWER, Codecs.direction(kick(null, "disconnectionScreen.outdatedClient")));
        assertEquals(Codecs.Direction.UNKNOWN, Codecs.direction(kick(DisconnectFailReason.VERSION_MISMATCH, "")));
        assertEquals(Codecs.Direction.UNKNOWN, Codecs.direction(kick(null, "Unsupported protocol")));
        assertNull(Codecs.direction(kick(DisconnectFailReason.SERVER_FULL, "The server is full")));
        DisconnectPacket skipped = kick(null, "outdated client");
        // A skipped message is not read, so even version words give no direction.
        skipped.setMessageSkipped(true);
        assertNull(Codecs.direction(skipped));
    }
}

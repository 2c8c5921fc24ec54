/*
 * Checks how a Bedrock kick or failed play status becomes the text the session closes with, and
 * how DisconnectMessages renders keys, fail reasons and blank text. Each case either feeds a
 * Bedrock packet through a TestSession or calls DisconnectMessages directly, then compares the
 * plain string of the resulting component.
 */
package dev.talrorix.translate.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.social.SocialText;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;
import org.junit.jupiter.api.Test;

class DisconnectMessagesTest {

    /**
     * A null message marks the message as skipped, which is what makes the fail reason supply the
     * text in the SERVER_FULL case below.
     */
    private static DisconnectPacket kick(DisconnectFailReason reason, String message) {
        DisconnectPacket kick = new DisconnectPacket();
        kick.setReason(reason);
        kick.setKickMessage(message);
        kick.setMessageSkipped(message == null);
        return kick;
    }

    @Test
    void aKickAndAFailedLoginEndTheSessionWithTheirText() {
        TestSession kicked = new TestSession();
        kicked.bedrock(kick(DisconnectFailReason.KICKED, "§cYou were kicked: §lgriefing"));
        assertTrue(kicked.session.isClosed());
        // The section-sign formatting codes in the kick message do not appear in the plain string
        // the session closes with.
        assertEquals("You were kicked: griefing", kicked.closedWith().getString());

        TestSession refused = new TestSession();
        PlayStatusPacket status = new PlayStatusPacket();
        status.setStatus(PlayStatusPacket.Status.LOGIN_FAILED_CLIENT_OLD);
        refused.bedrock(status);
        assertTrue(refused.session.isClosed());
        // A failed-login status closes the session too, with a prefixed description of the status
        // instead of any server text.
        assertEquals("Could not connect: Outdated client!", refused.closedWith().getString());
    }

    @Test
    void keysReasonsAndFriendJoinFailuresShowEnglish() {
        TestSession test = new TestSession();
        // A friend-join failure key shows its English, kept as the fallback of a translatable.
        Component gone = DisconnectMessages.text(test.session, SocialText.JOIN_GONE, true);
        assertEquals("This world is no longer available to join.", gone.getString());
        assertEquals(SocialText.JOIN_GONE, ((MutableComponent) gone).getKey());
        assertEquals(SocialText.ENGLISH.get(SocialText.JOIN_GONE), ((MutableComponent) gone).getFallback());
        // A kick without a message shows its fail reason.
        assertEquals("Wow this server is popular! Check back later to see if space opens up.",
                DisconnectMessages.disconnect(test.session, kick(DisconnectFailReason.SERVER_FULL, null)).getString());
        // Dotted keys are translated even unflagged; unknown keys stay raw; blank reasons are generic.
        assertEquals("Kicked by the server.", DisconnectMessages.text(test.session, "disconnect.kicked", false).getString());
        // A key that is flagged but unknown comes back unchanged rather than empty or generic.
        assertEquals("no.such.key", DisconnectMessages.text(test.session, "no.such.key", true).getString());
        assertEquals("Disconnected from Server", DisconnectMessages.text(test.session, "  ", false).getString());
        // A successful login status yields null, meaning there is no disconnect text to show.
        assertNull(DisconnectMessages.playStatus(test.session, PlayStatusPacket.Status.LOGIN_SUCCESS));
    }
}

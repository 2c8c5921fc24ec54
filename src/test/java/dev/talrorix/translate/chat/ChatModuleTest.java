/*
 * Runs chat through a TestSession both ways: Bedrock TextPackets become Java system chat lines,
 * and Java chat goes out as a Bedrock ChatPacket or TextPacket. The second test shows session
 * state steering the outgoing form. A PacketViolationWarningPacket naming the ChatPacket id
 * switches to TextPacket, and LocalPlayerState.muted keeps a line on the Java side. Sent packets
 * pile up per session, so each count includes everything sent earlier in the same test.
 */
package dev.talrorix.translate.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.talrorix.TestSession;
import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.translate.player.LocalPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

import org.cloudburstmc.protocol.bedrock.packet.ChatPacket;
import org.cloudburstmc.protocol.bedrock.packet.PacketViolationWarningPacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;
import org.junit.jupiter.api.Test;

class ChatModuleTest {

    /** Each styled run of a component as "colour|text". */
    static List<String> runs(Component component) {
        List<String> out = new ArrayList<>();
        component.visit((Style style, String text) -> {
            // Empty runs are skipped so only visible text is compared; a run with no colour prints
            // its colour as "null".
            if (!text.isEmpty()) out.add(style.getColor() + "|" + text);
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    @Test
    void bedrockTranslatedLineBecomesColouredJavaChatAndJavaChatGoesOut() {
        TestSession t = new TestSession();

        TextPacket text = new TextPacket();
        text.setType(TextPacket.Type.TRANSLATION);
        text.setNeedsTranslation(true);
        // The leading §e colours the whole translated line yellow; chat.type.text filled with
        // Steve and hello there gives "<Steve> hello there".
        text.setMessage("\u00a7e%chat.type.text");
        text.setParameters(List.of("Steve", "hello there"));
        text.setSourceName("");
        text.setXuid("");
        t.bedrock(text);

        List<ClientboundSystemChatPacket> lines = t.sentJava(ClientboundSystemChatPacket.class);
        assertEquals(1, lines.size());
        // overlay false puts the line in the chat area rather than the action bar.
        assertFalse(lines.getFirst().overlay());
        assertEquals("<Steve> hello there", lines.getFirst().content().getString());
        assertEquals(List.of(TextColor.fromLegacyFormat(ChatFormatting.YELLOW) + "|<Steve> hello there"),
                runs(lines.getFirst().content()));

        // A player's chat line is framed with the same chat.type.text format.
        TextPacket chat = new TextPacket();
        chat.setType(TextPacket.Type.CHAT);
        chat.setSourceName("Alex");
        chat.setMessage("\u00a7bhi");
        t.bedrock(chat);
        Component line = t.sentJava(ClientboundSystemChatPacket.class).getLast().content();
        // The framing "<Alex> " has no colour of its own, while the message keeps its §b aqua.
        assertEquals(List.of("null|<Alex> ", TextColor.fromLegacyFormat(ChatFormatting.AQUA) + "|hi"), runs(line));

        t.java(new ServerboundChatPacket("hi from java"));
        List<ChatPacket> out = t.sentBedrock(ChatPacket.class);
        assertEquals(1, out.size(), "a 1.26.70+ server gets managed chat");
        assertEquals("hi from java", out.getFirst().getSignedChat().getScanText());
    }

    @Test
    void rejectedManagedChatFallsBackToTextAndMutedChatStaysLocal() {
        TestSession t = new TestSession();
        t.java(new ServerboundChatPacket("first"));
        PacketViolationWarningPacket other = new PacketViolationWarningPacket();
        // -7 is not the id of any packet, so the warning concerns something other than chat.
        other.setPacketCauseId(-7);
        t.bedrock(other);
        assertTrue(t.sentBedrock(TextPacket.class).isEmpty(), "a violation about another packet changes nothing");

        PacketViolationWarningPacket violation = new PacketViolationWarningPacket();
        // The cause id is looked up in the codec for the session's own protocol, the same id the
        // server would report.
        violation.setPacketCauseId(Codecs.forProtocol(t.protocolVersion()).getPacketDefinition(ChatPacket.class).getId());
        t.bedrock(violation);
        // Sent twice, yet the output shows a single fallback.
        t.bedrock(violation);
        t.java(new ServerboundChatPacket("second"));
        // The refused "first" is sent again once as a TextPacket, and "second" goes straight out
        // as text; only the original ChatPacket was ever sent.
        assertEquals(List.of("first", "second"),
                t.sentBedrock(TextPacket.class).stream().map(TextPacket::getMessage).toList());
        assertEquals(1, t.sentBedrock(ChatPacket.class).size());
        // The text fallback names the player, Tester in TestSession.
        assertEquals("Tester", t.sentBedrock(TextPacket.class).getFirst().getSourceName());

        t.session.state(LocalPlayerState.class).muted = true;
        t.java(new ServerboundChatPacket("third"));
        // Muted: no third TextPacket goes out, and the only Java system line is the local notice.
        assertEquals(2, t.sentBedrock(TextPacket.class).size());
        assertEquals(1, t.sentJava(ClientboundSystemChatPacket.class).size(), "the player is told locally");
    }
}

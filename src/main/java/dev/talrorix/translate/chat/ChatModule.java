/*
 * Wires chat translation into the registry and seeds each session's ChatState. register installs
 * the client overlay and routes Bedrock text, chat and violation-warning packets, plus Java
 * serverbound chat, to ChatTranslator handlers. onSessionStart then fills the per-session state
 * those handlers read: the transport from config, whether managed chat is used, and the server's
 * chat restriction.
 */
package dev.talrorix.translate.chat;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.TranslatorModule;
import dev.talrorix.translate.TranslatorRegistry;
import dev.talrorix.translate.chat.client.ChatOverlay;

import net.minecraft.network.protocol.game.ServerboundChatPacket;

import org.cloudburstmc.protocol.bedrock.data.ChatRestrictionLevel;
import org.cloudburstmc.protocol.bedrock.packet.ChatPacket;
import org.cloudburstmc.protocol.bedrock.packet.PacketViolationWarningPacket;
import org.cloudburstmc.protocol.bedrock.packet.StartGamePacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;

/** Chat in both directions; see {@link ChatTranslator}. */
public final class ChatModule implements TranslatorModule {
    @Override
    public void register(TranslatorRegistry registry) {
        ChatOverlay.register();
        registry.onBedrock(TextPacket.class, ChatTranslator::onText);
        registry.onBedrock(ChatPacket.class, ChatTranslator::onChat);
        registry.onBedrock(PacketViolationWarningPacket.class, ChatTranslator::onViolation);
        registry.onJava(ServerboundChatPacket.class, ChatTranslator::onJavaChat);
    }

    @Override
    public void onSessionStart(TalrorixSession session) {
        ChatState state = session.state(ChatState.class);
        TalrorixConfig.ChatTransport transport = TalrorixConfig.get().chatTransport;
        // A null configured transport falls back to AUTO, so the state's transport is never null.
        state.transport = transport == null ? TalrorixConfig.ChatTransport.AUTO : transport;
        // Servers before 1.26.70 have no managed chat, so they always get Text.
        state.managedChat = state.transport != TalrorixConfig.ChatTransport.TEXT
                && session.protocol() >= BedrockVersion.NEXT_PROTOCOL;
        StartGamePacket start = session.startGame();
        // A missing StartGame packet and a packet with no restriction both end up as NONE, so the
        // handlers never see a null restriction.
        ChatRestrictionLevel restriction = start == null ? null : start.getChatRestrictionLevel();
        state.restriction = restriction == null ? ChatRestrictionLevel.NONE : restriction;
    }
}

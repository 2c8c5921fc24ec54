/*
 * Holds one session's chat settings and answers two questions about the Java client's chat
 * options. ChatModule writes the fields at session start. The static helpers read the
 * ClientInformation kept in the session's JavaPeer state, so until the client reports its options,
 * player chat counts as shown and filtering counts as off.
 */
package dev.talrorix.translate.chat;

import dev.talrorix.TalrorixConfig;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.join.JavaPeer;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.cloudburstmc.protocol.bedrock.data.ChatRestrictionLevel;

/** Per-session chat state, seeded by {@link ChatModule} at session start. */
public final class ChatState {
    /** Whether outbound chat goes as a managed-chat {@code ChatPacket} rather than a {@code TextPacket}. */
    boolean managedChat;
    /** The last message sent as a {@code ChatPacket}, resent as Text if the server rejects it. */
    String lastManagedChat;
    /**
     * The transport taken from config. It starts as AUTO, and ChatModule never leaves it null.
     */
    TalrorixConfig.ChatTransport transport = TalrorixConfig.ChatTransport.AUTO;
    /** The server's chat restriction from StartGame. */
    public ChatRestrictionLevel restriction = ChatRestrictionLevel.NONE;

    /** Whether the Java client's chat setting shows player chat; true until the client has reported it. */
    public static boolean showsPlayerChat(TalrorixSession session) {
        ClientInformation info = session.state(JavaPeer.class).information();
        // Only FULL visibility counts, so a system-only or hidden setting makes this false.
        return info == null || info.chatVisibility() == ChatVisiblity.FULL;
    }

    /** Whether the Java client asked for filtered text. */
    public static boolean filtersText(TalrorixSession session) {
        ClientInformation info = session.state(JavaPeer.class).information();
        return info != null && info.textFilteringEnabled();
    }
}

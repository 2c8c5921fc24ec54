package dev.talrorix.translate.chat;

import dev.talrorix.Talrorix;
import dev.talrorix.TalrorixConfig;
import dev.talrorix.bedrock.codec.Codecs;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.client.JukeboxPopupPayload;
import dev.talrorix.translate.chat.client.OverlayLinePayload;
import dev.talrorix.translate.chat.client.OverlayLines;
import dev.talrorix.translate.pack.PackLang;
import dev.talrorix.translate.player.LocalPlayerState;
import dev.talrorix.translate.player.PlayerRegistry;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;

import org.cloudburstmc.protocol.bedrock.codec.BedrockPacketDefinition;
import org.cloudburstmc.protocol.bedrock.data.PlayerPermission;
import org.cloudburstmc.protocol.bedrock.packet.ChatPacket;
import org.cloudburstmc.protocol.bedrock.packet.PacketViolationWarningPacket;
import org.cloudburstmc.protocol.bedrock.packet.TextPacket;

/**
 * Chat in both directions.
 *
 * <p>Bedrock → Java: {@link TextPacket} and {@link ChatPacket} become {@link ClientboundSystemChatPacket}s, or HUD
 * lines for tips and popups.
 *
 * <p>Java → Bedrock: {@link ServerboundChatPacket} becomes a managed-chat {@link ChatPacket} or a {@link TextPacket}.
 * When the server reports a violation for the {@link ChatPacket} in {@code AUTO}, chat falls back to Text packets.
 */
public final class ChatTranslator
{
    /** Prefix of tip lines that carry Geyser data rather than readable text. */
    static final String GEYSER_UI_DATA = "geyseropt:";

    private ChatTranslator()
    {
    }

    public static void onText(final TalrorixSession session, final TextPacket packet)
    {
        final TextPacket.Type type = packet.getType();
        // An unknown text type has no mapping, so the packet is dropped before anything is
        // counted.
        if (type == null)
        {
            return;
        }
        // Counted per type before any hiding or translation, so hidden and dropped lines still
        // appear here.
        DebugStats.inc("chat.text." + type.name().toLowerCase(Locale.ROOT));
        // Read outside the try, so only the per-type translation below is covered by the
        // drop-and-log path.
        final String message = text(session, packet);
        // A message that fails to translate is dropped and logged rather than propagating.
        try
        {
            switch (type)
            {
                case CHAT, WHISPER, ANNOUNCEMENT ->
                {
                    // Only these plain types obey the player-chat setting; the JSON variants below
                    // are shown regardless.
                    if (!ChatState.showsPlayerChat(session))
                    {
                        DebugStats.inc("chat.hiddenPlayerChat");
                        return;
                    }
                    final String body = packet.isNeedsTranslation()
                        ? BedrockText.translateString(session, message, List.of()) : message;
                    // A null source becomes empty, and a CHAT line with no source is then shown as
                    // the bare body.
                    final String source = packet.getSourceName() == null ? "" : packet.getSourceName();
                    String line = body;
                    if (type == TextPacket.Type.CHAT && !source.isEmpty())
                    {
                        // The body was translated above, so the arguments are not translated again.
                        line = BedrockText.translateString(session, "chat.type.text", List.of(source, body),
                            BedrockTranslator.Option.SKIP_ARGS_TRANSLATION);
                    }
                    else if (type == TextPacket.Type.WHISPER)
                    {
                        // Wrap the message in the whisper's display format before applying the sender's name format.
                        final String whisper = BedrockText.translateString(session,
                            "\u00a77\u00a7o%commands.message.display.incoming", List.of(source, body),
                            BedrockTranslator.Option.SKIP_ARGS_TRANSLATION);
                        line = BedrockText.translateString(session, "chat.type.text", List.of(source, whisper),
                            BedrockTranslator.Option.SKIP_ARGS_TRANSLATION);
                    }
                    system(session, line);
                }
                // A message that is not valid rawtext throws JsonParseException here and ends up
                // in the drop path below.
                case JSON, WHISPER_JSON, ANNOUNCEMENT_JSON ->
                {
                    // A structured message (rawtext) renders itself, then is translated as a whole when flagged.
                    String line = RawText.toLegacy(message, BedrockText.lang(session));
                    if (packet.isNeedsTranslation())
                    {
                        line = BedrockText.translateString(session, line, List.of());
                    }
                    system(session, line);
                }
                case RAW, SYSTEM, TIP ->
                {
                    final String line = packet.isNeedsTranslation()
                        ? BedrockText.translateString(session, message, List.of()) : message;
                    if (type != TextPacket.Type.TIP)
                    {
                        system(session, line);
                        return;
                    }
                    // Tips that carry UI data are hidden; the rest go to the tip slot of the HUD.
                    if (!uiData(session, "tip", line))
                    {
                        line(session, OverlayLines.Slot.TIP, line);
                    }
                }
                case TRANSLATION, POPUP, JUKEBOX_POPUP ->
                {
                    // Null parameters become an empty list so the translation call never sees
                    // null.
                    final List<String> parameters = packet.getParameters() == null ? List.of() : packet.getParameters();
                    final String line = packet.isNeedsTranslation()
                        ? BedrockText.translateString(session, message, parameters) : message;
                    if (type == TextPacket.Type.TRANSLATION)
                    {
                        system(session, line);
                    }
                    else if (type == TextPacket.Type.POPUP)
                    {
                        // Popups that carry UI data are hidden; the rest go to the popup slot of the HUD.
                        if (!uiData(session, "popup", line))
                        {
                            line(session, OverlayLines.Slot.POPUP, line);
                        }
                    }
                    else
                    {
                        // The jukebox popup goes to the client HUD as a custom payload, keeping
                        // the packet's queue flag.
                        final Component text = BedrockText.component(session, cap(line));
                        session.sendJava(new ClientboundCustomPayloadPacket(new JukeboxPopupPayload(text, packet.isQueue())));
                    }
                }
                // Any other type is ignored on purpose, with nothing sent.
                default ->
                {
                }
            }
        }
        catch (final RuntimeException e)
        {
            // This chat line did not come out translated, so it is dropped and the cause is logged at debug.
            DebugStats.inc("chat.dropped");
            // The untranslated message is part of the debug log line.
            Talrorix.LOG.debug("Dropped Bedrock {} text that did not translate: {}", type, message, e);
        }
    }

    /** Whether to hide a HUD string that carries a data marker rather than readable text.
     *
     * <p>A line is hidden when the pack hides this channel, when a tip starts with {@link #GEYSER_UI_DATA}, or when
     * it contains one of the pack's UI markers for the channel. Every hidden line is counted. */
    static boolean uiData(final TalrorixSession session, final String channel, final String text)
    {
        // The Geyser prefix only counts when it leads the tip line.
        if (PackLang.hidesHudText(session, channel)
            || channel.equals("tip") && text.startsWith(GEYSER_UI_DATA))
        {
            DebugStats.inc("chat.uiDataTexts");
            return true;
        }
        for (final String marker : PackLang.uiMarkers(session, channel))
        {
            // A marker anywhere in the line hides it, not only at the start.
            if (text.contains(marker))
            {
                DebugStats.inc("chat.uiDataTexts");
                return true;
            }
        }
        return false;
    }

    private static String text(final TalrorixSession session, final TextPacket packet)
    {
        // The filtered message wins only when filtering is on and it is non-empty; otherwise the
        // raw message is used, with null read as "".
        if (ChatState.filtersText(session))
        {
            final CharSequence filtered = packet.getFilteredMessage(CharSequence.class);
            if (filtered != null && !filtered.isEmpty())
            {
                return filtered.toString();
            }
        }
        final CharSequence raw = packet.getMessage(CharSequence.class);
        return raw == null ? "" : raw.toString();
    }

    /** Managed chat from the server, shown as a system chat line. */
    public static void onChat(final TalrorixSession session, final ChatPacket packet)
    {
        final ChatPacket.SignedChat signed = packet.getSignedChat();
        if (signed == null)
        {
            // Managed chat with no signed body is dropped before it is counted.
            return;
        }
        DebugStats.inc("chat.managed");
        if (!ChatState.showsPlayerChat(session))
        {
            DebugStats.inc("chat.hiddenPlayerChat");
            return;
        }

        final String redacted = signed.getRedactedText();
        // The redacted text replaces the scan text only when filtering is on and it is non-empty.
        final String body = ChatState.filtersText(session) && redacted != null && !redacted.isEmpty() ? redacted : nz(signed.getScanText());
        String name = nz(signed.getAuthorName());
        if (name.isEmpty())
        {
            // No author name: look the sender up by xuid, or show "?".
            name = nameForXuid(session, nz(signed.getSenderId()));
        }
        final ChatPacket.Formatting formatting = packet.getFormatting();
        final String line;
        // One non-null affix is enough to select the custom format; any missing affix is rendered
        // as "".
        if (formatting != null && (formatting.getNamePrefix() != null || formatting.getNamePostfix() != null
            || formatting.getMessagePrefix() != null || formatting.getMessagePostfix() != null))
        {
            // The sender supplied its own format: name and message are slotted between the given affixes.
            line = nz(formatting.getNamePrefix()) + name + nz(formatting.getNamePostfix())
                + nz(formatting.getMessagePrefix()) + body + nz(formatting.getMessagePostfix());
        }
        else
        {
            // No affixes means the default "chat.type.text" format.
            line = BedrockText.translateString(session, "chat.type.text", List.of(name, body),
                BedrockTranslator.Option.SKIP_ARGS_TRANSLATION);
        }
        system(session, line);
    }

    private static String nameForXuid(final TalrorixSession session, final String xuid)
    {
        if (!xuid.isEmpty())
        {
            // The first registry entry with this xuid and a non-empty name wins; an empty xuid
            // skips the search.
            for (final PlayerRegistry.Entry entry : session.state(PlayerRegistry.class).all())
            {
                if (xuid.equals(entry.xuid) && !entry.name.isEmpty())
                {
                    return entry.name;
                }
            }
        }
        return "?";
    }

    /** Outbound chat, sent as a managed-chat packet or as Text. Always consumes the Java packet. */
    public static boolean onJavaChat(final TalrorixSession session, final ServerboundChatPacket packet)
    {
        final String message = packet.message();
        if (message == null || message.isBlank())
        {
            // A blank message is swallowed without being sent, and the Java packet still counts as
            // handled.
            return true;
        }
        final ChatState state = session.state(ChatState.class);
        if (chatBlocked(state, session.state(LocalPlayerState.class)))
        {
            // Tell the player locally that the message was not sent.
            DebugStats.inc("chat.outBlocked");
            session.sendJava(new ClientboundSystemChatPacket(notice(session, "permissions.chatmute",
                "talrorix.chat.chat_disabled", "Chat is currently disabled"), false));
            return true;
        }
        // Clamp to 512 chars first.
        final String truncated = limit(message, 512);
        if (state.managedChat)
        {
            String wire = truncated;
            // UTF-16 length differs from encoded size, so trim further until the message fits in 512 UTF-8 bytes.
            while (wire.getBytes(StandardCharsets.UTF_8).length > 512)
            {
                wire = limit(wire, wire.length() - 1);
            }
            final ChatPacket chat = new ChatPacket();
            // Only the account xuid and the trimmed text are filled; every other field is an empty
            // string.
            chat.setSignedChat(new ChatPacket.SignedChat("", session.account().xuid(), "", wire, "", "", ""));
            session.sendBedrock(chat);
            // Kept so onViolation can resend the message as Text if the server rejects the ChatPacket.
            state.lastManagedChat = wire;
            DebugStats.inc("chat.outManaged");
        }
        else
        {
            sendText(session, truncated);
        }
        return true;
    }

    private static void sendText(final TalrorixSession session, final String message)
    {
        // Sent untranslated, with an empty filtered message, under the account's display name and
        // xuid.
        final TextPacket text = new TextPacket();
        text.setType(TextPacket.Type.CHAT);
        text.setNeedsTranslation(false);
        text.setSourceName(session.account().displayName());
        text.setMessage(message);
        text.setXuid(session.account().xuid());
        text.setPlatformChatId("");
        text.setFilteredMessage("");
        session.sendBedrock(text);
        DebugStats.inc("chat.outText");
    }

    /**
     * A {@link PacketViolationWarningPacket} from the server. In {@code AUTO} transport, a violation caused by the
     * managed-chat {@link ChatPacket} switches chat to Text packets and resends the last managed message as Text.
     */
    public static void onViolation(final TalrorixSession session, final PacketViolationWarningPacket packet)
    {
        final ChatState state = session.state(ChatState.class);
        // After one fallback managedChat is false, so later violations return here and nothing is
        // resent twice.
        if (!state.managedChat || state.transport != TalrorixConfig.ChatTransport.AUTO)
        {
            return;
        }
        // Only a violation whose cause is the ChatPacket's id triggers the fallback.
        if (packet.getPacketCauseId() != chatPacketId(session))
        {
            return;
        }
        // The switch lasts for the rest of the session, so later outbound chat takes the Text path
        // in onJavaChat.
        state.managedChat = false;
        DebugStats.inc("chat.transportFallbacks");
        Talrorix.LOG.info("The server rejected a managed-chat ChatPacket ({}); sending chat as Text from now on",
            packet.getContext());
        // Cleared so the message is resent at most once.
        final String rejected = state.lastManagedChat;
        state.lastManagedChat = null;
        if (rejected != null)
        {
            sendText(session, rejected);
        }
    }

    private static int chatPacketId(final TalrorixSession session)
    {
        try
        {
            final BedrockPacketDefinition<ChatPacket> definition
                = Codecs.forProtocol(session.protocol()).getPacketDefinition(ChatPacket.class);
            return definition == null ? -1 : definition.getId();
        }
        catch (final IllegalArgumentException unregistered)
        {
            return -1;
        }
    }

    /** Whether this message cannot reach Bedrock chat at all: the player is muted, chat is dropped, or chat is
     *  disabled and the player is not an operator. */
    static boolean chatBlocked(final ChatState state, final LocalPlayerState player)
    {
        // A mute blocks chat whatever the restriction says.
        if (player.muted)
        {
            return true;
        }
        // The switch covers every restriction value, so adding a new one forces a decision here.
        return switch (state.restriction)
        {
            case NONE -> false;
            case DROPPED -> true;
            // The permission is stored as an int and compared with the OPERATOR ordinal.
            case DISABLED -> player.playerPermission != PlayerPermission.OPERATOR.ordinal();
        };
    }

    /** The Bedrock lang line for {@code key} in yellow, or else the Talrorix key with an English fallback. */
    public static Component notice(final TalrorixSession session, final String key, final String talrorixKey,
        final String english)
    {
        final String bedrock = BedrockText.lookup(session, key);
        if (bedrock != null)
        {
            return BedrockText.component(session, "\u00a7e" + bedrock);
        }
        return Component
            .translatableWithFallback(talrorixKey, english)
            .withStyle(ChatFormatting.YELLOW);
    }

    public static void system(final TalrorixSession session, final String legacy)
    {
        // false sends the line to the chat window; overlay passes true for the action bar.
        session.sendJava(new ClientboundSystemChatPacket(BedrockText.component(session, cap(legacy)), false));
    }

    public static void overlay(final TalrorixSession session, final String legacy)
    {
        session.sendJava(new ClientboundSystemChatPacket(BedrockText.component(session, cap(legacy)), true));
    }

    /** Sends one status line for Talrorix's Java HUD, not a server chat message. */
    private static void line(final TalrorixSession session, final OverlayLines.Slot slot, final String legacy)
    {
        session.sendJava(new ClientboundCustomPayloadPacket(
            new OverlayLinePayload(slot, BedrockText.component(session, cap(legacy)))));
    }

    /** Cuts {@code text} to at most 32767 code units without splitting a surrogate pair. */
    private static String cap(final String text)
    {
        // 32767 code units is the cap applied to every line sent to Java.
        return limit(text, 32767);
    }

    /** Cuts to at most {@code max} code units, dropping a trailing high surrogate so no surrogate pair is split. */
    static String limit(final String text, final int max)
    {
        // With max 0 the result is "". A negative max is never passed, because the byte loop only
        // trims non-empty strings.
        if (text.length() <= max)
        {
            return text;
        }
        int end = max;
        // For example, limit("ab😀", 3) would stop between the pair, so it returns "ab".
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1)))
        {
            end--;
        }
        return text.substring(0, end);
    }

    private static String nz(final String s)
    {
        return s == null ? "" : s;
    }
}

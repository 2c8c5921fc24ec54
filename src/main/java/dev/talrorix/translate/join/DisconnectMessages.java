package dev.talrorix.translate.join;

import dev.talrorix.bedrock.DisconnectReasons;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.social.SocialText;
import dev.talrorix.translate.chat.BedrockText;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;

/**
 * Builds the Java disconnect text for Bedrock disconnect reasons and keys, with
 * English fallbacks for keys that cannot be translated.
 */
public final class DisconnectMessages {
    /**
     * A {@code "category.key"} style translation key.
     */
    private static final Pattern LANG_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9_\\-]*(\\.[A-Za-z0-9_\\-]+)+");
    private static final String TALRORIX_KEYS = "talrorix.";

    /**
     * English fallbacks for keys that {@link DisconnectReasons} does not know.
     */
    private static final Map<String, String> EXTRA_ENGLISH = Map.ofEntries(
            Map.entry("disconnectionScreen.editor.mismatchEditorWorld",
                    "This world is an Editor project and cannot be joined."),
            Map.entry("disconnect.kicked", "Kicked by the server."),
            Map.entry("disconnect.timeout", "Connection timed out."),
            Map.entry("disconnect.closed", "Connection closed."),
            Map.entry("disconnect.lost", "Connection lost."),
            Map.entry("disconnect.removed", "Removed from the server."),
            Map.entry("disconnect.disconnected", "Disconnected."));

    private DisconnectMessages() {}

    /**
     * The text for a disconnect reason. A blank reason becomes the generic
     * disconnected message; a key is translated, anything else is localized as text.
     *
     * @param translatable {@code true} when the reason is known to be a key; otherwise
     *                     it is treated as a key only if it looks like one
     */
    public static Component text(final TalrorixSession session, final String reason,
                                 final boolean translatable) {
        if (reason == null || reason.isBlank()) return translate(session, "disconnectionScreen.disconnected");
        final String trimmed = reason.trim();
        // Without the flag, a dotted key like "disconnect.kicked" is still translated. Text with
        // spaces, or ending in a dot, is localized instead.
        if (translatable || LANG_KEY.matcher(trimmed).matches()) {
            return translate(session, trimmed);
        }
        return localize(session, trimmed);
    }

    /**
     * The text for a Bedrock disconnect packet: its message if present, else its fail reason.
     */
    public static Component disconnect(final TalrorixSession session, final DisconnectPacket packet) {
        // A skipped message counts as absent, so the fail reason is used.
        final String message = packet.isMessageSkipped() ? null : packet.getKickMessage();
        if (message != null && !message.isBlank()) return text(session, message, false);
        // A missing reason is treated as UNKNOWN.
        final DisconnectFailReason reason = packet.getReason() == null ? DisconnectFailReason.UNKNOWN : packet.getReason();
        return translate(session, DisconnectReasons.forFailReason(reason));
    }

    /**
     * The text for a play status that ends the login.
     * Returns {@code null} when the status has no disconnect key.
     */
    public static Component playStatus(final TalrorixSession session, final PlayStatusPacket.Status status) {
        final String key = DisconnectReasons.forPlayStatus(status);
        // Callers must handle null, because not every status ends the login.
        return key == null ? null : translate(session, key);
    }

    /**
     * Translates a key. {@code "talrorix."} keys become Java translatables with their
     * known English (disconnect reasons, or the social join texts) as fallback; other keys go through {@link BedrockText}, and when that
     * gives nothing usable, fall back to known English or the key itself.
     */
    private static Component translate(final TalrorixSession session, final String key) {
        if (key.startsWith(TALRORIX_KEYS)) {
            final String english = DisconnectReasons.isKnown(key) ? DisconnectReasons.english(key)
                    : SocialText.ENGLISH.get(key);
            return english == null ? Component.translatable(key)
                    : Component.translatableWithFallback(key, english);
        }
        Component translated;
        try {
            // An exception while translating is treated the same as a miss.
            translated = BedrockText.translate(session, key, List.of());
        } catch (final RuntimeException ignored) {
            translated = null;
        }
        // An unresolved key comes back as the key itself -- that is a miss, not a sentence.
        final boolean untranslated = translated == null || translated.getString().isBlank()
                || translated.getString().equals(key);
        if (!untranslated) return translated;

        final String english = DisconnectReasons.isKnown(key) ? DisconnectReasons.english(key)
                : EXTRA_ENGLISH.get(key);
        // An unknown key with no English fallback is shown as the raw key.
        if (english == null) return Component.literal(key);
        return Component.translatableWithFallback(
                "talrorix.bridge.disconnect." + key.toLowerCase(Locale.ROOT), english);
    }

    /**
     * Localizes display text, falling back to the text stripped of formatting codes.
     */
    private static Component localize(final TalrorixSession session, final String text) {
        try {
            return BedrockText.localize(session, text);
        } catch (final RuntimeException ignored) {
            // On failure, formatting codes are stripped so they never show as raw text.
            return Component.literal(BedrockText.strip(text));
        }
    }


}

package dev.talrorix.translate.hud;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.session.TalrorixSession;
import dev.talrorix.translate.chat.BedrockText;
import dev.talrorix.translate.chat.RawText;
import dev.talrorix.translate.form.FormParser;
import dev.talrorix.translate.pack.PackLang;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;

import org.cloudburstmc.protocol.bedrock.packet.SetTitlePacket;
import org.jspecify.annotations.Nullable;

/**
 * Bedrock title/subtitle/actionbar -> Java, CLEAR/RESET/TIMES included.
 *
 * <p>JSON variants are rawtext messages rendered through {@link RawText}. Lines the pack
 * marks as hidden clear their channel instead; lines containing a pack UI marker are sent
 * as a HUD marker payload instead of a title.
 */
public final class Titles {

    private Titles() {
    }

    /** Lifetime of marker actionbar text, in ticks. */
    static final int ACTIONBAR_TICKS = 60;

    static void onSetTitle(TalrorixSession session, SetTitlePacket packet) {
        SetTitlePacket.Type type = packet.getType();
        // A packet without a type is ignored and not counted.
        if (type == null) {
            return;
        }
        switch (type) {
            case TITLE, TITLE_JSON, SUBTITLE, SUBTITLE_JSON, ACTIONBAR, ACTIONBAR_JSON -> {
                // Bad rawtext drops only this packet.
                String legacy = legacy(type, packet.getText(), session);
                if (legacy == null) {
                    return;
                }
                String channel = channel(type);
                // Hidden lines are checked before markers, so a hidden line clears its channel
                // even when it contains a marker.
                if (hide(session, type, legacy, candidate -> PackLang.hidesText(session, channel, candidate))) {
                    return;
                }
                if (routeMarker(session, type, legacy, PackLang.uiMarkers(session, channel))) {
                    return;
                }
                Component text = BedrockText.format(session, legacy);
                switch (type) {
                    case TITLE, TITLE_JSON -> session.sendJava(new ClientboundSetTitleTextPacket(text));
                    case SUBTITLE, SUBTITLE_JSON -> session.sendJava(new ClientboundSetSubtitleTextPacket(text));
                    default -> session.sendJava(new ClientboundSetActionBarTextPacket(text));
                }
            }
            // CLEAR keeps the fade timings; RESET also restores the default timings.
            case CLEAR -> session.sendJava(new ClientboundClearTitlesPacket(false));
            case RESET -> session.sendJava(new ClientboundClearTitlesPacket(true));
            case TIMES -> session.sendJava(new ClientboundSetTitlesAnimationPacket(
                packet.getFadeInTime(), packet.getStayTime(), packet.getFadeOutTime()));
            default -> {
            }
        }
        // Only shown lines and the non-text types reach this counter. Hidden, marker-routed and
        // malformed lines return earlier and are counted under their own keys.
        DebugStats.inc("formhud.title." + type.name().toLowerCase(Locale.ROOT));
    }

    /** Plain text as-is; the JSON variants are rawtext messages converted to legacy text,
     *  or {@code null} when malformed. */
    private static @Nullable String legacy(SetTitlePacket.Type type, @Nullable String raw, TalrorixSession session) {
        // A null text is treated as empty, so a plain title is still sent, only blank.
        String text = raw == null ? "" : raw;
        boolean json = type == SetTitlePacket.Type.TITLE_JSON
            || type == SetTitlePacket.Type.SUBTITLE_JSON
            || type == SetTitlePacket.Type.ACTIONBAR_JSON;
        if (!json) {
            return text;
        }
        try {
            return RawText.toLegacy(text, BedrockText.lang(session));
        } catch (RuntimeException e) {
            DebugStats.inc("formhud.title.badJson");
            Talrorix.LOG.debug("Dropped SetTitle {} with bad rawtext: {}", type, e.getMessage());
            return null;
        }
    }

    /** HUD channel name for a title type. */
    static String channel(SetTitlePacket.Type type) {
        return switch (type) {
            case SUBTITLE, SUBTITLE_JSON -> "subtitle";
            case ACTIONBAR, ACTIONBAR_JSON -> "actionbar";
            default -> "title";
        };
    }

    /** If the line is hidden, clears its channel on Java and returns true. */
    static boolean hide(TalrorixSession session, SetTitlePacket.Type type, String legacy, Predicate<String> hidden) {
        if (!hidden.test(legacy)) {
            return false;
        }
        switch (type) {
            // Clearing titles on Java also drops the subtitle. Subtitle and actionbar lines are
            // blanked one at a time instead.
            case TITLE, TITLE_JSON -> session.sendJava(new ClientboundClearTitlesPacket(false));
            case SUBTITLE, SUBTITLE_JSON ->
                session.sendJava(new ClientboundSetSubtitleTextPacket(Component.empty()));
            default -> session.sendJava(new ClientboundSetActionBarTextPacket(Component.empty()));
        }
        DebugStats.inc("formhud.title.hidden");
        return true;
    }

    /**
     * If the line contains one of the pack's UI markers, sends the line without markers as a
     * marker payload and returns true. Actionbar payloads last {@link #ACTIONBAR_TICKS};
     * others use {@code -1}.
     */
    static boolean routeMarker(TalrorixSession session, SetTitlePacket.Type type, String legacy, Set<String> markers) {
        String channel = channel(type);
        if (markers.isEmpty()) {
            return false;
        }
        String found = null;
        // The first non-empty marker in the set's iteration order names the payload. Empty markers
        // are skipped, since every string contains "".
        for (String marker : markers) {
            if (!marker.isEmpty() && legacy.contains(marker)) {
                found = marker;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        // All markers are stripped, not only the one found. If nothing but formatting codes
        // remains, the payload carries empty text.
        String shown = FormParser.stripMarkers(legacy, markers);
        Component text = BedrockText.strip(shown).isBlank()
            ? Component.empty()
            : BedrockText.format(session, shown);
        int ticks = channel.equals("actionbar") ? ACTIONBAR_TICKS : -1;
        // The payload id is the channel, a colon and the marker. Ticks are 60 for the actionbar
        // and -1 otherwise.
        session.sendJava(new ClientboundCustomPayloadPacket(new HudPayloads.MarkerText(
            channel + ":" + found, text, ticks)));
        DebugStats.inc("formhud.title.marker");
        return true;
    }
}

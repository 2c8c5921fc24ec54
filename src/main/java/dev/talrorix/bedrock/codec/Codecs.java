package dev.talrorix.bedrock.codec;

import dev.talrorix.bedrock.BedrockVersion;
import dev.talrorix.translate.command.CommandOutputSerializer;
import dev.talrorix.translate.sound.UpdateSoundDataSerializer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodec;
import org.cloudburstmc.protocol.bedrock.codec.v2225.Bedrock_v2225;
import org.cloudburstmc.protocol.bedrock.codec.v2259.Bedrock_v2259;
import org.cloudburstmc.protocol.bedrock.data.DisconnectFailReason;
import org.cloudburstmc.protocol.bedrock.packet.AvailableCommandsPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundPlayAudioContentPacket;
import org.cloudburstmc.protocol.bedrock.packet.ClientboundUpdateSoundDataPacket;
import org.cloudburstmc.protocol.bedrock.packet.CommandOutputPacket;
import org.cloudburstmc.protocol.bedrock.packet.DisconnectPacket;
import org.cloudburstmc.protocol.bedrock.packet.LoginPacket;
import org.cloudburstmc.protocol.bedrock.packet.PlayStatusPacket;

/**
 * Picks a Bedrock codec for the target server's protocol, with Talrorix's serializer overrides applied.
 */
public final class Codecs {

    private Codecs() {}

    /**
     * The nested holder delays building both codecs until the first forProtocol call; preload
     * forces that earlier.
     */
    private static final class Holder {

        static final BedrockCodec V2225 = patch(Bedrock_v2225.CODEC);
        static final BedrockCodec V2259 = patch(Bedrock_v2259.CODEC);
    }

    private static BedrockCodec patch(BedrockCodec codec) {
        return codec.toBuilder()
            .updateSerializer(LoginPacket.class, TalrorixLoginSerializer.INSTANCE)
            .updateSerializer(AvailableCommandsPacket.class, TalrorixAvailableCommandsSerializer.INSTANCE)
            .updateSerializer(CommandOutputPacket.class, CommandOutputSerializer.forProtocol(codec.getProtocolVersion()))
            .updateSerializer(ClientboundPlayAudioContentPacket.class, TalrorixPlayAudioContentSerializer.forProtocol(codec.getProtocolVersion()))
            .updateSerializer(ClientboundUpdateSoundDataPacket.class, UpdateSoundDataSerializer.INSTANCE)
            .build();
    }

    public static BedrockCodec forProtocol(int protocol) {
        // Only these two protocols have codecs; any other value throws.
        if (protocol == BedrockVersion.PROTOCOL) return Holder.V2225;
        if (protocol == BedrockVersion.NEXT_PROTOCOL) return Holder.V2259;
        throw new IllegalArgumentException("No codec for protocol " + protocol);
    }

    /** Builds both protocol codecs eagerly. */
    public static void preload() {
        forProtocol(BedrockVersion.PROTOCOL);
        forProtocol(BedrockVersion.NEXT_PROTOCOL);
    }

    /**
     * Last protocol that worked per (lower-cased) address; consulted when the advertised protocol is not
     * supported. Cleared on a definitive failure.
     */
    private static final Map<String, Integer> WORKED = new ConcurrentHashMap<>();

    /** Which supported protocol we push at a server, given the ping's advertised {@code protocol} and the address. */
    public static int select(int statusProtocol, String address) {
        // This branch trusts the ping as-is.
        if (BedrockVersion.isSupported(statusProtocol)) {
            return statusProtocol;
        }
        // A remembered protocol is used only while it is still supported. A null address skips
        // this lookup.
        Integer remembered = address == null ? null : WORKED.get(key(address));
        if (remembered != null && BedrockVersion.isSupported(remembered)) {
            return remembered;
        }
        // The array is treated as ascending: the first entry is the oldest and the last is the
        // newest.
        int[] supported = BedrockVersion.SUPPORTED_PROTOCOLS;
        int oldest = supported[0];
        int newest = supported[supported.length - 1];
        // With supported protocols 2225 and 2259, a ping of 3000 picks 2259. Values of 100000 and
        // above skip this shortcut.
        if (statusProtocol > newest && statusProtocol < 100_000) {
            return newest;
        }
        // This picks the nearest supported protocol at or above the ping: 2240 gives 2259.
        if (statusProtocol > oldest) {
            for (int p : supported) {
                if (p >= statusProtocol) return p;
            }
        }
        // Pings at or below the oldest protocol, and any value with no match, fall back to 2225
        // even if it is not in the list.
        return BedrockVersion.PROTOCOL;
    }

    public enum Direction { NEWER, OLDER, UNKNOWN }

    /**
     * Next supported protocol to try after {@code current} was rejected: the nearest newer one (NEWER), the
     * nearest older one (OLDER), or the closest either way (UNKNOWN); -1 if there is none.
     */
    public static int retryProtocol(int current, Direction dir) {
        int[] supported = BedrockVersion.SUPPORTED_PROTOCOLS;
        int best = -1;
        for (int p : supported) {
            if (p == current) continue;
            switch (dir) {
                // For example, with 2225 and 2259 supported: NEWER from 2240 gives 2259, OLDER
                // gives 2225. -1 means the end of the list was reached.
                case NEWER -> { if (p > current && (best == -1 || p < best)) best = p; }
                case OLDER -> { if (p < current && (best == -1 || p > best)) best = p; }
                // UNKNOWN from 2240 gives 2225 (distance 15 against 19). A tie keeps the earlier
                // array entry because the comparison is strict.
                case UNKNOWN -> { if (best == -1 || Math.abs(p - current) < Math.abs(best - current)) best = p; }
            }
        }
        return best;
    }

    /** NEWER/OLDER if the login status says which side is outdated, else null. */
    public static Direction direction(PlayStatusPacket.Status status) {
        return switch (status) {
            case LOGIN_FAILED_CLIENT_OLD -> Direction.NEWER;
            case LOGIN_FAILED_SERVER_OLD -> Direction.OLDER;
            // Other statuses give no hint about direction, so callers must handle null.
            default -> null;
        };
    }

    /** Direction from a disconnect packet: explicit reason/message when present, or a version mismatch (UNKNOWN). */
    public static Direction direction(DisconnectPacket packet) {
        DisconnectFailReason reason = packet.getReason();
        // An explicit reason wins over any message text.
        if (reason == DisconnectFailReason.OUTDATED_CLIENT) {
            return Direction.NEWER;
        }
        if (reason == DisconnectFailReason.OUTDATED_SERVER) {
            return Direction.OLDER;
        }
        CharSequence kick = packet.isMessageSkipped() ? null : packet.getKickMessage(CharSequence.class);
        String message = kick == null ? "" : kick.toString().toLowerCase(Locale.ROOT);
        // The specific client and server phrases must be checked before the bare "outdated" test
        // below, or they would become UNKNOWN.
        if (message.contains("outdatedclient") || message.contains("outdated client")) {
            return Direction.NEWER;
        }
        if (message.contains("outdatedserver") || message.contains("outdated server")) {
            return Direction.OLDER;
        }
        // Loose matches such as "version" or "protocol" only signal a mismatch, without a
        // direction.
        if (reason == DisconnectFailReason.VERSION_MISMATCH
            || reason == DisconnectFailReason.EDITION_VERSION_MISMATCH
            || message.contains("version") || message.contains("protocol") || message.contains("outdated")) {
            return Direction.UNKNOWN;
        }
        return null;
    }

    /** Record that {@code protocol} worked for {@code address}. */
    public static void remember(String address, int protocol) {
        if (address != null) WORKED.put(key(address), protocol);
    }

    /** Forget any learned protocol for {@code address}. */
    public static void forget(String address) {
        if (address != null) WORKED.remove(key(address));
    }

    private static String key(String address) {
        // Lower-casing makes addresses that differ only in case share one entry.
        return address.toLowerCase(Locale.ROOT);
    }
}

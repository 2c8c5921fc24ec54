package dev.talrorix.session;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.cloudburstmc.protocol.bedrock.codec.BedrockCodecHelper;
import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;

/**
 * The Bedrock-side connection.
 */
public interface BedrockLink {

    /** The serial executor all translation for this session runs on. */
    Executor executor();

    /** Whether the calling thread is this session's executor. */
    boolean inExecutor();

    void send(BedrockPacket packet);

    /** Write {@code packet} and flush the channel before returning. */
    void sendImmediately(BedrockPacket packet);

    /** The negotiated protocol version. */
    int protocolVersion();

    /** The CloudBurst codec helper that reads/writes packets for this connection's protocol. */
    BedrockCodecHelper codecHelper();

    boolean isConnected();

    void close(String reason);

    /** The connection's round-trip time in milliseconds; unknown reads as negative. */
    default long latencyMs() {
        // Implementations that do not measure latency report -1.
        return -1;
    }

    /** The emote piece ids, or {@code null} while unknown. */
    default List<UUID> emotePieces() {
        // null means unknown, as distinct from an empty list.
        return null;
    }
}

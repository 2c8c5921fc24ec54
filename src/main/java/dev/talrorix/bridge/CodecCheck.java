/*
 * When its system property is on, this round-trips each clientbound packet through the vanilla
 * codec for the client's phase and counts passes and failures. Bundles are unwrapped recursively,
 * the mod's own payloads are skipped, and any leftover byte after decoding counts as a failure.
 * The play codec is cached and rebound only when a different registry instance arrives.
 */
package dev.talrorix.bridge;

import dev.talrorix.Talrorix;
import dev.talrorix.debug.DebugStats;
import dev.talrorix.translate.join.JavaPhase;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.LoginProtocols;

/**
 * Opt-in wire-codec verification for the Bedrock-to-Java bridge.
 *
 * <p>Gated on {@code -Daqueduct.debug.codecCheck=true}. Each packet written
 * to the bridge is encoded with the clientbound codec for the client's phase
 * (bound to the registries in play), then decoded, and any byte left over is
 * reported. Each failing packet type is logged once.</p>
 */
final class CodecCheck {

    /**
     * Boolean.getBoolean reads the property once at class load; any value other than "true",
     * ignoring case, leaves this false.
     */
    static final boolean ENABLED = Boolean.getBoolean("talrorix.debug.codecCheck");

    /**
     * add returns false for a type already seen, so each type is logged once while the failure
     * counter still counts every failure.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Compared by reference, so a distinct but equal registry instance still causes a rebind.
     */
    private static volatile RegistryAccess boundTo;
    private static volatile ProtocolInfo<ClientGamePacketListener> game;

    private CodecCheck() {}

    static void check(Packet<?> packet, JavaPhase clientbound, RegistryAccess.Frozen registries) {
        if (packet instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof TalrorixPayload) {
            return; // Talrorix's own payloads are not checked.
        }
        if (packet instanceof ClientboundBundlePacket bundle) {
            // Only the sub-packets are encoded; the bundle itself never is.
            for (Packet<?> sub : bundle.subPackets()) check(sub, clientbound, registries);
            return;
        }

        StreamCodec<ByteBuf, ? extends Packet<?>> codec = codec(clientbound, registries);
        // Null only in play before registries exist; the packet then goes unchecked and neither
        // counter moves.
        if (codec == null) return;

        ByteBuf buf = Unpooled.buffer();
        try {
            encode(codec, buf, packet);
            // The decoded packet is discarded; only a clean decode with no bytes left counts as a
            // pass.
            codec.decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding");
            }
            DebugStats.inc("bridge.codecChecked");
        } catch (Exception | AssertionError e) {
            DebugStats.inc("bridge.codecFailures");
            if (REPORTED.add(packet.type().toString())) {
                Talrorix.LOG.error("Codec check failed for {} in {}", packet.type(), clientbound, e);
            }
        } finally {
            // Released on both paths, so the buffer is freed whether or not the check passed.
            buf.release();
        }
    }

    /**
     * Raw types let a packet of any type reach a codec typed for one subtype; a mismatch surfaces
     * as an exception caught in check.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void encode(StreamCodec codec, ByteBuf buf, Packet<?> packet) {
        codec.encode(buf, packet);
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<ByteBuf, ? extends Packet<?>> codec(JavaPhase phase,
                                                                   RegistryAccess.Frozen registries) {
        return switch (phase) {
            // The handshake phase uses login's clientbound codec.
            case HANDSHAKE, LOGIN -> LoginProtocols.CLIENTBOUND.codec();
            case CONFIGURATION -> ConfigurationProtocols.CLIENTBOUND.codec();
            case PLAY -> {
                if (registries == null) yield null;
                if (boundTo != registries) {
                    game = GameProtocols.CLIENTBOUND_TEMPLATE
                            .bind(RegistryFriendlyByteBuf.decorator(registries));
                    boundTo = registries;
                }
                yield game.codec();
            }
        };
    }
}
